/*
 * Displays one event's details, filled in by an EventPresenter that this fragment creates and
 * serves as the view for. onCreateView looks up the views first. onViewCreated then reads the
 * event id, builds the presenter and starts it, and the presenter pushes the name, times, venue,
 * meeting link, groups, resources and busy state back through the EventView setters. Venue,
 * meeting, resource and edit-menu actions are forwarded to the presenter. onDestroyView pauses the
 * presenter and closes any open progress dialog.
 */
package com.soltevex.teamleader.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.files.ContextFileStore;
import app.model.Resource;
import app.nav.ExternalAppLauncher;
import app.nav.NetworkUtils;

import com.soltevex.teamleader.GamesApplication;
import com.soltevex.teamleader.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Event Screen
 */
public class EventFragment extends Fragment implements EventPresenter.EventView {

    // UI
    private MenuItem editMenuItem;
    /**
     * These views are assigned in onCreateView, which runs before onViewCreated starts the
     * presenter, so they are set before start is called.
     */
    private TextView titleView;
    private TextView subtitleView;
    private TextView statusView;
    private Button venueButton;
    private Button timeButton;
    private Button meetingButton;
    private LinearLayout listContainer;
    private LinearLayout itemContainer;
    /**
     * Only the most recent dialog from showProgress is held, because each call replaces the
     * reference.
     */
    private ProgressDialog progressDialog;

    // Presenter
    private EventPresenter presenter;

    @Override
    public void setVenue(String venue) {
        // TextUtils.isEmpty treats null and "" alike, so either one hides the venue button.
        if (!TextUtils.isEmpty(venue)) {
            venueButton.setVisibility(View.VISIBLE);
            venueButton.setText(venue);
            // The spoken label is the venue followed by the description string. For a venue "Hall
            // A" it reads "Hall A, " plus that string.
            venueButton.setContentDescription(String.format(Locale.US, "%s, %s", venue, getString(R.string.event_venue_description)));
        } else {
            venueButton.setVisibility(View.GONE);
        }
    }

    /**
     * editMenuItem stays null until onCreateOptionsMenu runs, and earlier calls are ignored.
     * onPrepareOptionsMenu later applies the presenter's state again.
     */
    public void setEditMenuVisible(boolean visible) {
        if (editMenuItem != null) {
            editMenuItem.setVisible(visible);
        }
    }

