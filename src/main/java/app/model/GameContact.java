/*
 * Contact entry for one games id, holding phone, SMS, WhatsApp and email details, written to
 * "game_contacts". Identity is by id only, and toString gives just the name.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class GameContact implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("game_contacts");
    
    public long id;
    public long gamesId;
    public String name;
    public String type;
    public String phoneNumber;
    public String smsNumber;
    public String whatsappNumber;
    public String email;
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("game_contact_id", id);
        cv.put("game_contact_games_id", gamesId);
        cv.put("game_contact_name", name);
        cv.put("game_contact_phone_number", phoneNumber);
        cv.put("game_contact_sms_number", smsNumber);
        cv.put("game_contact_whatsapp_number", whatsappNumber);
        cv.put("game_contact_email", email);
        cv.put("game_contact_type", type);
        return cv;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        GameContact gameContact = (GameContact)o;
        // Only id is compared, so two contacts with different names or numbers but the same id are
        // equal.
        return this.id == gameContact.id;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public int hashCode() {
        // XORs the id's upper and lower 32 bits; id 4294967297 (2^32 + 1) gives 2^32, which casts
        // to 0.
        return (int)(this.id ^ (this.id >>> 32));
    }
    
    @Override
    public String toString() {
        // Returns name as it is, so a null name yields null rather than the text "null".
        return name;
    }
}
