/*
 * Reads the contacts of one game from the game contact table, sorted by contact type and then
 * name, and maps each row to a GameContact by column position.
 */
package app.network;

import android.database.Cursor;

import app.model.GameContact;
import app.data.LocalQuery;
import data.QueryParams;

public class GameContactQuery extends LocalQuery<GameContact> {

    /**
     * The games id is required, and the selection limits rows to that game.
     */
    public GameContactQuery(long gamesId) {
        super(GameContact.contentUri);

        setProjection(new String[]{
                // GameContact
                "game_contact_id",
                "game_contact_games_id",
                "game_contact_name",
                "game_contact_phone_number",
                "game_contact_sms_number",
                "game_contact_whatsapp_number",
                "game_contact_email",
                "game_contact_type",
        });

        // Sorting by type first groups the contacts by type, with names ascending inside each
        // group.
        orderBy("game_contact_type", true);
        orderBy("game_contact_name", true);

        setSelection(QueryParams.equalTo("game_contact_games_id", Long.toString(gamesId)));
    }

    @Override
    public GameContact readItem(Cursor cursor) {
        // Keep track of the cursor index for reading properties.
        int i = 0;

        GameContact gameContact = new GameContact();
        // Each i++ moves to the next projected column, so these reads must stay in exactly the
        // same order as the projection array.
        gameContact.id = cursor.getLong(i++);
        gameContact.gamesId = cursor.getLong(i++);
        gameContact.name = cursor.getString(i++);
        gameContact.phoneNumber = cursor.getString(i++);
        gameContact.smsNumber = cursor.getString(i++);
        gameContact.whatsappNumber = cursor.getString(i++);
        gameContact.email = cursor.getString(i++);
        gameContact.type = cursor.getString(i++);
        return gameContact;
    }
}
