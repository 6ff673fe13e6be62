/*
 * Swaps the fragment shown in one container view. showPageDelayed posts commitPage to a Handler,
 * so the transaction is committed later and not inside the caller's stack. commitPage replaces the
 * container's content with a new fragment from the destination and can add that change to the back
 * stack. popBackStack clears every entry at once.
 */
package app.movement.ui;

import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltevex.teamleader.ui.ScreenDestination;

public class FragmentNavigator {
    private int containerId;
    private FragmentManager fragmentManager;

    public FragmentNavigator(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Each call creates a new fragment, and replace removes the current one. An
     * IllegalStateException, such as a commit after the activity state was saved, is logged and
     * the page is not shown.
     */
    private void commitPage(ScreenDestination destination, boolean addToBackstack) {
        try {
            Fragment fragment = destination.createFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(containerId, fragment);

            if (addToBackstack) {
                ft.addToBackStack(null);
            }

            ft.commit();
        } catch (IllegalStateException e) {
            Log.e("Teamleader", "unable to show page", e);
        }
    }

    public void popBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops all entries, and it does so at once
        // rather than asynchronously.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showPageDelayed(final ScreenDestination destination, final boolean addToBackstack) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().post(() -> commitPage(destination, addToBackstack));
    }
}
