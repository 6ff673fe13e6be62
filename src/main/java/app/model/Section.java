package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of entries. Each entry can carry an arbitrary payload beside its label and value.
 */
public class Section {

    public String title;
    public String detail;
    public String url;
    public List<Entry> items = new ArrayList<>();

    public static class Entry {
        public long id;
        public String label;
        public String value;
        public Object payload;
    }
}
