/*
 * Parses the survey responses endpoint's reply. If the surveyResponses array was read, every local
 * response row for the session's current games id is replaced with the parsed responses in one
 * batch.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import data.ContentStore;
import data.QueryParams;
import app.model.SurveyResponse;
import net.jalvovia.HttpRequest;

public class SurveyResponsesUploadRequest extends ApiRequest {
  private ContentStore client;
  private SessionStore session;

  public SurveyResponsesUploadRequest(ContentStore client, SessionStore session) {
    super("https://api.rosterhub.example/api/surveyResponses");
    this.client = client;
    this.session = session;
  }

  @Override
  public HttpRequest getRequest() {
    return this;
  }

  @Override
  public boolean isSuccess() {
    // Always true. The parser's flag inside parseJson decides whether local rows change.
    return true;
  }

  @Override
  public String getError() {
    return null;
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {
    SurveyResponsesParser parser = new SurveyResponsesParser();
    parser.read(reader);

    if (parser.isSuccess())
      postResponses(parser);
  }

  private void postResponses(SurveyResponsesParser parser) {
    ContentStore.Batch builder = client.createRequest();
    // The delete filter uses the session's games id, while the inserted rows keep the gamesId read
    // from their own JSON.
    String gamesId = Long.toString(session.getGamesId());
    builder.delete(SurveyResponse.contentUri, QueryParams.of("survey_response_games_id", gamesId));
    builder.addAll(parser.getItems());
    builder.send();
  }
}
