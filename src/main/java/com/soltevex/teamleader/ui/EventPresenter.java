/*
 * Drives one event's detail screen. It loads the event, its custom fieldsets and its resources
 * from the local database and pushes names, times, groups and resources to an EventView. start
 * registers the broadcast receivers, asks the games service to sync the event and its resources,
 * and loads what is stored now; the sync broadcasts reload each part. The event load is chained:
 * EventQuery, then CustomFieldsetQuery for the game, then showEvent, which keeps the event for
 * canEdit, openLocation and openMeeting. editEvent requests a handoff session whose reply opens an
 * edit URL, and pause undoes start.
 */
package com.soltevex.teamleader.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.action.SyncEventAction;
import app.action.SyncEventResourcesAction;
import app.api.ApiService;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.core.SessionController;
import app.data.LocalQuery;
import data.QueryParams;
import app.model.CustomField;
import app.model.CustomFieldValue;
import app.model.CustomFieldset;
import app.model.Discipline;
import app.model.Event;
import app.model.Resource;
import app.network.EventQuery;
import app.network.CustomFieldsetQuery;
import app.network.ResourceQuery;
import app.nav.ExternalAppLauncher;
import com.soltevex.teamleader.service.HandoffSessionIntents;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class EventPresenter implements BroadcastHub.BroadcastListener {

    public static interface EventView extends ResourceOpener.ResourceView {
        @Override
        void onReady();

        @Override
        void onBusy();

        void setName(String name);

        void setSubtitle(String subtitle);

        void setDescription(String text);

        void setDisciplines(String text);

        void hideEditButton();

        void showEditButton();

        void showItems(List items);

        void setVenue(String text);

        void setMeetingUrl(String url);

        void setGroups(List groups);

        Resources getResources();
    }

    /**
     * One titled block of custom field values: header is the fieldset name, and lines hold pairs
     * of field name and value text.
     */
    public static class EventGroup {
        public static class EventLine {
            public String name;
            public String text;

            public EventLine(String name, String text) {
                this.name = name;
                this.text = text;
            }
        }

        public String header;
        public List lines;

        public EventGroup(String name) {
            header = name;
            lines = new ArrayList();
        }
    }

    private final long eventId;
    private final EventView view;
    private final SessionController session;
    private final ResourceOpener resourceOpener;
    /**
     * Null until showEvent has received a non-empty result; the open and edit methods check for
     * that.
     */
    private Event event;
    private final ExternalAppLauncher navigator;
    private final ActionListener receiver;

    EventPresenter(long eventId, EventView view, SessionController session, ExternalAppLauncher navigator) {
        this.receiver = new ActionListener() {
            @Override
            public void onAction(Action action) {
                String name = action.getName();

                switch (name) {
                    case "com.soltevex.teamleader.ACTION_SYNC_EVENT":
                        EventPresenter.this.loadEvent();
                        break;
                    case "com.soltevex.teamleader.ACTION_SYNC_EVENT_RESOURCES":
                        EventPresenter.this.loadResources();
                        break;
                    // The handoff and onReady happen only for this action. Names other than the
                    // three listed are ignored.
                    case "com.soltevex.teamleader.CREATE_HANDOFF_SESSION":
                        if (action.getExtras() != null && action.getExtras().length > 0) {
                            EventPresenter.this.openHandoff(action.getExtras()[0]);
                        }

                        EventPresenter.this.view.onReady();
                }

            }
        };
        this.eventId = eventId;
        this.view = view;
        this.session = session;
        this.navigator = navigator;
        this.resourceOpener = new ResourceOpener(view, session);
    }

    /**
     * For each fieldset, each field takes the first value of the current event with the same field
     * id and joins its non-empty strings with newlines, so values "A", "", "B" give "A\nB". Fields
     * with no text and fieldsets with no lines are left out, and fieldset order is kept.
     */
    private List buildGroups(List fieldsets) {
        List groups = new ArrayList();
        Iterator setIterator = fieldsets.iterator();

        while(true) {
            while(setIterator.hasNext()) {
                CustomFieldset set = (CustomFieldset)setIterator.next();
                EventGroup group = new EventGroup(set.name);
                Iterator fieldIterator = set.getCustomFields().iterator();

                while(fieldIterator.hasNext()) {
                    CustomField field = (CustomField)fieldIterator.next();
                    Iterator valueIterator = this.event.getCustomFieldValues().iterator();

                    while(valueIterator.hasNext()) {
                        CustomFieldValue value = (CustomFieldValue)valueIterator.next();
                        if (value.customFieldId == field.id) {
                            StringBuilder valueText = new StringBuilder();
                            Iterator textIterator = value.values.iterator();

                            while(textIterator.hasNext()) {
                                String v = (String)textIterator.next();
                                if (!TextUtils.isEmpty(v)) {
                                    if (valueText.length() > 0) {
                                        valueText.append("\n");
                                    }

                                    valueText.append(v);
                                }
                            }

                            if (valueText.length() > 0) {
                                group.lines.add(new EventGroup.EventLine(field.name, valueText.toString()));
                            }
                            // Only the first matching value is used for a field, even when its
                            // text turns out empty.
                            break;
                        }
                    }
                }

                if (!group.lines.isEmpty()) {
                    groups.add(group);
                }
            }

            // The outer loop runs only once; this return follows the single pass over the
            // fieldsets.
            return groups;
        }
    }

    /**
     * Lists discipline names one per line: Sprint and Relay give "Sprint\nRelay", and an event
     * with no disciplines gives the empty string.
     */
    private String buildDisciplineText(Event event) {
        StringBuilder text = new StringBuilder();
        List disciplines = event.getEventDisciplines();

        for (Object item : disciplines) {
            Discipline discipline = (Discipline) item;
            text.append(discipline.name);
            text.append('\n');
        }

        if (text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
        }

        return text.toString();
    }

    /**
     * True when every event discipline is in the settings' list, so an event with no disciplines
     * passes.
     */
    private boolean hasAllDisciplines(Event event) {
        List disciplines = this.session.getSettings().getDisciplines();
        List eventDisciplines = event.getEventDisciplines();

        for (Object item : eventDisciplines) {
            Discipline discipline = (Discipline) item;
            if (!disciplines.contains(discipline)) {
                return false;
            }
        }

        return true;
    }

    private void onFieldsetsLoaded(List events, List fieldsets) {
        this.showEvent(events, fieldsets);
    }

    /**
     * The events list is carried into the callback, so the event can be shown together with its
     * fieldsets.
     */
    private void loadFieldsets(final List events) {
        (new CustomFieldsetQuery(this.session.getGame().id, CustomFieldset.ContextCode.EVENT))
                .execute(session.getDatabase(), (fieldsets) ->
                        EventPresenter.this.onFieldsetsLoaded(events, fieldsets)
                );
    }

    private void loadEvent() {
        (new EventQuery(this.eventId)).execute(session.getDatabase(), (items) ->
                EventPresenter.this.loadFieldsets(items)
        );
    }

    private void loadResources() {
        LocalQuery api = new ResourceQuery();
        // Filtered by event id as a long parameter, unlike the string parameters used by the list
        // queries.
        QueryParams params = QueryParams.ofLong("resource_event_id", this.eventId);
        api.setParams(params);
        api.execute(session.getDatabase(), (data) ->
                EventPresenter.this.showResources(data)
        );
    }

    /**
     * The key from the handoff broadcast goes into the edit URL, which is opened in the page
     * viewer.
     */
    private void openHandoff(String key) {
        String url = ApiService.editScheduleUrl(this.view.getResources(), this.eventId, key, "app://redirect");
        ScreenDestination destination = new ScreenDestination.PageViewerDestination(null, new String[]{url});
        this.session.showScreen(destination, true);
    }

    /**
     * An empty result, or one that arrives after the screen has gone, leaves the previous event
     * and view untouched, and only the first row is used. this.event is assigned before
     * buildGroups and canEdit, since both read it.
     */
    private void showEvent(List events, List customFieldsets) {
        if (!events.isEmpty() && !(this.view instanceof Fragment && !((Fragment) this.view).isAdded())) {
            this.event = (Event) events.get(0);
            DateFormat timeFormat = this.event.getTimeFormat(this.session);
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
            format.setTimeZone(this.event.getZone(this.session));
            this.view.setName(this.event.title);
            this.view.setDisciplines(buildDisciplineText(this.event));
            this.view.setVenue(this.event.locationName);
            this.view.setMeetingUrl(this.event.virtualMeetingUrl);
            this.view.setDescription(this.event.notes);
            // Two lines: first the day as weekday, month name and day number in the event's zone,
            // then "start - end" in the event's time format followed by the zone name.
            this.view.setSubtitle(format.format(this.event.startTime) + "\n" + timeFormat.format(this.event.startTime) + " - " + timeFormat.format(this.event.endTime) + " " + this.event.formatTimeZoneName(this.session));
            this.view.setGroups(this.buildGroups(customFieldsets));
            // The edit button stays hidden from start() until the event has loaded and is checked
            // here.
            if (this.canEdit()) {
                this.view.showEditButton();
            } else {
                this.view.hideEditButton();
            }

        }
    }

    private void showResources(List resources) {
        // A result that arrives after the screen has gone is dropped.
        if (!(this.view instanceof Fragment && !((Fragment) this.view).isAdded())) {
            this.view.showItems(resources);
        }
    }

    /**
     * The receiver handles each of these names, and pause unregisters them all.
     */
    private void registerReceivers() {
        this.session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_EVENT", this);
        this.session.addReceiver("com.soltevex.teamleader.CREATE_HANDOFF_SESSION", this);
        this.session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_EVENT_RESOURCES", this);
    }

    @Override
    public ActionListener getReceiver() {
        return this.receiver;
    }

    /**
     * Calls onBusy, then asks the service for a handoff session. The answer arrives as
     * CREATE_HANDOFF_SESSION, which ends in onReady, but only while the receivers are registered.
     */
    void editEvent() {
        this.view.onBusy();
        this.session.sendToGamesService(new HandoffSessionIntents().createSession());
    }

    /**
     * Counterpart to start(): stops the resource opener and drops the receivers registered there.
     */
    public void pause() {
        this.resourceOpener.stop();
        this.session.unregisterReceiver(this);
    }

    /**
     * this.event is null until an event has been shown, and until then this does nothing.
     */
    void openLocation() {
        if (this.event != null) {
            ScreenDestination destination = new ScreenDestination.LocationDetailDestination(this.event.locationId);
            this.session.showScreen(destination, true);
        }
    }

    /**
     * Opening is handed to ResourceOpener, which start starts and pause stops.
     */
    void openResource(Resource resource) {
        this.resourceOpener.open(resource);
    }

    public void start() {
        // Receivers are added before the sync requests are sent, so the sync broadcasts for this
        // event can reach the receiver.
        this.resourceOpener.start();
        this.registerReceivers();
        this.session.sendToGamesService(new SyncEventAction(this.eventId).toAction());
        this.view.hideEditButton();
        // The stored copies are shown at once, and the sync broadcasts then load them again.
        this.loadEvent();
        this.loadResources();
        this.session.sendToGamesService(new SyncEventResourcesAction(this.eventId).toAction());
    }

    /**
     * Does nothing until an event has loaded, like openLocation.
     */
    void openMeeting() {
        if (this.event != null) {
            this.navigator.openUrl(this.event.virtualMeetingUrl);
        }
    }

    // Editable when the settings cover the event, or the event has no disciplines and belongs to the current user.
    boolean canEdit() {
        // Checks run in order and the first true one wins: admin access counts only when every
        // event discipline is in the settings, a game admin may always edit, and then the
        // settings' own canEditEvent decides.
        if (this.event == null) {
            return false;
        } else if (this.session.getSettings().hasAdminAccess() && this.hasAllDisciplines(this.event)) {
            return true;
        } else if (this.session.getSettings().isGameAdmin()) {
            return true;
        } else if (this.session.getSettings().canEditEvent(this.event)) {
            return true;
        } else {
            return this.event != null && this.event.getEventDisciplines().isEmpty() && this.event.appUserId == this.session.getUserId();
        }
    }
}
