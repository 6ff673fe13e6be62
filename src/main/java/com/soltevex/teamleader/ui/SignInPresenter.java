/*
 * Drives a sign-in view. start registers for authenticate broadcasts and shows the form, signIn
 * swaps the form for progress and sends an authenticate action, and the listener then either
 * resets the session or restores the form with the error. Each start needs a matching stop to
 * unregister.
 */
package com.soltevex.teamleader.ui;

import app.action.ActionStatus;
import app.action.AuthenticateAction;
import app.core.SessionController;

import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

/**
 * Signs in through the games service. A successful authenticate broadcast resets the session to
 * Home; a failed one brings the form back and reports the error.
 */
public class SignInPresenter implements BroadcastHub.BroadcastListener {
    public interface SignInView {
        void onError(String message);

        void showForm(boolean visible);

        void showProgress(boolean visible);

        void onPasswordResetSent();
    }

    private final SignInView view;
    private final SessionController session;

    SignInPresenter(SignInView view, SessionController session) {
        this.view = view;
        this.session = session;
    }

    /**
     * Created once with the presenter and returned by getReceiver, so the hub always gets the same
     * listener object.
     */
    private final ActionListener eventListener = new ActionListener() {
        @Override
        public void onAction(Action action) {
            // Every broadcast that is not an auth success, whatever its status, takes the failure
            // path.
            ActionStatus status = new ActionStatus(action);
            if (status.isAuthSuccess()) {
                session.resetSession();
            } else {
                showWorking(false);
                view.onError(status.getExtra());
            }
        }
    };

    @Override
    public ActionListener getReceiver() {
        return eventListener;
    }

    /**
     * Form and progress are always shown opposite each other.
     */
    private void showWorking(boolean working) {
        view.showProgress(working);
        view.showForm(!working);
    }

    public void start() {
        session.addReceiver("com.soltevex.teamleader.ACTION_AUTHENTICATE", this);
        // start always resets the view to the form, so a restarted presenter shows the form even
        // while a request is still pending.
        showWorking(false);
    }

    public void stop() {
        // Unregisters the same presenter object that was passed to addReceiver.
        session.unregisterReceiver(this);
    }

    public void signIn(String email, String password) {
        // The view switches to progress before the request is sent and stays that way until a
        // broadcast arrives.
        showWorking(true);
        session.sendToGamesService(new AuthenticateAction(email, password).toAction());
    }

    /**
     * Opens the page in the in-app viewer, with the title shown above it.
     */
    public void openPage(String title, String url) {
        // The single URL goes in as a one-element page list.
        session.showScreen(new ScreenDestination.PageViewerDestination(title, new String[] { url }), true);
    }
}
