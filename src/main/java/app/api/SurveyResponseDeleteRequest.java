/*
 * Sends a DELETE for one survey response and removes that response's local row.
 */
package app.api;

import android.util.JsonReader;

import data.ContentStore;
import data.QueryParams;
import app.model.SurveyResponse;
import net.jalvovia.HttpRequest;

public class SurveyResponseDeleteRequest extends ApiRequest {
  private long surveyResponseId;
  private ContentStore client;

  public SurveyResponseDeleteRequest(long surveyResponseId, ContentStore client) {
    super("https://api.rosterhub.example/api/surveyResponses/" + surveyResponseId);
    setMethod(HttpRequest.HttpMethod.DELETE);
    this.surveyResponseId = surveyResponseId;
    this.client = client;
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

  /**
   * Whether the local row is deleted does not depend on the body's contents: the reader is never
   * read here, and isSuccess always returns true.
   */
  @Override
  public void parseJson(JsonReader reader) {
    client.createRequest()
      .delete(SurveyResponse.contentUri, QueryParams.of("survey_response_id", Long.toString(surveyResponseId)))
      .send();
  }
}
