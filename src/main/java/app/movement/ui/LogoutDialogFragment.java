/*
 * Asks the user to confirm logout. The positive button calls LogoutController.logout, and the
 * negative button only dismisses the dialog. The controller is built in onCreate from the host
 * MainActivity's session controller, which is before onCreateDialog, so it exists by the time a
 * button is pressed.
 */
package app.movement.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.ui.MainActivity;

public class LogoutDialogFragment extends DialogFragment {
    private LogoutController logoutController;

    private void confirmLogout() {
        logoutController.logout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        logoutController = new LogoutController(activity.getSessionController());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A tap on either standard AlertDialog button dismisses the dialog after its listener
        // runs.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_logout)
                .setMessage(R.string.enable_reminders)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmLogout();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
