/*
 * Rebuilds an Event from an Action's nine extras and writes it back in the same slot order. The
 * slots are: id, start and end as epoch milliseconds, title, location id, meeting URL, notes, time
 * zone id, and a comma-joined list of attendee discipline ids. The only constructor reads an
 * Action, so every instance starts from extras. Attendees come back as Discipline objects holding
 * just an id, with null as their second argument.
 */
package app.action;

import android.text.TextUtils;

import java.util.Date;

import app.model.Discipline;
import app.model.Event;

import app.events.Action;

public class ModifyEventAction {

    private Event event;

    public ModifyEventAction(Action action) {

        String[] extras = action.getExtras();
        this.event = new Event();
        this.event.id = Long.valueOf(extras[0]);
        this.event.startTime = new Date(Long.valueOf(extras[1]));
        this.event.endTime = new Date(Long.valueOf(extras[2]));
        this.event.title = extras[3];
        this.event.locationId = Long.valueOf(extras[4]);
        this.event.virtualMeetingUrl = extras[5];
        this.event.notes = extras[6];
        this.event.timeZoneIdentifier = extras[7];
        // Runs after the Event exists, so parseAttendees can add to its discipline list.
        parseAttendees(extras[8]);
    }

    protected String serializeAttendees() {
        StringBuilder builder = new StringBuilder();

        for (Discipline attendee : this.event.getEventDisciplines()) {
            builder.append(attendee.id).append(',');
        }
        // Drops the trailing comma: ids 3 and 7 give "3,7", and no attendees give "".
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }


        return builder.toString();
    }

    public Event getEvent() {
        return event;
    }

    protected void parseAttendees(String attendeeStr) {
        // Null or empty text adds nothing; "3,7" adds disciplines 3 and 7, and a non-numeric id
        // throws NumberFormatException.
        if (!TextUtils.isEmpty(attendeeStr)) {

            String[] attendeeIds = attendeeStr.split(",");

            for (String id : attendeeIds) {
                this.event.getEventDisciplines().add(new Discipline(Long.valueOf(id), null));
            }
        }
    }

    public Action toAction(){

        String[] extras = new String[9];
        extras[0] = Long.toString(event.id);
        extras[1] = Long.toString(event.startTime.getTime());
        extras[2] = Long.toString(event.endTime.getTime());
        extras[3] = event.title;
        extras[4] = Long.toString(event.locationId);
        extras[5] = event.virtualMeetingUrl;
        extras[6] = event.notes;
        extras[7] = event.timeZoneIdentifier;
        extras[8] = serializeAttendees();

        return new Action(
                "com.soltevex.teamleader.ACTION_MODIFY_EVENT",
                extras);
    }
}
