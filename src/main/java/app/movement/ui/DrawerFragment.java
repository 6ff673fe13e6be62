/*
 * A base fragment that connects a DrawerLayout to the toolbar through an ActionBarDrawerToggle. It
 * switches the toolbar's navigation icon between the drawer indicator and a back action, depending
 * on the fragment back stack. setupDrawer creates the toggle, keeps its default click listener,
 * and registers a back stack listener that rechecks the icon on every change.
 * onConfigurationChanged uses the toggle, so it relies on setupDrawer having run. onDestroy
 * removes the back stack listener.
 */
package app.movement.ui;

import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soltevex.teamleader.R;

public class DrawerFragment extends Fragment {
    protected DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * With one or more back stack entries, the indicator is turned off and a tap calls
     * onBackPressed; with none, the indicator and the toggle's original listener are restored.
     * Example: pushing one page gives a count of 1 and the back action; popping it gives 0 and the
     * drawer toggle again.
     */
    private void updateNavigationIcon(View.OnClickListener listener) {
        int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(listener);
        }
    }

    /**
     * Does nothing until setupDrawer has stored a layout.
     */
    public void closeDrawers() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    public void setupDrawer(DrawerLayout drawerLayout, Toolbar toolbar) {
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        this.drawerLayout = drawerLayout;
        this.drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        // syncState is posted rather than called, so it runs after the current work on the main
        // thread, once the drawer's state is in place.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(drawerToggle);

        // The toggle's default listener is captured here, before updateNavigationIcon can replace
        // it, so it can be put back when the back stack empties.
        final View.OnClickListener listener = drawerToggle.getToolbarNavigationClickListener();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Removing the earlier listener keeps a single listener when setupDrawer is called more
        // than once.
        fragmentManager.removeOnBackStackChangedListener(backStackListener);
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateNavigationIcon(listener);
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        // Sets the icon for the current back stack right away, without waiting for the next
        // change.
        updateNavigationIcon(listener);
    }

    @Override
    public void onDestroy() {
        // Stops the fragment manager from calling into this fragment after it is destroyed.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the toggle's indicator updates.
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
