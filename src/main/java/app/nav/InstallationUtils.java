/*
 * Returns a per-install id, creating it once and caching it in a static field after the first
 * read. The first call writes a random UUID to a file in the app's files folder. Every later call
 * in the process returns the cached value without touching the file.
 */
package app.nav;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files, so it stays the same until the app
 * is reinstalled or its data cleared. The device is registered for push under it.
 */
public final class InstallationUtils {

    private static final String FILE_NAME = "INSTALLATION";
    /**
     * Null until the first successful call; set from the file's contents.
     */
    private static String installationId;

    private InstallationUtils() {
    }

    /**
     * Synchronized so that two threads on a first use cannot both create the file or race on the
     * cache.
     */
    public static synchronized String getInstallationId(Context context) {
        if (installationId == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        // The UUID is written only when no file exists, so an id already stored is
                        // never replaced.
                        out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // The file is read back even right after writing, so the returned id is always the
                // stored text, trimmed.
                installationId = FileUtils.readFileToString(file).trim();
            } catch (IOException e) {
                // An unreadable or unwritable file is not recoverable here and surfaces as an
                // unchecked exception.
                throw new RuntimeException("installation id unavailable", e);
            }
        }
        return installationId;
    }
}
