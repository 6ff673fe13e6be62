/*
 * Turns one JSON event object into an Event, including its nested list of disciplines and its
 * custom field values. The constructor registers a handler for each key on this reader and on two
 * nested object readers, and each handler writes into whichever Event, Discipline or
 * CustomFieldValue is current. Start listeners create a fresh object whenever an event, discipline
 * or custom value object begins, and the nested listeners append the new child to the current
 * event, so children must appear inside an event object. All date strings go through one UTC
 * formatter, and getEvent hands back the most recent event.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import app.model.CustomFieldValue;
import app.model.Discipline;
import app.model.Event;
import app.nav.DateFormats;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class EventParser extends JsonObjectReader {
    /**
     * Current event being filled. It is replaced at the start of each event object, so a caller
     * that reuses this parser must take it out before the next object starts.
     */
    private Event event;
    /**
     * Current children. Nested handlers write into these, and each already sits in the current
     * event's lists, so writes made through these fields also show up through the event.
     */
    private Discipline discipline;
    private CustomFieldValue customValue;
    /**
     * Month/day/year with 24-hour time to the minute and no seconds, read as UTC.
     */
    private final DateFormat dateFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm");

    public EventParser() {
        bindFields();
    }

    private void bindFields() {
        // Runs at the start of every event object, so each object gets a new Event instead of
        // overwriting the previous one.
        setStartListener(this::createEvent);
        putHandler("eventId", new LongFieldHandler() {
            @Override
            public void onLong(String field, long value) {
                event.id = value;
            }
        });

        putHandler("gameId", new LongFieldHandler() {
            @Override
            public void onLong(String field, long value) {
                event.gamesId = value;
            }
        });

        putHandler("appUserId", new LongFieldHandler() {
            @Override
            public void onLong(String field, long value) {
                event.appUserId = value;
            }
        });

        putHandler("startTime", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                // Start, end, created and updated times all pass through parseDate, so a malformed
                // value becomes the epoch instead of stopping the parse.
                event.startTime = parseDate(text, "unable to parse event start date");
            }
        });

        putHandler("endTime", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                event.endTime = parseDate(text, "unable to parse event end date");
            }
        });

        putHandler("created", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            event.created = parseDate(text, "unable to parse event created date");
        }
    });

        putHandler("updated", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            event.updated = parseDate(text, "unable to parse event updated date");
        }
    });

        putHandler("title", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            event.title = text;
        }
    });

        putHandler("locationId", new LongFieldHandler() {
        @Override
        public void onLong(String field, long value) {
            event.locationId = value;
        }
    });

        putHandler("virtualMeetingUrl", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            event.virtualMeetingUrl = text;
        }
    });

        putHandler("notes", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            event.notes = text;
        }
    });

        putHandler("tzIdentifier", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            event.timeZoneIdentifier = text;
        }
    });

        putHandler("tzName", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            event.timeZoneName = text;
        }
    });

        // Each element of the disciplines array is read by disciplineReader. Its start listener
        // creates a Discipline and adds it to the current event before any of the element's fields
        // are handled.
        JsonArrayReader disciplines = new JsonArrayReader();
        putArray("disciplines", disciplines);
        JsonObjectReader disciplineReader = new JsonObjectReader();
        disciplines.setObjectHandler(disciplineReader);
        disciplineReader.setStartListener(this::createDiscipline);
        disciplineReader.putHandler("disciplineId", new LongFieldHandler() {
        @Override
        public void onLong(String field, long value) {
            discipline.id = value;
        }
    });

        disciplineReader.putHandler("gameId", new LongFieldHandler() {
        @Override
        public void onLong(String field, long value) {
            discipline.gamesId = value;
        }
    });
        disciplineReader.putHandler("disciplineName", new StringFieldHandler() {
        @Override
        public void onString(String field, String text) {
            discipline.name = text;
        }
    });
        disciplineReader.putHandler("isSpecial", new BooleanFieldHandler() {
        @Override
        public void onBoolean(String field, boolean value) {
            discipline.isSpecial = value;
        }
    });

        // Custom values follow the same pattern: a new CustomFieldValue is attached to the current
        // event at the start of each element, and then its fields are filled.
        JsonArrayReader customValues = new JsonArrayReader();
        putArray("customValues", customValues);
        JsonObjectReader customValueReader = new JsonObjectReader();
        customValues.setObjectHandler(customValueReader);
        customValueReader.setStartListener(this::createCustomValue);
        customValueReader.putHandler("customFieldValueId", new LongFieldHandler() {
        @Override
        public void onLong(String field, long value) {
            customValue.id = value;
        }
    });

        customValueReader.putHandler("customFieldId", new LongFieldHandler() {
        @Override
        public void onLong(String field, long value) {
            customValue.customFieldId = value;
        }
    });

        // The custom value's eventId is taken from its own JSON, not copied from the enclosing
        // event's id.
        customValueReader.putHandler("eventId", new LongFieldHandler() {
        @Override
        public void onLong(String field, long value) {
            customValue.eventId = value;
        }
    });

        // Each string in values is appended to the current custom value's list in array order.
        // Only the string callback is overridden here.
        JsonArrayReader values = new JsonArrayReader();
        customValueReader.putArray("values", values);
        values.setElementHandler(new JsonArrayReader.ScalarElementHandler() {
            @Override
            public void onString(int index, String text) {
                customValue.values.add(text);
            }
        });
    }

    private void createEvent(JsonObjectReader reader) {
        event = new Event();
    }

    private void createDiscipline(JsonObjectReader reader) {
        discipline = new Discipline();
        // The discipline is added to the list as soon as it is created, so fields that handlers
        // fill in later are still visible through the event.
        event.getEventDisciplines().add(discipline);
    }

    private void createCustomValue(JsonObjectReader reader) {
        customValue = new CustomFieldValue();
        event.getCustomFieldValues().add(customValue);
    }

    /**
     * When the text cannot be parsed, this returns new Date(0), the epoch, so a field whose key is
     * present always ends up with a non-null date.
     */
    private Date parseDate(String text, String errorMessage) {
        try {
            return dateFormat.parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * Null until the first event object starts. After that it is the last event started, which
     * EventsParser reads from its end listener.
     */
    public Event getEvent() {
        return event;
    }
}