    /**
     * Any earlier dialog is dismissed first so only one shows at a time. It cannot be cancelled by
     * the user and stays until onReady, the next showProgress or onDestroyView.
     */
    protected void showProgress(String description) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity(), R.style.DialogTheme);
        progressDialog.setMessage(description);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void setMeetingUrl(String url) {
        // The visible text is a fixed label. The URL appears only in the content description that
        // accessibility services read.
        if (!TextUtils.isEmpty(url)) {
            meetingButton.setVisibility(View.VISIBLE);
            meetingButton.setText(getString(R.string.event_meeting_label));
            meetingButton.setContentDescription(String.format(Locale.US, "%s, %s", url, getString(R.string.event_meeting_description)));
        } else {
            meetingButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReady() {
        // progressDialog is null until showProgress has run once, so this is a no-op before the
        // first onBusy.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * The loading message appears in a non-cancellable progress dialog, which stays until onReady
     * or onDestroyView dismisses it.
     */
    @Override
    public void onBusy() {
        showProgress(getString(R.string.progress_loading));
    }

    @Override
    public void showEditButton() {
        setEditMenuVisible(true);
    }

    @Override
    public void setDisciplines(String text) {
        subtitleView.setText(text);
    }

    @Override
    public void setGroups(List list) {
        // Old sections are removed first, so each call replaces the groups instead of appending to
        // them.
        listContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The raw list is cast here, so every element must be an EventGroup or the loop throws
        // ClassCastException.
        for (EventPresenter.EventGroup eventGroup : (List<EventPresenter.EventGroup>)list) {
            // Passing false for attachToRoot applies the container's layout params without
            // attaching. The section is added explicitly once its lines are filled.
            View view = inflater.inflate(R.layout.list_item_event_section, listContainer, false);
            ((TextView) view.findViewById(R.id.section_title)).setText(eventGroup.header);
            ViewGroup viewGroup = view.findViewById(R.id.section_container);
            // lines is iterated as Object and each element is cast to EventLine, so other element
            // types fail at the cast.
            for (Object line : eventGroup.lines) {
                EventPresenter.EventGroup.EventLine eventLine = (EventPresenter.EventGroup.EventLine)line;
                View lineView = inflater.inflate(R.layout.list_item_event_line, viewGroup, false);
                ((TextView) lineView.findViewById(R.id.line_name)).setText(eventLine.name);
                ((TextView) lineView.findViewById(R.id.line_value)).setText(eventLine.text);
                viewGroup.addView(lineView);
            }
            listContainer.addView(view);
        }
    }

    @Override
    public void showItems(final List list) {
        // Resource List Adapter
        itemContainer.removeAllViews();

        // The ResourceAdapter is used only to produce row views. These rows go into a plain
        // LinearLayout, so nothing is recycled and getView always receives a null convertView.
        ResourceListFragment.ResourceAdapter adapter = new ResourceListFragment.ResourceAdapter(getContext(), new ContextFileStore(getContext()));
        adapter.setItems(list);

        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, itemContainer);
            // The tag stores the row index so onItemClick can find the matching Resource in the
            // same list.
            view.setTag(i);
            // The lambda captures the list passed in. Position i in the adapter is therefore taken
            // to be element i of that list.
            view.setOnClickListener(v -> onItemClick(list, v));
            itemContainer.addView(view);
        }
    }

    @Override
    public void hideEditButton() {
        setEditMenuVisible(false);
    }

    @Override
    public void setDescription(String description) {
        statusView.setText(description);
    }

    @Override
    public boolean tryOpen(File file, String mimeType) {
        // Opening goes through the session controller's file store on the application, and its
        // boolean result is returned to the presenter unchanged.
        return ((GamesApplication) getActivity().getApplication()).getSessionController().getFileStore().openFile(file, mimeType);
    }

    @Override
    public void setName(String name) {
        titleView.setText(name);
    }

    @Override
    public void setSubtitle(String subtitle) {
        timeButton.setText(subtitle);
        // This builds the same "text, description" form as the venue button, so screen readers
        // hear what the time refers to.
        timeButton.setContentDescription(String.format(Locale.US, "%s, %s", subtitle, getString(R.string.event_time_description)));
    }

    @Override
    public boolean hasConnection() {
        return NetworkUtils.isOnline(getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requesting an options menu leads to onCreateOptionsMenu, which is where editMenuItem
        // gets its value.
        setHasOptionsMenu(true);

        if (getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            // The activity title is blanked because the event name is shown in titleView.
            activity.setScreenTitle("");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_event, menu);
        // The item with id action_exit serves as the edit entry. onOptionsItemSelected maps it to
        // presenter.editEvent.
        editMenuItem = menu.findItem(R.id.action_exit);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event, container, false);
        titleView = view.findViewById(R.id.event_title);
        // Marking the title as an accessibility heading lets screen-reader users jump straight to
        // it.
        ViewCompat.setAccessibilityHeading(titleView, true);
        subtitleView = view.findViewById(R.id.event_subtitle);
        statusView = view.findViewById(R.id.event_status);
        venueButton = view.findViewById(R.id.event_venue_button);
        meetingButton = view.findViewById(R.id.event_status_button);
        timeButton = view.findViewById(R.id.event_subtitle_button);
        // The venue button opens the event's location and the meeting button opens the meeting
        // link. The time button gets no click listener here.
        venueButton.setOnClickListener(v -> onVenueClick(v));
        meetingButton.setOnClickListener(v -> onMeetingClick(v));
        listContainer = view.findViewById(R.id.event_sections);
        itemContainer = view.findViewById(R.id.resource_container);
        return view;
    }

    /**
     * Only pause is called when the view goes away. editEvent is reached only through the edit
     * menu item.
     */
    @Override
    public void onDestroyView() {
        presenter.pause();
        // After pause no onReady arrives, so it is called here to close the dialog.
        onReady();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_exit:
                presenter.editEvent();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Visibility is re-applied from canEdit every time the menu is prepared, so show or hide
        // calls made before the menu existed still take effect.
        setEditMenuVisible(presenter.canEdit());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {

            // Get arguments
            long eventId;
            Bundle arguments = getArguments();
            // With no arguments the id falls back to 0. Bundle.getLong also returns 0 when the key
            // is absent.
            eventId = arguments != null ? arguments.getLong("event_id") : 0;

            // Create presenter
            MainActivity activity = (MainActivity)getActivity();
            // The presenter receives this fragment as its view, the activity's session controller,
            // and a launcher bound to the current activity.
            presenter = new EventPresenter(eventId, EventFragment.this, activity.getSessionController(), new ExternalAppLauncher(getActivity()));
            presenter.start();
        }
    }

    private void onVenueClick(View view) {
        presenter.openLocation();
    }

    private void onMeetingClick(View view) {
        presenter.openMeeting();
    }

    private void onItemClick(List list, View view) {
        // The tag is the Integer index set in showItems, and it is unboxed here to index the
        // captured list.
        int tag = (Integer)view.getTag();
        Resource resource = (Resource)list.get(tag);
        presenter.openResource(resource);
    }

    /**
     * Returns a new instance of this fragment for the given id.
     */
    public static EventFragment newInstance(long eventId) {
        // The id is stored under "event_id", the same key onViewCreated reads back.
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putLong("event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }
}
