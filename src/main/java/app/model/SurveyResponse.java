/*
 * Holds one user's response to a survey: its status text and colour, summary, timestamps and
 * whether it may still be changed, tied to the survey by surveyId and surveyToken. toContentValues
 * flattens it for the survey_responses Uri, and buildPath extends a survey path with the response
 * token.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.Date;

import app.content.ContentItem;

public class SurveyResponse implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("survey_responses");
    public long id;
    public long gamesId;
    public String responseToken;
    public String status;
    public String statusDetail;
    public String statusComments;
    public String statusColor;
    public String summary;
    /**
     * All four dates default to the epoch, which toContentValues writes as 0; they must stay
     * non-null.
     */
    public Date created = new Date(0);
    public Date modified = new Date(0);
    public Date exported = new Date(0);
    public Date submitted = new Date(0);
    /**
     * Defaults to true, so a new response counts as modifiable; it is stored as 1 or 0.
     */
    public boolean canModify = true;

    public String surveyToken;
    public long surveyId;

    public SurveyResponse() {
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("survey_response_id", id);
        // The survey link uses the survey_id and survey_token keys, the same names Survey writes,
        // while the response's own id goes under survey_response_id.
        values.put("survey_id", surveyId);
        values.put("survey_response_games_id", gamesId);
        values.put("survey_response_can_modify", canModify ? 1 : 0);
        values.put("survey_response_created", created.getTime());
        values.put("survey_response_exported", exported.getTime());
        values.put("survey_response_modified", modified.getTime());
        values.put("survey_response_submitted", submitted.getTime());
        values.put("survey_response_status", status);
        values.put("survey_response_status_color", statusColor);
        values.put("survey_response_status_comments", statusComments);
        values.put("survey_response_status_detail", statusDetail);
        values.put("survey_response_summary", summary);
        values.put("survey_token", surveyToken);
        values.put("survey_response_token", responseToken);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    public String buildPath(String baseUrl, String userToken) {
        // Extends the survey's path with the response token. For example, "surveys/", "abc", "u1"
        // and "r1" give "surveys/abc/u1/r1". baseUrl must end with a separator, and a null token
        // appears as "null".
        return baseUrl + this.surveyToken + "/" + userToken + "/" + this.responseToken;
    }
}
