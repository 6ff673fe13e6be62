/*
 * Holds the stream and file helpers the file store builds on. The copy loop is shared:
 * unzipStream, copyStreamToFile and readFileToString all move bytes through it. The write paths
 * wrap IOException in RuntimeException, while readFileToString keeps the checked IOException for
 * its callers. deleteRecursively walks a folder tree depth first.
 */
package app.nav;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the file store. Write failures surface as unchecked exceptions, because the
 * store's callers run inside an HTTP response reader that reports any exception as a failed
 * request.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes every entry under dir, creating folders as needed.
     */
    public static void unzipStream(ZipInputStream zip, File dir) {
        try {
            ZipEntry entry;
            // getNextEntry returns null after the last entry, which ends the loop.
            while ((entry = zip.getNextEntry()) != null) {
                // Each entry's name is taken as a path below dir, including any folders in it.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // The parent is created for every file, since an archive need not list a
                    // file's folders before the file itself.
                    target.getParentFile().mkdirs();
                    // Only the per-entry output is closed; the zip stream belongs to the caller
                    // and stays open.
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(zip, out);
                    }
                }
                // Moves past any unread bytes of the entry before the next getNextEntry.
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new RuntimeException("unzip into " + dir + " failed", e);
        }
    }

    public static void copyStreamToFile(InputStream in, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException("writing " + file + " failed", e);
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    public static String readFileToString(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is not an error.
     */
    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, because a folder has to be empty before it can be deleted.
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Copies until read returns -1 and closes neither stream; closing belongs to the callers.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
