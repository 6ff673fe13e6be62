/*
 * Loads events with their custom field values and disciplines from a raw SQL index query that
 * joins them, so one event can span many rows. readList merges the rows by event_id into one Event
 * each. Event and location fields come from the first row seen for that id, and child values are
 * added from every row, skipping duplicates. The no-argument constructor sorts by start time, and
 * the long constructor also limits the query to a single event id. Fields are read by position, so
 * every index must follow the numbered projection.
 */
package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.CustomFieldValue;
import app.model.Discipline;
import app.model.Event;
import app.data.LocalQuery;
import data.QueryParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventQuery extends LocalQuery<Event> {

    /**
     * Shared by all instances; the columns come from the events index SQL rather than a single
     * table.
     */
    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.eventsIndexSql);

    public EventQuery() {
        super(uri);

        // Ascending start time; since readList keeps first-seen order, the events come back in
        // this order.
        orderBy("event_start_time", true);
        setProjection(new String[]{
                // Event
                "event_id", // 0
                "event_games_id",
                "event_start_time",
                "event_end_time",
                "event_created",
                "event_updated",
                "event_title",
                "event_location_id",
                "event_app_user_id", // 8
                "event_virtual_meeting_url",
                "event_notes",
                "event_time_zone_name",
                "event_time_zone_identifier",
                // Event.Location
                "location_name", // 13
                "location_color",
                // Event.CustomFieldValue
                "custom_field_value_id", // 15
                "custom_field_value_custom_field_id",
                "custom_field_value_event_id",
                "custom_field_value_values",
                // Event.Discipline
                "discipline_id", // 19
                "discipline_name",
        });

    }

    @Override
    public List<Event> readList(Cursor cursor) {

        List<Event> events = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Event event = null;
                    long eventId = cursor.getLong(0);

                    // Does an event with this id exist in the list?
                    for (Event e : events) {
                        // Linear search over the events built so far, so an event whose rows are
                        // not adjacent still becomes one object.
                        if (e.id == eventId) {
                            event = e;
                            break;
                        }
                    }

                    // Didn't find it? Create a new event
                    if (event == null) {
                        event = new Event();
                        event.id = eventId;
                        event.gamesId = cursor.getLong(1);
                        // Date(long) reads each time column as milliseconds since the epoch.
                        event.startTime = new Date(cursor.getLong(2));
                        event.endTime = new Date(cursor.getLong(3));
                        event.created = new Date(cursor.getLong(4));
                        event.updated = new Date(cursor.getLong(5));
                        event.title = cursor.getString(6);
                        event.locationId = cursor.getLong(7);
                        event.appUserId = cursor.getLong(8);
                        event.virtualMeetingUrl = cursor.getString(9);
                        event.notes = cursor.getString(10);
                        event.timeZoneName = cursor.getString(11);
                        event.timeZoneIdentifier = cursor.getString(12);


                        // Indices 13 and 14 are the joined location columns in projection order,
                        // location_name and then location_color.
                        event.locationName = cursor.getString(13);
                        event.category = cursor.getString(14);
                        events.add(event);
                    }

                    CustomFieldValue customFieldValue = new CustomFieldValue();

                    customFieldValue.id = cursor.getLong(15);

                    // Ids of 0 or below are skipped, so a row carrying no custom field value adds
                    // nothing; nor does a value already added from an earlier joined row.
                    boolean added = false;
                    // This check runs on every row, including rows whose id is 0, before the
                    // positive-id test below.
                    for (Object v : event.getCustomFieldValues()) {
                        if (((CustomFieldValue) v).id == customFieldValue.id) {
                            added = true;
                            break;
                        }
                    }
                    if (customFieldValue.id > 0 && !added) {
                        customFieldValue.customFieldId = cursor.getLong(16);
                        customFieldValue.eventId = cursor.getLong(17);
                        // Column 18 holds raw text that is passed to parseValues, which decides
                        // how it is split into values.
                        customFieldValue.values = customFieldValue.parseValues(cursor.getString(18));
                        event.getCustomFieldValues().add(customFieldValue);
                    }

                    Discipline discipline = new Discipline();
                    discipline.id = cursor.getLong(19);
                    discipline.name = cursor.getString(20);

                    // contains relies on Discipline.equals, so a discipline repeated across rows,
                    // such as once per custom field value, is dropped only if equals treats the
                    // two objects as equal.
                    if (discipline.id > 0 && !event.getEventDisciplines().contains(discipline)) {
                        event.getEventDisciplines().add(discipline);
                    }
                } while (cursor.moveToNext());
            }

            // Closed here after reading, including when the cursor had no rows.
            cursor.close();
        }

        return events;
    }

    /**
     * Builds the default query, then keeps only rows whose event_id equals the given id. Because
     * rows merge on that same column, readList returns at most one Event.
     */
    public EventQuery(long eventId) {
        this();
        setSelection(QueryParams.equalTo("event_id", Long.toString(eventId)));
    }

    @Override
    public Event readItem(Cursor cursor) {
        // Returns an empty Event without reading the cursor; this query maps its rows in readList.
        return new Event();
    }
}
