/*
 * Reads the user's first configured locale from the context's resources, falling back to the JVM
 * default.
 */
package app.nav;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * The first locale of the app's current configuration (the user's preferred language).
     */
    public static Locale getLocale(Context context) {
        Locale locale = ConfigurationCompat.getLocales(
                context.getResources().getConfiguration()).get(0);
        // get(0) gives null when the list is empty, so the default locale stands in.
        return locale != null ? locale : Locale.getDefault();
    }
}
