/*
 * Parses the surveys endpoint's reply and, if the list parser reports success, replaces the local
 * survey and survey-discipline rows for the session's games id. Each survey is added, with one
 * link row per survey-discipline pair keyed by surveyId. The distinct disciplines are added after
 * the loop.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import data.ContentStore;
import data.QueryParams;
import app.model.Discipline;
import app.model.Survey;
import app.model.SurveyDiscipline;
import net.jalvovia.HttpRequest;

public class SurveyUploadRequest extends ApiRequest {
  private ContentStore client;
  private SessionStore session;

  public SurveyUploadRequest(ContentStore client, SessionStore session) {
    super("https://api.rosterhub.example/api/surveys");
    this.client = client;
    this.session = session;
  }

  @Override
  public HttpRequest getRequest() {
    return this;
  }

  @Override
  public boolean isSuccess() {
    return true;
  }

  @Override
  public String getError() {
    return null;
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {
    SurveyListParser parser = new SurveyListParser();
    parser.read(reader);

    if (parser.isSuccess())
      postSurvey(parser);
  }

  private void postSurvey(SurveyListParser parser) {
    ContentStore.Batch builder = client.createRequest();
    String gamesId = Long.toString(session.getGamesId());
    // Both deletes are queued before any insert, and both filter on the session's games id.
    builder.delete(Survey.contentUri, QueryParams.of("survey_games_id", gamesId));
    builder.delete(SurveyDiscipline.contentUri, QueryParams.of("survey_discipline_games_id", gamesId));

    // Duplicates are removed with contains, which depends on Discipline.equals. A discipline
    // shared by several surveys is added once but linked to each of them.
    List<Discipline> disciplines = new ArrayList<>();
    for (Survey survey : (List<Survey>) parser.getItems()) {
      builder.add(survey);
      for (Discipline discipline : survey.getDisciplines()) {
        if (!disciplines.contains(discipline))
          disciplines.add(discipline);
        builder.add(new SurveyDiscipline(survey.surveyId, discipline.id, survey.gamesId));
      }
    }
    builder.addAll(disciplines);
    builder.send();
  }
}
