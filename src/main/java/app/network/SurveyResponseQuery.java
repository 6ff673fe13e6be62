/*
 * Reads survey responses from the survey response table, newest submitted first, and maps each row
 * to a SurveyResponse by column position. Timestamp columns become Date objects, and the
 * can-modify flag becomes a boolean.
 */
package app.network;

import android.database.Cursor;

import java.util.Date;

import app.model.SurveyResponse;
import app.data.LocalQuery;

public class SurveyResponseQuery extends LocalQuery<SurveyResponse> {

    public SurveyResponseQuery() {
        super(SurveyResponse.contentUri);

        // Fifteen columns, which readItem reads at 0 to 14 in this order; a change here needs the
        // same change there.
        setProjection(new String[]{
                // SurveyResponse
                "survey_response_id",
                "survey_id",
                "survey_response_games_id",
                "survey_response_can_modify",
                "survey_response_created",
                "survey_response_exported",
                "survey_response_modified",
                "survey_response_submitted",
                "survey_response_status",
                "survey_response_status_color",
                "survey_response_status_comments",
                "survey_response_status_detail",
                "survey_response_summary",
                "survey_token",
                "survey_response_token",
        });

        orderBy("survey_response_submitted", false); // newest ones first
    }

    @Override
    public SurveyResponse readItem(Cursor cursor) {
        // Keep track of the cursor index for reading properties.
        int i = 0;

        SurveyResponse surveyResponse = new SurveyResponse();
        // Advancing i after each read keeps the index aligned with the projection.
        surveyResponse.id = cursor.getLong(i++);
        surveyResponse.surveyId = cursor.getLong(i++);
        surveyResponse.gamesId = cursor.getLong(i++);
        // Only a stored 1 allows modification; any other value gives false.
        surveyResponse.canModify = 1 == cursor.getInt(i++);
        // Date(long) reads all four timestamps as milliseconds since the epoch.
        surveyResponse.created = new Date(cursor.getLong(i++));
        surveyResponse.exported = new Date(cursor.getLong(i++));
        surveyResponse.modified = new Date(cursor.getLong(i++));
        surveyResponse.submitted = new Date(cursor.getLong(i++));
        surveyResponse.status = cursor.getString(i++);
        surveyResponse.statusColor = cursor.getString(i++);
        surveyResponse.statusComments = cursor.getString(i++);
        surveyResponse.statusDetail = cursor.getString(i++);
        surveyResponse.summary = cursor.getString(i++);
        // The survey's token and the response's own token are separate columns, at 13 and 14.
        surveyResponse.surveyToken = cursor.getString(i++);
        surveyResponse.responseToken = cursor.getString(i++);
        return surveyResponse;
    }
}
