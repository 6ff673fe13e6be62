/*
 * Runs one SurveyParser over each element of the "surveys" array, collects each finished survey
 * into a list and marks the result successful when the array closes.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

/**
 * Reads the "surveys" array. Success is set only when that array ends, so a body without it reports
 * failure.
 */
public class SurveyListParser extends ListResultParser {
  /**
   * A raw List; getItems returns this live list, and each parse appends to it.
   */
  private final List surveys = new ArrayList();
  private final SurveyParser surveyParser = new SurveyParser();

  public SurveyListParser() {
    bindFields();
  }

  private void bindFields() {
    // A survey is collected when its object ends, after its disciplines have been read.
    surveyParser.setEndListener(this::addSurvey);

    JsonArrayReader array = new JsonArrayReader();
    array.setObjectHandler(surveyParser);
    array.setEndListener(this::onFinished);
    putArray("surveys", array);
  }

  private void addSurvey(JsonObjectReader reader) {
    // Read at each element's end, before the next element starts.
    surveys.add(surveyParser.getSurvey());
  }

  private void onFinished(int i, JsonArrayReader reader) {
    setSuccess(true);
  }

  @Override
  public List getItems() {
    return surveys;
  }
}
