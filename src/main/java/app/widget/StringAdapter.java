/*
 * Starts empty, using the platform's simple spinner row for the closed view and its drop-down row
 * for the open list; callers add the strings.
 */
package app.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A spinner adapter of plain strings, shown in the platform's spinner rows.
 */
public class StringAdapter extends ArrayAdapter<String> {

    public StringAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
