/*
 * Links one survey to one discipline within one games as three ids, written under
 * survey_discipline_* columns for the survey_disciplines Uri.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import app.content.ContentItem;

public class SurveyDiscipline implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("survey_disciplines");
    public long surveyId;
    public long disciplineId;
    public long gamesId;

    /**
     * The ids are kept as given, with no checks; the order is survey, discipline, then games,
     * matching the columns.
     */
    public SurveyDiscipline(long surveyId, long disciplineId, long gamesId) {
        this.surveyId = surveyId;
        this.disciplineId = disciplineId;
        this.gamesId = gamesId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("survey_discipline_survey_id", surveyId);
        values.put("survey_discipline_discipline_id", disciplineId);
        values.put("survey_discipline_games_id", gamesId);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}
