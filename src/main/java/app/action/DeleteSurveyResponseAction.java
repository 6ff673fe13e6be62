/*
 * Round-trips a survey response id through an Action whose one extra holds the id as decimal text.
 */
package app.action;

import app.events.Action;

public class DeleteSurveyResponseAction {

    private long responseId;

    public DeleteSurveyResponseAction(long responseId) {
        this.responseId = responseId;
    }

    public DeleteSurveyResponseAction(Action action) {

        String[] extras = action.getExtras();
        // Only index 0 is read; non-numeric text there raises NumberFormatException.
        this.responseId = Long.valueOf(extras[0]);
    }

    public long getResponseId() {
        return responseId;
    }

    public Action toAction(){

        String[] extras = new String[1];
        extras[0] = Long.toString(responseId);

        return new Action(
                "com.soltevex.teamleader.ACTION_DELETE_SURVEY_RESPONSE",
                extras);
    }
}
