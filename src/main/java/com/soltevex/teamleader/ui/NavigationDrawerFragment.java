/*
 * Builds the navigation drawer: a list of game rows between a header and two footers, one with
 * action links and one with the app version. A GameListPresenter is created in onViewCreated, once
 * the list already has its adapter. It pushes rows through showGames and asks for drawer closing,
 * the logout dialog and a support email through the other view callbacks. Row taps run the tapped
 * item's own action, while link taps go back to the presenter for logout, support, help and
 * privacy pages. The presenter is stopped in onDestroyView.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevex.teamleader.R;

import app.api.ApiService;
import app.movement.ui.DrawerFragment;
import app.movement.ui.LogoutDialogFragment;
import util.AppInfo;
import util.DisplayUtils;
import app.nav.ExternalAppLauncher;

import java.util.List;

public class NavigationDrawerFragment extends DrawerFragment
    implements GameListPresenter.GameListView, AdapterView.OnItemClickListener {

    /**
     * Wraps one presenter item for the ArrayAdapter. toString returns the item's name, which
     * simple_list_item_1 shows as the row text because the adapter fills its text view from
     * toString.
     */
    public static class DrawerItem {
        public GameListPresenter.GameItem menuItem;
        public Resources resources;

        DrawerItem(GameListPresenter.GameItem menuItem, Resources resources) {
            this.menuItem = menuItem;
            this.resources = resources;
        }

        @Override
        public String toString() {
            return menuItem.name;
        }
    }

    /**
     * Uses the platform one-line row layout, then adds padding and highlights the item marked
     * current.
     */
    public static class DrawerAdapter extends ArrayAdapter {
        DrawerAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // 16 dp is converted to pixels for this display and applied to all four sides each
            // time a row is bound.
            int padding = DisplayUtils.dpToPx(view.getContext(), 16.0F);
            view.setPadding(padding, padding, padding, padding);

            DrawerItem item = (DrawerItem) getItem(position);
            if (item != null) {
                GameListPresenter.GameItem menuItem = item.menuItem;

                TextView titleView = view.findViewById(android.R.id.text1);
                // Both branches set the background and the typeface, because a recycled
                // convertView may still carry the highlight from another row.
                if (menuItem.current) {
                    view.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    titleView.setTypeface(null, Typeface.BOLD);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    titleView.setTypeface(null, Typeface.NORMAL);
                }
            }
            return view;
        }
    }

    private GameListPresenter presenter;
    private DrawerAdapter adapter;

    /**
     * The body starts with two blank lines for the user to type in. Below them, between dashed
     * lines, comes the app name, a fixed version text and number, the Android release and API
     * level, and the manufacturer, model and device name.
     */
    @Override
    public void sendSupportEmail(String email) {
        StringBuilder body = new StringBuilder();
        body.append("\n\n");
        body.append("--------");
        body.append("\n");
        body.append(getString(R.string.app_name));
        body.append(" v");
        body.append("2.2.8");
        body.append(" (");
        body.append(62);
        body.append(")");
        body.append("\n");
        body.append("Android ");
        body.append(Build.VERSION.RELEASE);
        body.append(" (");
        body.append(Build.VERSION.SDK_INT);
        body.append(")");
        body.append("\n");
        body.append(Build.MANUFACTURER);
        body.append(" ");
        body.append(Build.MODEL);
        body.append(" (");
        body.append(Build.DEVICE);
        body.append(")");
        body.append("\n");
        body.append("--------");
        body.append("\n\n");

        // Passes the address, a string resource formatted with the app name, and the body built
        // above to sendEmail.
        new ExternalAppLauncher(getActivity())
            .sendEmail(email, getString(R.string.channel_feedback, getString(R.string.app_name)),
                body.toString());
    }

    @Override
    public void showGames(List items) {
        // Each presenter item is wrapped together with this fragment's Resources. clear followed
        // by addAll replaces the whole list, so a repeated call does not duplicate rows.
        int length = items.size();
        DrawerItem[] rows = new DrawerItem[length];
        for (int i = 0; i < length; i++) {
            rows[i] = new DrawerItem(((GameListPresenter.GameItem) items.get(i)), getResources());
        }
        adapter.clear();
        adapter.addAll(rows);
    }

    @Override
    public void refreshView() {
        // Called by the presenter, and also after a help or privacy page is opened from a drawer
        // link.
        closeDrawers();
    }

    @Override
    public void showLogoutDialog() {
        LogoutDialogFragment dialog = new LogoutDialogFragment();
        dialog.show(getChildFragmentManager(), "logout");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here, before onCreateView, so it already exists when the list is
        // built and when the presenter made later in onViewCreated calls showGames.
        adapter = new DrawerAdapter(getActivity());
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        ListView listView = view.findViewById(R.id.navigation_drawer);

        // add the header view to the drawer
        View headerView = inflater.inflate(R.layout.drawer_header, listView, false);

        // add the version number to the drawer
        View footerView = inflater.inflate(R.layout.drawer_footer, listView, false);
        if (getActivity() != null) {
            TextView versionView = footerView.findViewById(R.id.version_view);
            versionView.setText(String.format("v%s", AppInfo.getVersionName(getActivity())));
        }

        // add the links to the drawer
        View linkContainer = inflater.inflate(R.layout.drawer_link_list, listView, false);
        // profile_link asks the presenter to confirm logout, support_link starts the support
        // email, feedback_link opens the help page and bug_report_link opens the privacy page.
        linkContainer.findViewById(R.id.profile_link).setOnClickListener(v -> onLogOutClick(v));
        linkContainer.findViewById(R.id.support_link).setOnClickListener(v -> onContactSupportClick(v));
        linkContainer.findViewById(R.id.feedback_link)
            .setOnClickListener(v -> openHelp(v));
        linkContainer.findViewById(R.id.bug_report_link)
            .setOnClickListener(v -> openPrivacyPolicy(v));

        // The header and both footers are added with isSelectable false and before setAdapter. The
        // footers appear in the order links first, then version.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(linkContainer, null, false);
        listView.addFooterView(footerView, null, false);
        listView.setOnItemClickListener(NavigationDrawerFragment.this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Ends the presenter that onViewCreated created and started.
        presenter.stop();
        super.onDestroyView();
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // the header view takes the first list position
        DrawerItem item = (DrawerItem) adapter.getItem(position - 1);
        // With the header at list position 0, the first game row arrives as position 1 and reads
        // adapter index 0. A null item means no action runs.
        if (item != null) {
            item.menuItem.action.run();
        }
    }

    private void onLogOutClick(View view) {
        presenter.confirmLogout();
    }

    private void onContactSupportClick(View view) {
        presenter.sendSupportEmail();
    }

    /**
     * Opens the help URL through openPage, titled with channel_feedback_url.
     */
    private void openHelp(View view) {
        presenter.openPage(getString(R.string.channel_feedback_url),
            ApiService.getHelpUrl(getResources()));
        // close the drawer menu after opening the page
        refreshView();
    }

    /**
     * Opens the privacy URL through openPage, titled with channel_feedback_privacy_url.
     */
    private void openPrivacyPolicy(View view) {
        presenter.openPage(getString(R.string.channel_feedback_privacy_url),
            ApiService.getPrivacyUrl(getResources()));
        // close the drawer menu after opening the page
        refreshView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The session controller comes from the host activity, which must be a MainActivity for
        // the cast to work. With no activity attached, no presenter is made.
        if (getActivity() != null) {
            presenter = new GameListPresenter(this,
                ((MainActivity) getActivity()).getSessionController());
            presenter.start();
        }
    }
}
