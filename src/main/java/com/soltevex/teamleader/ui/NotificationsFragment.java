/*
 * Shows the session's notifications in a list and routes taps and menu choices to a
 * NotificationsPresenter. onCreate makes the adapter before onCreateView attaches it to the
 * ListView. onActivityCreated then creates and starts the presenter, which pushes lists back
 * through showNotifications into the adapter. Rows show the author, the relative send time, the
 * message, an optional link button and a background that marks unread items. onDestroyView stops
 * the presenter's listening, and the options menu item opens the compose screen.
 */
package com.soltevex.teamleader.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.model.Notification;

import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment implements NotificationsPresenter.NotificationsView, AdapterView.OnItemClickListener {
    private NotificationAdapter adapter;
    private NotificationsPresenter presenter;
    private MenuItem composeItem;

    /**
     * Holds a raw list that getView casts item by item to Notification; setItems swaps the list in
     * and notifies the ListView so it redraws.
     */
    public static class NotificationAdapter extends BaseAdapter {
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public static class ViewHolder {
            TextView titleView;
            TextView timeView;
            TextView bodyView;
            TextView linkView;
        }

        private List items;
        private final LayoutInflater inflater;
        private final int unreadColor;

        NotificationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.items = new ArrayList();
            unreadColor = context.getResources().getColor(R.color.unread_background);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The position doubles as the id, so ids are not stable across setItems.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so the four findViewById lookups
            // happen only when a row is first inflated.
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.notification_view, parent, false);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.notification_title_view);
                holder.timeView = view.findViewById(R.id.time_view);
                holder.bodyView = view.findViewById(R.id.notification_view);
                holder.linkView = view.findViewById(R.id.link_view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Notification item = (Notification) items.get(position);
            // Rows without an author name fall back to the generic title string.
            if (TextUtils.isEmpty(item.authorName)) {
                holder.titleView.setText(R.string.title);
            } else {
                holder.titleView.setText(item.authorName);
            }
            // The send time is shown relative to now at minute resolution; for example, a message
            // sent 90 seconds ago reads as one minute ago.
            holder.timeView.setText(DateUtils.getRelativeTimeSpanString(item.timeSent.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString());
            holder.bodyView.setText(item.message);
            holder.linkView.setText(item.linkLabel);
            // The listener is set again on every bind, because a recycled row would otherwise open
            // the link of the item it showed before.
            holder.linkView.setOnClickListener((v) -> {
                openLinkFromRow(item, v);
            });
            // A missing label falls back to the feedback string, which replaces the text set
            // above.
            if (TextUtils.isEmpty(item.linkLabel)) {
                holder.linkView.setText(R.string.feedback);
            } else {
                holder.linkView.setText(item.linkLabel);
            }
            String url = item.linkUrl;
            // The link button is hidden only when the URL is null; an empty URL keeps it visible.
            holder.linkView.setVisibility(url == null ? View.GONE : View.VISIBLE);
            // Any status other than exactly "read", including null, gets the unread background.
            view.setBackgroundColor("read".equals(item.status) ? Color.WHITE : unreadColor);
            return view;
        }

        private static void openLinkFromRow(Notification item, View view) {
            NotificationsFragment.openLink(view, item);
        }
    }

    /**
     * Only http and https links are opened, through an ACTION_VIEW intent. Other schemes get an
     * error toast, and a device with no app to handle the link gets a not-available toast instead
     * of a crash.
     */
    public static void openLink(View view, Notification item) {
        String url = item.linkUrl;
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            Toast.makeText(view.getContext(), R.string.intent_processing_error, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                view.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(view.getContext(), R.string.link_not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void showNotifications(List notifications) {
        adapter.setItems(notifications);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the fragment to be hosted by MainActivity, which also supplies the
        // session controller.
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.notifications));
        // The presenter starts here, after onCreate has made the adapter, so any list it delivers
        // finds an adapter to fill.
        this.presenter = new NotificationsPresenter(this, ((MainActivity) getActivity()).getSessionController());
        presenter.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new NotificationAdapter(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notifications, menu);
        // The item is kept so onPrepareOptionsMenu can set its visibility.
        this.composeItem = menu.findItem(R.id.mark_all_read_item);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters from the sync broadcast while the view is torn down.
        presenter.stopListening();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row's notification is handed to the presenter, which acts only on survey items.
        Notification item = (Notification) adapter.getItem(position);
        presenter.openItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item with id mark_all_read_item opens the compose screen, and returning true marks
        // the selection as handled.
        if (R.id.mark_all_read_item == item.getItemId()) {
            presenter.openCompose();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The compose item shows only with admin access; this relies on onCreateOptionsMenu
        // having stored the item and on the presenter already existing.
        this.composeItem.setVisible(presenter.canCompose());
    }
}
