package app.reminders;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The per-account switch for copying contacts to the device (the contacts screen's sync toggle),
 * kept per e-mail address so each account has its own setting. Off until enabled.
 */
public class Reminders {

    private final SharedPreferences prefs;

    public Reminders(Context context) {
        prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    public boolean isEnabled(String email) {
        return email != null && prefs.getBoolean(email, false);
    }

    public void enable(String email) {
        if (email != null) {
            prefs.edit().putBoolean(email, true).apply();
        }
    }

    public void disable(String email) {
        if (email != null) {
            prefs.edit().remove(email).apply();
        }
    }
}
