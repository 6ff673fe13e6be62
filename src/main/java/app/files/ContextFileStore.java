/*
 * Reads and writes files under the app's private files directory, passing every path string
 * through a canonical-path containment check that rejects names resolving outside the base, such
 * as "../x", with IllegalArgumentException. The two extraction methods write only when FileUtils
 * reports external storage writable; they create the target directory and then copy or unzip the
 * stream, returning false when storage is not writable. openFile hands a file to another app
 * through a FileProvider content URI and a view intent.
 */
package app.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import app.nav.FileUtils;

public class ContextFileStore implements FileStore {

    private final Context context;

    public ContextFileStore(Context context) {
        this.context = context;
    }

    private File resolveFile(String path){
        return childOf(context.getFilesDir(), path);
    }

    /**
     * Both paths are made canonical before comparing, and the separator is appended so that a base
     * of "/d/files" does not accept "/d/files2/a". A name equal to the base, such as ".", resolves
     * to the base itself.
     */
    private static File childOf(File base, String name) {
        final File file = new File(base, name);
        try {
            final String basePath = base.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath) || filePath.startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            // getCanonicalPath can throw IOException; it is rethrown unchecked so callers see one
            // exception type for any bad path.
            throw new IllegalArgumentException("Unable to resolve path: " + name, e);
        }
        throw new IllegalArgumentException("Path outside of base directory: " + name);
    }

    @Override
    public boolean extractZip(InputStream zipInput, String subPath) {
        if (FileUtils.isExternalStorageWritable()) {
            final File file = resolveFile(subPath);
            // mkdir creates only the last segment of the path.
            file.mkdir();
            FileUtils.unzipStream(new ZipInputStream(zipInput), file);
            return true;
        } return false;
    }

    @Override
    public boolean extractFile(InputStream bodyStream, String outputPath, String fileName) {
        if (FileUtils.isExternalStorageWritable()) {
            final File dir = resolveFile(outputPath);
            dir.mkdir();
            // fileName gets its own containment check against dir, so it cannot escape the output
            // directory.
            final File target = childOf(dir, fileName);
            FileUtils.copyStreamToFile(bodyStream, target);
            return true;
        } return false;
    }

    @Override
    public String getAbsolutePath(String path) {
        return resolveFile(path).getAbsolutePath();
    }

    @Override
    public String readText(String filePath) throws IOException {
        return FileUtils.readFileToString(resolveFile(filePath));
    }

    @Override
    public boolean delete(String path) {
        FileUtils.deleteRecursively(resolveFile(path));
        return true;
    }

    @Override
    public boolean exists(String path) {
        return resolveFile(path).exists();
    }

    public String getProviderAuthority(){
        // getUriForFile throws unless a provider with this authority exists and covers the file;
        // openFile catches that and returns false.
        return context.getApplicationContext().getPackageName() + ".provider.FileProvider";
    }

    @Override
    public boolean openFile(File fileToOpen, String mimeType){
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            if (context != null) {
                final Uri uri = FileProvider.getUriForFile(context, getProviderAuthority(), fileToOpen);

                intent.setDataAndType(uri, mimeType);
                // The receiving app needs this grant to read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The session's store holds the application context, which starts activities only
                // in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // Also returns true when context is null, although no activity is started.
            return true;
        } catch (Exception ex){
            Log.e("TL", "unable to open resource", ex);
            return false;
        }
    }
}
