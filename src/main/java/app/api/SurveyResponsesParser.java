/*
 * Collects each object of the surveyResponses array into a list, reusing one SurveyResponseParser,
 * and marks success when that array closes.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class SurveyResponsesParser extends ListResultParser {
  private List responses = new ArrayList();
  private SurveyResponseParser parser = new SurveyResponseParser();

  public SurveyResponsesParser() {
    bindFields();
  }

  private void bindFields() {
    // Copies the finished response out before the next element's start listener replaces it.
    parser.setEndListener(this::addResponse);

    JsonArrayReader array = new JsonArrayReader();
    array.setObjectHandler(parser);
    array.setEndListener(this::onFinished);
    putArray("surveyResponses", array);
  }

  private void addResponse(JsonObjectReader reader) {
    responses.add(parser.getResponse());
  }

  /**
   * If there is no surveyResponses key, this never runs and isSuccess stays false.
   */
  private void onFinished(int i, JsonArrayReader reader) {
    setSuccess(true);
  }

  @Override
  public List getItems() {
    return responses;
  }
}
