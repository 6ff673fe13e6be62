/*
 * Holds a survey's schedule, response limits, token and ordering for one games, and flattens them
 * into ContentValues for the surveys Uri. buildPath joins a base URL, the survey token and a user
 * token into the survey's path.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.content.ContentItem;

public class Survey implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("surveys");
    public long gamesId;
    public long surveyId;
    public String title;
    public String detail;
    /**
     * All four dates default to the epoch and are written as millisecond values, so they must not
     * be set to null.
     */
    public Date created = new Date(0);
    public Date modified = new Date(0);
    public String category;
    public int displayOrder;
    public Date dateStart = new Date(0);
    public Date dateEnd = new Date(0);
    /**
     * Read by buildPath and also stored under survey_token.
     */
    public String token;
    /**
     * Both limits are stored as given; nothing here checks that minResponses is at most
     * maxResponses.
     */
    public int minResponses;
    public int maxResponses;
    public long appId;

    /**
     * Not written by toContentValues; getDisciplines returns this same list for the caller to fill
     * or read.
     */
    private List<Discipline> disciplines = new ArrayList<>();

    public Survey() {
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("survey_id", surveyId);
        values.put("survey_app_id", appId);
        values.put("survey_games_id", gamesId);
        values.put("survey_category", category);
        values.put("survey_created", created.getTime());
        values.put("survey_date_end", dateEnd.getTime());
        values.put("survey_date_start", dateStart.getTime());
        values.put("survey_detail", detail);
        values.put("survey_display_order", displayOrder);
        values.put("survey_max_responses", maxResponses);
        values.put("survey_min_responses", minResponses);
        values.put("survey_modified", modified.getTime());
        values.put("survey_token", token);
        values.put("survey_title", title);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    public List<Discipline> getDisciplines() {
        return disciplines;
    }

    /**
     * No separator is added after baseUrl, so it must end with one. For example, "surveys/", token
     * "abc" and user token "u1" give "surveys/abc/u1". A null token appears as "null".
     */
    public String buildPath(String baseUrl, String userToken) {
        return baseUrl + this.token + "/" + userToken;
    }
}
