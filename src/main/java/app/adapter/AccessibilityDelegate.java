/*
 * Adds an optional role description and a labelled click action to the accessibility node of any
 * view it is set on. Both setters return the delegate so calls can be chained, and a value left
 * null is skipped when the node is initialized.
 */
package app.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class AccessibilityDelegate extends AccessibilityDelegateCompat {

    private String roleDescription;
    private String actionLabel;

    public AccessibilityDelegate setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
        return this;
    }

    public AccessibilityDelegate setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
        return this;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(@NonNull View v,
            @NonNull AccessibilityNodeInfoCompat info) {
        // The base call fills in the standard node data first, so the role and the action are
        // layered on top of it.
        super.onInitializeAccessibilityNodeInfo(v, info);
        if (roleDescription != null) {
            info.setRoleDescription(roleDescription);
        }
        if (actionLabel != null) {
            // The label is attached to the standard ACTION_CLICK id, so it names the view's
            // ordinary tap rather than a custom action.
            info.addAction(
                    new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfoCompat.ACTION_CLICK, actionLabel));
        }
    }
}
