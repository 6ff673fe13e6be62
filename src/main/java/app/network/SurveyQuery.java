/*
 * Loads surveys with their disciplines from a raw SQL index query that returns one row for each
 * survey and discipline pair. readList merges the rows by survey_id into one Survey each, in
 * first-seen order, and appends each row's discipline when its id is positive. The long
 * constructor narrows the query to one survey. Fields are read by position, following the numbered
 * projection.
 */
package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.Discipline;
import app.model.Survey;
import app.data.LocalQuery;
import data.QueryParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyQuery extends LocalQuery<Survey> {

    /**
     * Shared by all instances; the columns come from the surveys index SQL.
     */
    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.surveysIndexSql);

    public SurveyQuery() {
        super(uri);

        // Positions matter: survey fields sit at 0 to 13, and discipline id and name at 14 and 15.
        setProjection(new String[]{
                // Survey
                "survey_id", // 0
                "survey_app_id",
                "survey_games_id",
                "survey_category",
                "survey_created",
                "survey_date_end",
                "survey_date_start",
                "survey_detail", // 7
                "survey_display_order",
                "survey_max_responses",
                "survey_min_responses",
                "survey_modified", // 11
                "survey_token",
                "survey_title",
                // Survey.Discipline
                "discipline_id", // 14
                "discipline_name", // 15
        });

        // Display order first, then title; with first-seen merging, this sort sets the order of
        // the returned list.
        orderBy("survey_display_order", true);
        orderBy("survey_title", true);
    }

    @Override
    public List<Survey> readList(Cursor cursor) {

        List<Survey> surveys = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Survey survey = null;
                    long surveyId = cursor.getLong(0);

                    // Does an item with this id exist in the list?
                    for (Survey e : surveys) {
                        // Linear scan of the surveys built so far, so non-adjacent rows for the
                        // same survey still merge.
                        if (e.surveyId == surveyId) {
                            survey = e;
                            break;
                        }
                    }

                    // Didn't find it? Create a new item
                    if (survey == null) {
                        survey = new Survey();
                        survey.surveyId = surveyId;
                        survey.appId = cursor.getLong(1);
                        survey.gamesId = cursor.getLong(2);
                        survey.category = cursor.getString(3);
                        // Date(long) reads created, end, start and modified as milliseconds since
                        // the epoch.
                        survey.created = new Date(cursor.getLong(4));
                        survey.dateEnd = new Date(cursor.getLong(5));
                        survey.dateStart = new Date(cursor.getLong(6));
                        survey.detail = cursor.getString(7);
                        survey.displayOrder = cursor.getInt(8);
                        survey.maxResponses = cursor.getInt(9);
                        survey.minResponses = cursor.getInt(10);
                        survey.modified = new Date(cursor.getLong(11));
                        survey.token = cursor.getString(12);
                        survey.title = cursor.getString(13);

                        surveys.add(survey);
                    }

                    Discipline discipline = new Discipline();
                    discipline.id = cursor.getLong(14);
                    discipline.name = cursor.getString(15);

                    // Ids of 0 or below are skipped, so a survey with no discipline row gets no
                    // disciplines.
                    if (discipline.id > 0) {
                        // Added without checking for duplicates, so each row with a positive
                        // discipline id adds one entry.
                        survey.getDisciplines().add(discipline);
                    }
                } while (cursor.moveToNext());
            }

            // Closed here, including when no rows came back.
            cursor.close();
        }

        return surveys;
    }

    /**
     * Builds the default query, then keeps only rows whose survey_id equals the given id, so
     * readList returns at most one Survey.
     */
    public SurveyQuery(long surveyId) {
        this();
        setSelection(QueryParams.equalTo("survey_id", Long.toString(surveyId)));
    }

    @Override
    public Survey readItem(Cursor cursor) {
        // Returns an empty Survey without reading the cursor; this query maps its rows in
        // readList.
        return new Survey();
    }
}
