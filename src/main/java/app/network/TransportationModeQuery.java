/*
 * Reads transportation modes in ascending display order and maps each row to a TransportationMode
 * from its id, name and display order columns.
 */
package app.network;

import android.database.Cursor;

import app.model.TransportationMode;
import app.data.LocalQuery;

public class TransportationModeQuery extends LocalQuery<TransportationMode> {

    public TransportationModeQuery() {
        super(TransportationMode.contentUri);

        setProjection(new String[]{
                // TransportationMode
                "transportation_mode_id",
                "transportation_mode_name",
                "transportation_mode_display_order",
        });

        orderBy("transportation_mode_display_order", true);
    }

    @Override
    public TransportationMode readItem(Cursor cursor) {
        // Keep track of the cursor index for reading properties.
        int i = 0;

        TransportationMode t = new TransportationMode();
        // Indices 0 to 2 follow the projection order, so a change to either one must be matched in
        // the other.
        t.id = cursor.getLong(i++);
        t.name = cursor.getString(i++);
        t.displayOrder = cursor.getInt(i++);

        return t;
    }
}
