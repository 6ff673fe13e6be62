/*
 * Checks and requests one runtime permission for a fragment, and calls a listener once it is
 * granted. The listener runs either at once or after the request result is passed back in. Request
 * code 1 ties a result to this requester.
 */
package com.soltevex.teamleader.ui;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionRequester {

    private final String permission;
    private final Fragment fragment;
    private final PermissionGrantedListener listener;

    public PermissionRequester(Fragment fragment, String permission, PermissionGrantedListener listener) {
        this.fragment = fragment;
        this.permission = permission;
        this.listener = listener;
    }

    public void runIfGranted() {
        if (isGranted()) {
            if (this.listener != null) {
                listener.onGranted();
            }
        } else {
            requestPermission();
        }
    }

    public boolean isGranted() {
        // A fragment with no context counts as not granted, so runIfGranted then asks for the
        // permission.
        return fragment.getContext() != null && ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestResult(int code, String[] permissions, int[] grantResults) {
        // A denied or unrelated result does nothing; the listener runs only for code 1 with
        // exactly this one permission granted.
        if (isPermissionGranted(code, permissions, grantResults)) {
            if (this.listener != null) {
                listener.onGranted();
            }
        }
    }

    private void requestPermission() {
        fragment.requestPermissions(new String[]{ permission }, 1);
    }

    private boolean isPermissionGranted(int code, String[] permissions, int[] grantResults) {
        return code == 1 && permissions.length == 1 && permissions[0].equals(permission) && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public interface PermissionGrantedListener {
        void onGranted();
    }
}
