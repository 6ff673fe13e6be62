/*
 * Acts as the single host activity and implements MainView so the session controller can switch
 * pages, open links, videos and web content, and toggle the action bar and drawer. onCreate sets
 * up the toolbar, drawer and FragmentNavigator, registers itself as the session's view and asks
 * for notification permission. On a fresh start it also registers for push and syncs the session
 * with the launch notification id, whether registration succeeds or fails. The session's action
 * registration follows onResume and onPause, and its view is cleared in onDestroy. Fragments reach
 * the shared SessionController and the toolbar title through this class.
 */
package com.soltevex.teamleader.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.soltevex.teamleader.GamesApplication;
import com.soltevex.teamleader.R;

import app.core.SessionController;
import app.movement.ui.DrawerFragment;
import app.movement.ui.FragmentNavigator;
import app.movement.ui.MainView;
import app.movement.ui.VideoLauncher;

public class MainActivity extends AppCompatActivity implements MainView {

    private FragmentNavigator navigator;
    private DrawerLayout drawerLayout;
    private PushRegistrar pushRegistrar;

    /**
     * Asks only on API 33 (TIRAMISU) and above, and only while the permission is missing. When the
     * system wants a rationale, the dialog comes first and the request runs only after OK; cancel
     * leaves the permission ungranted until the next onCreate.
     */
    private void requestNotificationPermission() {
        boolean needRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        if (needRequest) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // explain need for permission
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_permission_notifications)
                        .setMessage(R.string.rationale_permission_notifications)
                        .setPositiveButton(R.string.button_ok, this::onRationaleAccepted)
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
            } else {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * The typed int extra wins; 0 means it is absent, and then the string extra "nid" is parsed.
     * For example, "nid" of "42" gives 42, while "abc" is logged and leaves 0, which is also the
     * result when neither extra is present.
     */
    private int getNotificationId() {
        int nid = getIntent().getIntExtra("com.soltevex.teamleader.EXTRA_NOTIFICATION_ID", 0);
        if (nid == 0) {
            String legacyIdValue = getIntent().getStringExtra("nid");
            if (!TextUtils.isEmpty(legacyIdValue)) {
                try {
                    nid = Integer.parseInt(legacyIdValue);
                } catch (NumberFormatException e) {
                    Log.e("TL", "Unable to parse incoming notification payload: "
                            + e.getLocalizedMessage());
                }
            }
        }
        return nid;
    }

    private void onRationaleAccepted(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    MainActivity::onPermissionResult);

    /**
     * Neither outcome changes anything here; requestNotificationPermission checks the state again
     * on the next onCreate.
     */
    private static void onPermissionResult(Boolean isGranted) {
        // no-op
    }

    private void setupNavigationDrawer(Toolbar toolbar) {
        drawerLayout = findViewById(R.id.drawer_layout);

        // The drawer is wired only when a fragment with the drawer id is present in the layout.
        DrawerFragment nav = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawer);
        if (nav != null) {
            nav.setupDrawer(drawerLayout, toolbar);
        }
    }

    @Override
    public void openVideo(String url) {
        // The argument is passed to VideoLauncher as the video link to open.
        new VideoLauncher().openVideoLink(this, url);
    }

    @Override
    public void showPages(String title, String[] urls, String shareUrl) {
        startActivity(PagingWebContentActivity.createUrlsIntent(this, title, urls, shareUrl));
    }

    @Override
    public void navigateBack() {
        // Delegates to the activity's back handling, which pops the fragment back stack or
        // finishes the activity.
        onBackPressed();
    }

    @Override
    public void showInfo(String title, String text) {
        startActivity(PagingWebContentActivity.createHtmlIntent(this, title, text));
    }

    @Override
    public void openPage(ScreenDestination destination, boolean addToBackstack) {
        // The page change goes through the navigator's delayed show rather than an immediate
        // transaction.
        navigator.showPageDelayed(destination, addToBackstack);
    }

    @Override
    public void setActionBarShown(boolean shown) {
        // The drawer itself is not touched here; setLoading controls that.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (shown) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public void openUrl(String url) {
        // When no app can handle the url, the failure is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any string is accepted here; an unparseable or unhandled url ends in the logged failure
        // below.
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("TL", "Activity not found", e);
        }
    }

    @Override
    public void popBackStack() {
        navigator.popBackStack();
    }

    @Override
    public void setLoading(boolean loading) {
        // While loading, the drawer is locked closed so it cannot be swiped open; afterwards it is
        // unlocked again.
        drawerLayout.setDrawerLockMode(loading ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void cancelNotifications() {
        pushRegistrar.cancelNotifications(this);
    }

    public SessionController getSessionController() {
        return ((GamesApplication) getApplication()).getSessionController();
    }

    /**
     * The title goes into the custom toolbar_title view and is announced to accessibility
     * services. If that view is missing, nothing is shown, but the action bar title is still
     * cleared.
     */
    public void setScreenTitle(String title) {
        TextView view = findViewById(R.id.toolbar_title);
        if (view != null) {
            view.setText(title);
            view.announceForAccessibility(title);
        }

        // clear toolbar title so title view is used
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
        }
    }

    /**
     * Same effect as setScreenTitle.
     */
    public void setToolbarTitle(String title) {
        setScreenTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Marks the toolbar title as a heading so screen readers can navigate to it.
        ViewCompat.setAccessibilityHeading(findViewById(R.id.toolbar_title), true);
        setSupportActionBar(toolbar);

        setupNavigationDrawer(toolbar);

        // Pages opened by openPage and popBackStack are placed in the container view through this
        // navigator.
        navigator = new FragmentNavigator(getSupportFragmentManager(), R.id.container);

        // The session holds this activity as its view until onDestroy sets it back to null.
        getSessionController().setView(this);
        requestNotificationPermission();

        pushRegistrar = new PushRegistrar();
        // Push registration and the initial sync run only on a fresh creation, not when the
        // activity is recreated with saved state.
        if (savedInstanceState == null) {
            PushRegistrar.PushRegistrationListener listener = new PushRegistrar.PushRegistrationListener() {
                @Override
                public void onRegistered() {
                    getSessionController().sync(getNotificationId());
                }

                @Override
                public void onRegistrationFailed() {
                    // A failed registration only adds a toast; the sync still runs with the same
                    // notification id.
                    Toast.makeText(MainActivity.this, "Push Notifications Are Unavailable",
                            Toast.LENGTH_SHORT).show();
                    getSessionController().sync(getNotificationId());
                }
            };

            pushRegistrar.register(this, getSessionController(), listener);
        }
    }

    @Override
    protected void onDestroy() {
        getSessionController().setView(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves like back.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with registerActions in onResume, so session actions are registered only between
        // resume and pause.
        getSessionController().unregisterActions();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSessionController().registerActions();
    }
}
