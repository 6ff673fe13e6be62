/*
 * Hides the soft keyboard for a view or an activity, and turns the done action or an Enter key
 * press in a text field into a single listener callback.
 */
package app.nav;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers.
 */
public final class KeyboardUtils {

    /**
     * Called when the user finishes typing in a field with the keyboard's done or enter key.
     */
    public interface OnDoneListener {
        void onDone(EditText editText);
    }

    private KeyboardUtils() {
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding goes through the view's window token, so any view attached to the window will
            // do.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard of whichever view has the focus in the activity's window.
     */
    public static void hideActivityKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view supplies a token for the same window.
        hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void setOnDoneAction(EditText editText, OnDoneListener listener) {
        editText.setOnEditorActionListener((view, actionId, event) -> {
            // The event is null for IME actions; for hardware Enter only the key-down counts, so
            // the key-up that follows does not call the listener a second time.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                listener.onDone(editText);
                // Returning true consumes the action, so the keyboard's own handling of it does
                // not run.
                return true;
            }
            // Other actions fall through to the default behaviour.
            return false;
        });
    }
}
