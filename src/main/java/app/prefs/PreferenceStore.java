/*
 * Abstracts a persistent key-value settings store behind string and long getters and setters. Each
 * getter returns the default passed by the caller when the key is absent.
 */
package app.prefs;

/**
 * Key-value settings that outlive the process (the session's e-mail, tokens and ids).
 */
public interface PreferenceStore {

    String getString(String key, String defaultValue);

    long getLong(String key, long defaultValue);

    /**
     * A null value removes the key, so the next read gives the default.
     */
    void putString(String key, String value);

    void putLong(String key, long value);
}
