/*
 * Implements PreferenceStore by passing each get and put straight to one SharedPreferences object,
 * with every put applied as its own edit.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.PreferenceStore;

/**
 * The app's default SharedPreferences. The UI and the services each make their own instance; all
 * of them share the one file, so a value written by one is read by the others.
 */
public class ContextPrefs implements PreferenceStore {

    private final SharedPreferences prefs;

    public ContextPrefs(Context context) {
        // The package name plus "_preferences" is the file name the platform's default preferences
        // use, so this store shares values with code that reads the defaults.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // failed disk write is not reported.
        prefs.edit().putString(key, value).apply();
    }

    @Override
    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
