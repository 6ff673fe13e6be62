/*
 * Shows a game's events, optionally for one location, as a list that can be filtered by
 * discipline, and acts as the EventListView that EventListPresenter drives. onViewCreated builds
 * the presenter from the location_id argument and starts it. The presenter then calls
 * showDisciplines, which refills the spinner and reports the current choice back through
 * onDisciplineSelected, and showEvents, which fills EventAdapter and may scroll to today. Row
 * clicks, the create menu item and the subscribe button are handed to the presenter, and
 * onDestroyView stops it. EventAdapter groups rows under day headers worked out in each event's
 * own time zone, and DisciplineSpinnerAdapter holds the plain discipline names.
 */
package com.soltevex.teamleader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.ApiService;
import app.model.Discipline;
import app.model.Event;
import app.nav.ExternalAppLauncher;

import com.soltevex.teamleader.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EventListFragment extends Fragment implements EventListPresenter.EventListView, AdapterView.OnItemClickListener {
    private EventListPresenter presenter;
    /**
     * Set on every discipline choice, so that the next non-empty showEvents call scrolls to today.
     */
    private boolean scrollPending;
    private EventAdapter adapter;
    private ListView listView;
    private DisciplineSpinnerAdapter disciplineAdapter;
    private Spinner spinner;
    private Button subscribeButton;
    private ProgressDialog progressDialog;

    /**
     * The url is the one buildCalendarUrl produced in onViewCreated, and the button is only
     * visible when that url is non-null.
     */
    private void onSubscribeClick(String url, View v) {
        this.presenter.openUrl(url);
    }

    /**
     * The id is read back in onViewCreated. A fragment built without arguments gets 0, which the
     * presenter treats as no location filter.
     */
    public static EventListFragment newInstance(long locationId) {
        EventListFragment instance = new EventListFragment();
        Bundle args = new Bundle();
        args.putLong("location_id", locationId);
        instance.setArguments(args);
        return instance;
    }

    private void onDisciplineSelected(int pos) {
        String discipline = (String)this.disciplineAdapter.getItem(pos);
        // The first spinner entry is the all-disciplines label added by showDisciplines. Mapping
        // it to null makes the presenter drop the discipline filter.
        if (discipline != null && discipline.equals(this.getString(R.string.events_all_disciplines))) {
            discipline = null;
        }

        this.scrollPending = true;
        this.presenter.selectDiscipline(discipline);
    }

    /**
     * Selects the first event whose start falls on today by the device's clock. For example, with
     * rows Monday, Tuesday (today), Tuesday the list jumps to index 1. With no such event it goes
     * back to the top.
     */
    private void scrollToToday(List events) {
        for(int i = 0; i < events.size(); ++i) {
            if (DateUtils.isToday(((Event)events.get(i)).startTime.getTime())) {
                listView.setSelection(i);
                return;
            }
        }

        if (adapter.getCount() > 0) {
            listView.setSelection(0);
        }

    }

    /**
     * Any earlier dialog is dismissed so only one is shown. It cannot be cancelled, so only
     * hideProgress or onDestroyView closes it.
     */
    protected void showProgressDialog(String message) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        this.progressDialog = new ProgressDialog(this.getActivity(), R.style.DialogTheme);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

    }

    @Override
    public void showProgress() {
        this.showProgressDialog(this.getString(R.string.progress_loading));
    }

    @Override
    public void showDisciplines(List items) {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            // The listener is detached while the adapter is cleared and refilled, so selection
            // callbacks are not routed to onDisciplineSelected while the list is being rebuilt.
            this.spinner.setOnItemSelectedListener(null);
            this.disciplineAdapter.clear();
            List disciplines = new ArrayList();
            // Index 0 is always the all-disciplines label, so the discipline at index k of items
            // sits at spinner position k + 1.
            disciplines.add(this.getString(R.string.events_all_disciplines));
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                Discipline discipline = (Discipline)itemIterator.next();
                disciplines.add(discipline.name);
            }

            this.disciplineAdapter.addAll(disciplines);
            // Keeps the previous position over the new contents, though the refilled list may hold
            // a different name there.
            this.spinner.setSelection(this.spinner.getSelectedItemPosition());
            this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    EventListFragment.this.onDisciplineSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
            // The presenter is told the current choice explicitly, because no listener was
            // attached while the selection was set. selectDiscipline only reloads when the name
            // differs.
            int pos = this.spinner.getSelectedItemPosition();
            if (pos >= 0) {
                this.onDisciplineSelected(pos);
            }

        }
    }

    @Override
    public void showEvents(List events) {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            this.adapter.setItems(events);
            // An empty result leaves scrollPending set, so the scroll waits for the next non-empty
            // load.
            if (!events.isEmpty() && this.scrollPending) {
                this.scrollToToday(events);
                this.scrollPending = false;
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity has to be a MainActivity, otherwise the cast throws. onViewCreated
        // relies on the same cast for the session controller.
        if (this.getActivity() != null) {
            ((MainActivity)this.getActivity()).setScreenTitle(this.getString(R.string.events_title));
        }

        // Without this call, onCreateOptionsMenu is not invoked and the create-event item never
        // appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_event_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        this.spinner = view.findViewById(R.id.event_discipline_spinner);
        this.subscribeButton = view.findViewById(R.id.event_subscribe_button);
        this.subscribeButton.setText(this.getString(R.string.events_subscribe));
        this.listView = view.findViewById(R.id.event_list);
        // Clicks go to onItemClick, which uses the adapter and presenter that are only created
        // later, in onViewCreated.
        this.listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the presenter's receivers, so no results arrive for a view that is gone, and
        // closes the progress dialog, which no later result would reach.
        this.presenter.stop();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Event selectedEvent = (Event)adapter.getItem(position);
        presenter.openEvent(selectedEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The create item starts the handoff request. The presenter shows the progress dialog, and
        // its receiver hides it when the CREATE_HANDOFF_SESSION reply arrives.
        if (R.id.action_create_event == item.getItemId()) {
            this.presenter.createEvent();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.getActivity() != null) {
            long locationId = this.getArguments() != null ? this.getArguments().getLong("location_id") : 0L;
            if (this.getActivity() != null) {
                this.presenter = new EventListPresenter(locationId, this, ((MainActivity)this.getActivity()).getSessionController(), new ExternalAppLauncher(this.getActivity()));
                // start registers the receivers, sends the sync requests and begins loading
                // disciplines.
                this.presenter.start();
                this.adapter = new EventAdapter(this.getActivity(), this.presenter);
                this.listView.setAdapter(this.adapter);
                this.disciplineAdapter = new DisciplineSpinnerAdapter(this.getActivity());
                this.spinner.setAdapter(this.disciplineAdapter);
                // buildCalendarUrl returns null when the user's game has no feed token. INVISIBLE,
                // unlike GONE, keeps the button's space in the layout.
                String url = this.presenter.buildCalendarUrl(ApiService.getBaseUrl(this.getResources()), this.getString(R.string.events_calendar_path), this.getString(R.string.events_calendar_suffix));
                this.subscribeButton.setVisibility(url != null ? View.VISIBLE : View.INVISIBLE);
                this.subscribeButton.setOnClickListener((v) -> {
                    this.onSubscribeClick(url, v);
                });
            }
        }
    }

    /**
     * Rows are the presenter's events in list order, with times and headers formatted in each
     * event's zone as taken from the session.
     */
    public static class EventAdapter extends BaseAdapter {
        private final EventListPresenter presenter;
        private final LayoutInflater inflater;
        private List items;
        /**
         * Shared and mutable: getView sets its zone to the row's event zone before calling
         * isNewDay, which swaps in the previous event's zone for a moment and then restores it.
         */
        private final DateFormat dateFormat;
        private final int headerColor;

        /**
         * A header is shown at position 0 and wherever the weekday-month-day text differs from the
         * previous row's, each formatted in its own event's zone. For example, if the previous row
         * starts Tuesday 23:30 in its zone and this one Wednesday 00:30 in its zone, the texts
         * differ and a new header appears, even though the starts are an hour apart.
         */
        private boolean isNewDay(int position) {
            Event event = (Event)this.items.get(position);
            String date = this.dateFormat.format(event.startTime);
            String lastDate;
            if (position > 0) {
                TimeZone timeZone = this.dateFormat.getTimeZone();
                Event lastEvent = (Event)this.items.get(position - 1);
                TimeZone lastDateZone = lastEvent.getZone(this.presenter.getSession());
                this.dateFormat.setTimeZone(lastDateZone);
                lastDate = this.dateFormat.format(lastEvent.startTime);
                // The zone is restored because getView formats the header text with this same
                // instance right after.
                this.dateFormat.setTimeZone(timeZone);
            } else {
                lastDate = date;
            }

            return position == 0 || !date.equals(lastDate);
        }

        void setItems(List items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        EventAdapter(Context context, EventListPresenter presenter) {
            this.presenter = presenter;
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList();
            this.dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
            this.headerColor = context.getResources().getColor(R.color.highlight);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventAdapter.ViewHolder holder;
            // Rows are inflated once and then reused. Every field below is reset on each call,
            // because a recycled row still shows its previous event's values.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item_event, parent, false);
                holder = new EventAdapter.ViewHolder();
                holder.dayHeader = convertView.findViewById(R.id.event_row_day_header);
                holder.colorBar = convertView.findViewById(R.id.event_row_color_bar);
                holder.locationContainer = convertView.findViewById(R.id.event_row_location_container);
                holder.startTimeText = convertView.findViewById(R.id.event_row_start_time);
                holder.zoneText = convertView.findViewById(R.id.event_row_zone);
                holder.nameText = convertView.findViewById(R.id.event_row_title);
                holder.timeRangeText = convertView.findViewById(R.id.event_row_time_range);
                holder.locationText = convertView.findViewById(R.id.event_row_location);
                convertView.setTag(holder);
            } else {
                holder = (EventAdapter.ViewHolder)convertView.getTag();
            }

            Event event = (Event)this.items.get(position);
            TimeZone timeZone = event.getZone(this.presenter.getSession());
            this.dateFormat.setTimeZone(timeZone);
            if (this.isNewDay(position)) {
                holder.dayHeader.setText(this.dateFormat.format(event.startTime));
                holder.dayHeader.setVisibility(View.VISIBLE);
                // DateUtils.isToday uses the device's zone, not the event zone used for the header
                // text.
                if (DateUtils.isToday(event.startTime.getTime())) {
                    holder.dayHeader.setTextColor(this.headerColor);
                    holder.dayHeader.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.dayHeader.setTextColor(Color.BLACK);
                    holder.dayHeader.setTypeface(null, Typeface.NORMAL);
                }
            } else {
                holder.dayHeader.setVisibility(View.GONE);
            }

            DateFormat format = event.getTimeFormat(this.presenter.getSession());
            // Only the start time is lower-cased; the range text below keeps the formatter's case.
            holder.startTimeText.setText(format.format(event.startTime).toLowerCase());
            holder.zoneText.setText(event.formatTimeZoneName(this.presenter.getSession()));
            holder.nameText.setText(event.title);
            holder.timeRangeText.setText(String.format("%s  -  %s", format.format(event.startTime), format.format(event.endTime)));
            if (!TextUtils.isEmpty(event.locationName)) {
                holder.locationContainer.setVisibility(View.VISIBLE);
                holder.locationText.setText(event.locationName);
            } else {
                holder.locationContainer.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(event.category)) {
                try {
                    // category holds a hex colour without the leading '#', so FF0000 gives red. A
                    // value that Color.parseColor rejects is logged and falls through to gray, as
                    // does an empty category.
                    int color = Color.parseColor('#' + event.category);
                    holder.colorBar.setBackgroundColor(color);
                    return convertView;
                } catch (IllegalArgumentException e) {
                    Log.e("Games", "unable to parse location color", e);
                }
            }

            holder.colorBar.setBackgroundColor(Color.GRAY);
            return convertView;
        }

        public static class ViewHolder {
            TextView dayHeader;
            View colorBar;
            View locationContainer;
            TextView startTimeText;
            TextView zoneText;
            TextView nameText;
            TextView timeRangeText;
            TextView locationText;

            public ViewHolder() {
            }
        }
    }

    /**
     * Holds the plain name strings that showDisciplines adds, using the platform's simple spinner
     * layouts for the closed and dropped-down views.
     */
    public static class DisciplineSpinnerAdapter extends ArrayAdapter {
        DisciplineSpinnerAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);
            this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }
}
