/*
 * Top-level games record with name, place, dates, time zone, contact and guest-pass details.
 * toContentValues maps each field to a column of "games", with dates as epoch milliseconds and
 * isCurrent as 1 or 0. Unlike the child records, many columns here have no table prefix, e.g.
 * "time_zone_name" and "guest_pass_intro".
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.Date;

public class Game implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("games");
    
    public long id;
    public String name;
    public String location;
    public double latitude;
    public double longitude;
    /**
     * Defaults to epoch 0 so the getTime() calls in toContentValues work before real dates are
     * set.
     */
    public Date startDate = new Date(0);
    public Date endDate = new Date(0);
    public String timeZoneName;
    public String timeZoneIdentifier;
    /**
     * An int of milliseconds reaches about plus or minus 24.8 days, which covers any UTC offset;
     * +5:30 is 19,800,000.
     */
    public int timeZoneUtcOffsetMillis;
    public String logoUrl;
    public String emergencyUsPhone;
    public String emergencyLocalPhone;
    public String feedbackEmail;
    public boolean isCurrent;
    public String guestRegistrationUrl;
    public String guestPassGrantedInstructions;
    public String guestPassIntro;
    /**
     * Kept as a raw string and written unchanged; nothing here parses it.
     */
    public String propertiesJson;

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("games_id", id);
        cv.put("games_name", name);
        cv.put("games_logo_url", logoUrl);
        cv.put("guest_registration_url", guestRegistrationUrl);
        cv.put("guest_pass_granted_instructions", guestPassGrantedInstructions);
        cv.put("guest_pass_intro", guestPassIntro);
        cv.put("games_start_date", startDate.getTime());
        cv.put("games_end_date", endDate.getTime());
        cv.put("time_zone_name", timeZoneName);
        cv.put("time_zone_identifier", timeZoneIdentifier);
        cv.put("time_zone_utc_offset_millis", timeZoneUtcOffsetMillis);
        cv.put("emergency_us_phone", emergencyUsPhone);
        cv.put("emergency_local_phone", emergencyLocalPhone);
        cv.put("feedback_email", feedbackEmail);
        // Coordinates are put as doubles, with no rounding.
        cv.put("games_latitude", latitude);
        cv.put("games_longitude", longitude);
        cv.put("games_location", location);
        cv.put("games_is_current", isCurrent ? 1 : 0);
        cv.put("games_properties_json", propertiesJson);
        return cv;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}
