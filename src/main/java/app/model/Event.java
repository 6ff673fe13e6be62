/*
 * Calendar event record. toContentValues writes its dates as epoch milliseconds to "events". The
 * time-zone helpers use the event's own zone when timeZoneIdentifier is set and the session's
 * otherwise, and getTimeFormat and formatTimeZoneName both go through getZone, so one identifier
 * drives both times and labels. The discipline and custom field value lists stay in memory.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import app.content.ContentItem;
import app.core.SessionController;
import app.nav.DateFormats;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Event implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("events");
    
    public long id;
    public long gamesId;
    public long locationId;
    public long appUserId;
    /**
     * The dates start at epoch 0 rather than null, so getTime() in toContentValues and
     * format(startTime) work unless a caller assigns null.
     */
    public Date startTime = new Date(0);
    public Date endTime = new Date(0);
    public Date created = new Date(0);
    public Date updated = new Date(0);
    public String title;
    /**
     * category and locationName aren't written by toContentValues.
     */
    public String category;
    public String locationName;
    public String virtualMeetingUrl;
    public String notes;
    public String timeZoneIdentifier;
    public String timeZoneName;
    private List<Discipline> eventDisciplines = new ArrayList<>();
    private List customFieldValues = new ArrayList();

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("event_id", id);
        cv.put("event_games_id", gamesId);
        cv.put("event_start_time", startTime.getTime());
        cv.put("event_end_time", endTime.getTime());
        cv.put("event_created", created.getTime());
        cv.put("event_updated", updated.getTime());
        cv.put("event_title", title);
        cv.put("event_location_id", locationId);
        cv.put("event_app_user_id", appUserId);
        cv.put("event_virtual_meeting_url", virtualMeetingUrl);
        cv.put("event_notes", notes);
        cv.put("event_time_zone_identifier", timeZoneIdentifier);
        cv.put("event_time_zone_name", timeZoneName);
        return cv;
    }

    public List getCustomFieldValues() {
        return customFieldValues;
    }

    public List<Discipline> getEventDisciplines() {
        return eventDisciplines;
    }

    public DateFormat getTimeFormat(SessionController session) {
        if (!TextUtils.isEmpty(timeZoneIdentifier)) {
            // The event's own zone formats with "h:mm a", so 14:05 shows "2:05 PM". Without an
            // identifier the session's format is returned unchanged.
            return DateFormats.createDateFormatWithZone("h:mm a", getZone(session));
        } else {
            return session.getTimeFormat();
        }
    }

    public TimeZone getZone(SessionController session) {
        if (!TextUtils.isEmpty(timeZoneIdentifier)) {
            // TimeZone.getTimeZone returns GMT for an identifier it doesn't recognise, so an
            // unknown identifier gives GMT rather than the session zone.
            return TimeZone.getTimeZone(timeZoneIdentifier);
        }
        return session.getTimeZone();
    }

    public String formatTimeZoneName(SessionController session) {
        // A stored name wins. Otherwise the long zone name ("zzzz") is formatted at startTime, so
        // whether daylight saving applies at the start picks between names such as "Pacific
        // Standard Time" and "Pacific Daylight Time".
        if (!TextUtils.isEmpty(timeZoneName)) {
            return timeZoneName;
        }
        DateFormat format;
        if (!TextUtils.isEmpty(timeZoneIdentifier)) {
            // Both branches end with the same zone as getZone(session), since that method already
            // falls back to the session zone.
            format = DateFormats.createDateFormatWithZone("zzzz", getZone(session));
        } else {
            format = DateFormats.createDateFormatWithZone("zzzz", session.getTimeZone());
        }
        return format.format(startTime);
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}
