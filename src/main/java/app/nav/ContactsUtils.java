/*
 * Checks and requests the read and write contacts permissions as a pair, then judges the result of
 * that request. A caller first calls requestContactsPermission; when it returns false, the caller
 * waits for its fragment's onRequestPermissionsResult with the same request code and passes the
 * grant results to isPermissionGranted.
 */
package app.nav;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Permission checks for copying contacts to the device address book.
 */
public final class ContactsUtils {

    /**
     * Requested together, so a result array holds one entry for each of these, in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    private ContactsUtils() {
    }

    /**
     * Returns true when both contacts permissions are already held. Otherwise asks for them through
     * the fragment, whose onRequestPermissionsResult then gets requestCode, and returns false.
     */
    public static boolean requestContactsPermission(Fragment fragment, int requestCode) {
        for (String permission : PERMISSIONS) {
            // The first permission found missing ends the loop, so at most one request is made per
            // call.
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested even when only one is missing, so the result
                // always covers the pair.
                fragment.requestPermissions(PERMISSIONS, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * True only when there is at least one result and every result is a grant.
     */
    public static boolean isPermissionGranted(int[] grantResults) {
        // An empty array, as from a cancelled request, counts as a refusal, the same as a denial.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
