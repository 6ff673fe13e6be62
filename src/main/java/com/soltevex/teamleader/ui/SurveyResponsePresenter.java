/*
 * Loads one survey by id, then its responses, and reports them to a ResponseView. start begins the
 * survey load and hides the add button. Only after the survey arrives are the receivers
 * registered, a response sync requested and the stored responses loaded, so the methods that open
 * pages depend on the survey being loaded. The receiver reloads responses on sync broadcasts and
 * turns delete broadcasts into success, network error or delete error feedback. Deleting takes two
 * steps: requestDelete asks the view to confirm, then deleteResponse sends the action and shows
 * progress.
 */
package com.soltevex.teamleader.ui;

import app.action.ActionStatus;
import app.action.DeleteSurveyResponseAction;
import app.core.SessionController;
import app.data.LocalQuery;
import data.DataListener;
import data.QueryParams;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.model.AppConfig;
import app.model.Survey;
import app.model.SurveyResponse;
import app.network.AppConfigQuery;
import app.network.SurveyQuery;
import app.network.SurveyResponseQuery;

import java.util.List;

public class SurveyResponsePresenter implements BroadcastHub.BroadcastListener {

    interface ResponseView {

        void showResponses(List responses);

        void showNetworkError();

        void confirmDelete(SurveyResponse response);

        void showDeleteError();

        void showProgress();

        void hideProgress();

        void showDeleteSuccess();

        void setTitle(String title);

        void showAddButton(boolean visible);
    }

    private long surveyId;
    private Survey survey;
    private ResponseView view;
    private SessionController bus;

    SurveyResponsePresenter(long surveyId, ResponseView view, SessionController bus) {
        this.surveyId = surveyId;
        this.view = view;
        this.bus = bus;
    }

    /**
     * Returns the first value stored for the base URL config entry, or null when none exists.
     */
    private String getBaseUrl() {
        String baseUrl = null;
        List<AppConfig> results =
            new AppConfigQuery("survey.response.baseurl").query(bus.getDatabase());
        if (!results.isEmpty()) {
            baseUrl = results.get(0).value;
        }
        return baseUrl;
    }

    private void showResponses(List responses) {
        view.showResponses(responses);
        // The add button shows when maxResponses is 0 or the count is below it. With a maximum of
        // 2, one response shows the button and two hide it.
        view.showAddButton(survey.maxResponses == 0 || responses.size() < survey.maxResponses);
    }

    private void onSurveyLoaded(List surveys) {
        // With no matching survey, survey stays null and no receivers are registered or responses
        // loaded.
        if (surveys.isEmpty()) {
            return;
        }
        survey = (Survey) surveys.get(0);
        view.setTitle(survey.title);

        // get survey responses updates
        bus.addReceiver("com.soltevex.teamleader.ACTION_SYNC_SURVEY_RESPONSES", this);
        bus.addReceiver("com.soltevex.teamleader.ACTION_DELETE_SURVEY_RESPONSE", this);

        requestSync();
        loadResponses();
    }

    private void loadResponses() {
        LocalQuery query = new SurveyResponseQuery();
        query.setParams(QueryParams.of("survey_id", Long.toString(surveyId)));
        // Results go to an anonymous listener and straight into showResponses, with no handler
        // post in between.
        query.queryAsync(bus.getDatabase(), new DataListener() {
            @Override
            public void onDataLoaded(List data) {
                showResponses(data);
            }
        });
    }

    private void loadSurvey() {
        new SurveyQuery(surveyId).queryAsync(bus.getDatabase(), new DataListener() {
            @Override
            public void onDataLoaded(List data) {
                onSurveyLoaded(data);
            }
        });
    }

    private void handleDeleteResult(ActionStatus status) {
        view.hideProgress();
        // A successful action reloads the list. Otherwise, a failed network step shows the network
        // error, and a network success with a failed action shows the delete error.
        if (status.isActionSuccess()) {
            view.showDeleteSuccess();
            loadResponses();
        } else if (!status.isNetworkSuccess()) {
            view.showNetworkError();
        } else {
            view.showDeleteError();
        }
    }

    private void requestSync() {
        bus.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_SURVEY_RESPONSES"));
    }

    private ActionListener receiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            if ("com.soltevex.teamleader.ACTION_DELETE_SURVEY_RESPONSE"
                .equals(action.getName())) {
                // update the view after deleting a survey response
                handleDeleteResult(new ActionStatus(action));
            } else {
                // Any other registered action, which here can only be the response sync, reloads
                // the list.
                loadResponses();
            }
        }
    };

    @Override
    public ActionListener getReceiver() {
        return receiver;
    }

    void openNewResponse() {
        // Uses the loaded survey to build the URL of a new response form; the same URL serves as
        // both the page and the share URL.
        String url = survey.buildPath(getBaseUrl(), bus.getAppUser().token);
        bus.showScreen(new ScreenDestination.PageViewerDestination(survey.title, new String[] { url },
            url), true);
    }

    void deleteResponse(SurveyResponse response) {
        // Only the response id goes into the action sent to the games service.
        DeleteSurveyResponseAction action = new DeleteSurveyResponseAction(response.id);
        bus.sendToGamesService(action.toAction());
        // The progress dialog stays until the delete broadcast reaches handleDeleteResult or the
        // view is destroyed.
        view.showProgress();
    }

    void requestDelete(SurveyResponse response) {
        view.confirmDelete(response);
    }

    public void stop() {
        bus.unregisterReceiver(this);
    }

    public void start() {
        loadSurvey();
        // Stays hidden until showResponses decides from the loaded count.
        view.showAddButton(false);
    }

    void openResponse(SurveyResponse response) {
        // Taps on responses that cannot be modified do nothing. Otherwise the response builds its
        // own URL, which opens under the survey title.
        if (response.canModify) {
            String url = response.buildPath(getBaseUrl(), bus.getAppUser().token);
            bus.showScreen(
                new ScreenDestination.PageViewerDestination(survey.title, new String[] { url }, url),
                true);
        }
    }
}
