/*
 * Maps one resource JSON object onto a Resource, and each element of its "disciplines" array onto
 * a Discipline added to it. Every handler is registered once in the constructor. The start
 * listeners swap in fresh objects, so each handler writes to the current resource or discipline. A
 * caller reads getResource after an object ends and before the next one starts. The "updated" and
 * "lastAccess" strings share one DateFormat.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import app.model.Discipline;
import app.model.Resource;
import app.nav.DateFormats;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

/**
 * Reads one resource with its disciplines. The instance is reused for each array element, and
 * every object start creates a fresh Resource.
 */
public class ResourceParser extends JsonObjectReader {
    /**
     * Replaced, never reset, at each object start, so a Resource taken from getResource is not
     * altered by later elements.
     */
    private Resource resource;
    /**
     * The discipline being read; the handlers of the inner reader write into it.
     */
    private Discipline discipline;
    /**
     * Minutes only, read as UTC, like the event dates.
     */
    private final DateFormat dateFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm");

    public ResourceParser() {
        // Binding here means the handler table is complete before the first read.
        bindFields();
    }

    private void bindFields() {
        setStartListener(this::createResource);
        putHandler("resourceId", new LongFieldHandler() {
            @Override
            public void onLong(String field, long value) {
                resource.resourceId = value;
            }
        });
        putHandler("gameId", new LongFieldHandler() {
            @Override
            public void onLong(String field, long value) {
                resource.gamesId = value;
            }
        });
        putHandler("eventId", new LongFieldHandler() {
            @Override
            public void onLong(String field, long value) {
                resource.eventId = value;
            }
        });
        putHandler("parentId", new LongFieldHandler() {
            @Override
            public void onLong(String field, long value) {
                resource.parentId = value;
            }
        });
        putHandler("type", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.type = text;
            }
        });
        putHandler("title", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.title = text;
            }
        });
        putHandler("detail", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.detail = text;
            }
        });
        putHandler("imageUrl", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.imageUrl = text;
            }
        });
        putHandler("contentUrl", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.contentUrl = text;
            }
        });
        putHandler("sourceUrl", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.sourceUrl = text;
            }
        });
        putHandler("key", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.key = text;
            }
        });
        putHandler("contents", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.contents = text;
            }
        });
        putHandler("updated", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                // The text goes through parseDate, so this field always holds a Date rather than
                // null once the key is seen.
                resource.updated = parseDate(text);
            }
        });
        putHandler("lastAccess", new StringFieldHandler() {
            @Override
            public void onString(String field, String text) {
                resource.lastAccess = parseDate(text);
            }
        });
        putHandler("seq", new IntFieldHandler() {
            @Override
            public void onInt(String field, int value) {
                // The JSON key "seq" is stored as displayOrder.
                resource.displayOrder = value;
            }
        });
        putHandler("pageCount", new IntFieldHandler() {
            @Override
            public void onInt(String field, int value) {
                resource.pageCount = value;
            }
        });
        putHandler("isFeatured", new BooleanFieldHandler() {
            @Override
            public void onBoolean(String field, boolean value) {
                // The JSON key "isFeatured" is stored as featured.
                resource.featured = value;
            }
        });

        // Each element of "disciplines" creates a Discipline and attaches it to the current
        // resource before its fields are read.
        JsonArrayReader disciplines = new JsonArrayReader();
        putArray("disciplines", disciplines);
        // A separate reader, so "gameId" inside a discipline sets the discipline's gamesId and not
        // the resource's, though both readers use that key.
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
    }

    /**
     * A new instance per object rather than clearing the old one, so Resources already handed out
     * keep their values.
     */
    private void createResource(JsonObjectReader reader) {
        resource = new Resource();
    }

    /**
     * Relies on createResource having run for the enclosing object; the disciplines keep the order
     * of the array.
     */
    private void createDiscipline(JsonObjectReader reader) {
        discipline = new Discipline();
        resource.getDisciplines().add(discipline);
    }

    /**
     * Unparseable text yields the epoch, Date(0).
     */
    private Date parseDate(String text) {
        try {
            // parse(String) needs only a matching prefix, so text with extra characters after the
            // minutes, such as seconds, still parses.
            return dateFormat.parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * The most recently started resource, or null before the first object starts.
     */
    public Resource getResource() {
        return resource;
    }
}
