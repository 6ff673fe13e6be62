/*
 * Drives the survey list. start registers for two sync action names, asks the games service to
 * sync surveys and immediately loads the current game's surveys from the local database.
 * syncReceiver chains the work: a finished survey sync triggers the response sync, and a finished
 * response sync reloads the list. Loaded data arrives in onDataLoaded and is posted to the view.
 * Clicks and icon checks query a survey's stored responses, and pages open as screens through the
 * session controller.
 */
package com.soltevex.teamleader.ui;

import android.os.Handler;

import app.core.SessionController;
import app.data.LocalQuery;
import data.DataListener;
import data.QueryParams;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.model.AppConfig;
import app.model.Survey;
import app.network.AppConfigQuery;
import app.network.SurveyQuery;
import app.network.SurveyResponseQuery;

import java.util.List;

public class SurveyListPresenter implements DataListener, BroadcastHub.BroadcastListener {

    private ActionListener syncReceiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            // Action names other than the two sync names are ignored.
            if (action.getName().equals("com.soltevex.teamleader.ACTION_SYNC_SURVEYS")) {
                // after running the query for surveys, run the query for survey responses
                bus.sendToGamesService(
                    new Action("com.soltevex.teamleader.ACTION_SYNC_SURVEY_RESPONSES"));
            } else if (action.getName()
                .equals("com.soltevex.teamleader.ACTION_SYNC_SURVEY_RESPONSES")) {
                // after syncing responses, refresh
                loadSurveys();
            }
        }
    };

    public interface SurveyListView {
        void showSurveys(List surveys);
    }

    private SurveyListView view;
    private SessionController bus;

    SurveyListPresenter(SurveyListView view, SessionController bus) {
        this.view = view;
        this.bus = bus;
    }

    /**
     * Reads the config entry for the survey response base URL. With no row it returns null, and
     * with several rows it takes the first.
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

    /**
     * Runs synchronously on the calling thread and returns the stored responses whose survey_id
     * matches this survey.
     */
    private List getResponses(Survey survey) {
        LocalQuery query = new SurveyResponseQuery();
        query.setParams(QueryParams.of("survey_id", Long.toString(survey.surveyId)));
        return query.query(bus.getDatabase());
    }

    private void onSurveysLoaded(List surveys) {
        view.showSurveys(surveys);
    }

    private void loadSurveys() {
        LocalQuery query = new SurveyQuery();
        // Filters by the id of the game the session controller currently holds. Results come back
        // through this presenter's onDataLoaded.
        query.setParams(QueryParams.of("survey_games_id", Long.toString(bus.getGame().id)));
        query.queryAsync(bus.getDatabase(), this);
    }

    private void requestSync() {
        bus.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_SURVEYS"));
    }

    @Override
    public void onDataLoaded(final List data) {
        // new Handler() binds to the looper of the thread that calls onDataLoaded. The view update then
        // runs on that thread's next loop pass.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onSurveysLoaded(data);
            }
        });
    }

    @Override
    public ActionListener getReceiver() {
        return syncReceiver;
    }

    void openSurvey(Survey survey) {
        // The survey builds its URL from the base URL and the user's token. That single URL is
        // both the only page and the share URL.
        String url = survey.buildPath(getBaseUrl(), bus.getAppUser().token);
        bus.showScreen(new ScreenDestination.PageViewerDestination(survey.title, new String[] { url },
            url), true);
    }

    boolean isLimitReached(Survey survey) {
        // True when the stored responses reach maxResponses, or whenever minResponses is 0. For
        // example, with maxResponses 3 and minResponses 1, two responses give false and three give
        // true.
        return getResponses(survey).size() >= survey.maxResponses || survey.minResponses == 0;
    }

    /**
     * Unregisters this presenter, matching the two addReceiver calls in start.
     */
    public void stop() {
        bus.unregisterReceiver(this);
    }

    /**
     * Without any responses, the survey form opens directly. Otherwise the SurveyResponsesDestination for
     * this survey opens.
     */
    void onSurveyClick(Survey survey) {
        if (getResponses(survey).isEmpty()) {
            openSurvey(survey);
        } else {
            bus.showScreen(new ScreenDestination.SurveyResponsesDestination(survey.surveyId), true);
        }
    }

    public void start() {
        // run the survey sync for the current game
        bus.addReceiver("com.soltevex.teamleader.ACTION_SYNC_SURVEYS", this);
        bus.addReceiver("com.soltevex.teamleader.ACTION_SYNC_SURVEY_RESPONSES", this);

        // request a sync
        requestSync();
        // load the data
        loadSurveys();
    }
}
