/*
 * Reads the custom fieldsets of one game and one context code from the fieldsets index query, each
 * with its fields. The constructor stores the context code and selects by game id and code name.
 * readList merges the rows into one fieldset per id, and readItem fills the fieldset columns and
 * copies in the stored code.
 */
package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.CustomField;
import app.model.CustomFieldset;
import app.data.LocalQuery;
import data.QueryParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the custom fieldsets of one game and context, each with its fields, from a join of
 * fieldsets with their fields; both are sorted by seq.
 */
public class CustomFieldsetQuery extends LocalQuery<CustomFieldset> {

    /**
     * The raw query URI carries the fieldsets index SQL that produces the joined columns.
     */
    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.customFieldsetsIndexSql);

    /**
     * The context code column is not projected, so readItem takes the code from here.
     */
    private final CustomFieldset.ContextCode contextCode;

    public CustomFieldsetQuery(long gamesId, CustomFieldset.ContextCode contextCode) {
        super(uri);
        this.contextCode = contextCode;

        // Fieldset columns sit at 0 to 3 and field columns at 4 to 9; readList and readItem read
        // by these positions.
        setProjection(new String[]{
                // CustomFieldset
                "custom_fieldset_id", // 0
                "custom_fieldset_games_id",
                "custom_fieldset_name",
                "custom_fieldset_seq",
                // CustomFieldset.CustomField
                "custom_field_id", // 4
                "custom_field_custom_fieldset_id",
                "custom_field_games_id",
                "custom_field_name",
                "custom_field_prompt",
                "custom_field_seq",
        });
        orderBy("custom_fieldset_seq", true);
        orderBy("custom_field_seq", true);
        // The code is matched by its enum name, so the stored text must equal name(), e.g. a
        // constant FOO matches "FOO".
        setSelection(QueryParams.and(
                QueryParams.ofLong("custom_fieldset_games_id", gamesId),
                QueryParams.equalTo("custom_fieldset_context_code", contextCode.name())));
    }

    /**
     * Folds the joined rows into one CustomFieldset per id and closes the cursor. A fieldset
     * without fields has a single row with a null field id.
     */
    @Override
    public List<CustomFieldset> readList(Cursor cursor) {
        List<CustomFieldset> fieldsets = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomFieldset fieldset = null;
                // Rows of the same fieldset repeat its columns; only the first row creates the
                // object.
                long fieldsetId = cursor.getLong(0);
                for (CustomFieldset f : fieldsets) {
                    if (f.id == fieldsetId) {
                        fieldset = f;
                        break;
                    }
                }
                if (fieldset == null) {
                    fieldset = readItem(cursor);
                    fieldsets.add(fieldset);
                }

                // The field id at index 4 decides whether the row carries a field.
                if (!cursor.isNull(4)) {
                    CustomField field = new CustomField();
                    field.id = cursor.getLong(4);
                    field.customFieldsetId = cursor.getLong(5);
                    field.gamesId = cursor.getLong(6);
                    field.name = cursor.getString(7);
                    field.prompt = cursor.getString(8);
                    field.seq = cursor.getInt(9);
                    // Fields are appended in row order, with no duplicate check.
                    fieldset.getCustomFields().add(field);
                }
            }
            // Closed here, so callers must not reuse the cursor.
            cursor.close();
        }
        return fieldsets;
    }

    @Override
    public CustomFieldset readItem(Cursor cursor) {
        CustomFieldset fieldset = new CustomFieldset();
        fieldset.id = cursor.getLong(0);
        fieldset.gamesId = cursor.getLong(1);
        fieldset.name = cursor.getString(2);
        // Index 3 is the fieldset's seq, read as an int.
        fieldset.seq = cursor.getInt(3);
        // The selection matched this context code.
        fieldset.contextCode = contextCode;
        return fieldset;
    }
}
