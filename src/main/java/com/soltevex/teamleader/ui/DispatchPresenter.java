/*
 * Collects a dispatch location from the screen, sends it to the games service and turns the reply
 * into view state. As the user types and as location fixes arrive, setAddress and updateLocation
 * write into one shared DispatchLocation. submitDispatch wraps that location in a DispatchRequest,
 * sends it through the session and locks the view. The reply comes back as an
 * ACTION_SEND_DISPATCH_REQUEST action to dispatchListener, which start registers and detach
 * removes; it unlocks the view and shows a confirmation or an error. buildDisclaimer separately
 * joins a string resource with a per-game config value.
 */
package com.soltevex.teamleader.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import app.action.ActionStatus;
import app.core.SessionController;
import app.model.GameConfig;
import app.model.DispatchLocation;
import app.network.GamesConfigQuery;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.service.DispatchRequest;

import java.util.List;

import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

/**
 * Holds one DispatchLocation that is updated in place by address edits and location fixes, then
 * sent on submit.
 */
class DispatchPresenter implements BroadcastHub.BroadcastListener {

    private final DispatchView view;
    private final SessionController session;

    /**
     * Created once per presenter and never replaced, so each submit sends the address and
     * coordinates as they stand at that moment, including values left over from an earlier submit.
     */
    private final DispatchLocation location;

    DispatchPresenter(DispatchView view, SessionController session) {
        this.view = view;
        this.session = session;
        location = new DispatchLocation();
    }


    void setAddress(String address) {
        location.address = address;
    }

    void updateLocation(double latitude, double longitude) {
        this.location.latitude = latitude;
        this.location.longitude = longitude;
    }

    /**
     * The submit button stays disabled, and the progress dialog stays up, until the
     * ACTION_SEND_DISPATCH_REQUEST reply arrives or the view is destroyed.
     */
    void submitDispatch() {
        DispatchRequest request = new DispatchRequest(location);
        session.sendToGamesService(request.toSendDispatchEvent());

        view.showProgress();
        view.setSubmitEnabled(false);
    }

    /**
     * Submit is re-enabled and the progress closed before the outcome is shown, so after a failure
     * the form is usable again for a retry. On failure the status extra becomes the dialog text;
     * the fragment swaps an empty one for a default message.
     */
    private void onDispatchResponse(ActionStatus status) {
        view.setSubmitEnabled(true);
        view.hideProgress();

        if (status.isActionSuccess()) {
            view.showConfirmation();
        } else {
            view.showError(status.getExtra());
        }
    }

    public void start() {
        subscribe();
    }

    public void detach() {
        session.unregisterReceiver(this);
    }

    private void subscribe() {
        session.addReceiver(
                "com.soltevex.teamleader.ACTION_SEND_DISPATCH_REQUEST",
                this);
    }

    @Override
    public ActionListener getReceiver() {
        return dispatchListener;
    }

    /**
     * Only the first config row for "mod.dispatch.disclaimer" in the current game is used. For
     * example, a value "Stay on site" gives the template text, a blank line, then "Stay on site".
     * With no row, or an empty value, only the template text is returned.
     */
    CharSequence buildDisclaimer(Resources resources) {
        CharSequence text = resources.getText(R.string.template_dispatch_disclaimer);

        List<GameConfig> disclaimerConfig = new GamesConfigQuery("mod.dispatch.disclaimer", session.getGame().id)
                .query(session.getDatabase());

        if (!disclaimerConfig.isEmpty()) {
            GameConfig disclaimer = disclaimerConfig.get(0);
            if (!TextUtils.isEmpty(disclaimer.value)) {
                text = (text + "\n\n" + disclaimer.value);
            }
        }
        return text;
    }

    private final ActionListener dispatchListener = new ActionListener() {
        @Override
        public void onAction(Action event) {
            // Other actions that reach this listener are ignored; only the dispatch reply drives
            // onDispatchResponse.
            if ("com.soltevex.teamleader.ACTION_SEND_DISPATCH_REQUEST".equals(event.getName())) {
                onDispatchResponse(new ActionStatus(event));
            }
        }
    };

    public interface DispatchView {

        void showError(String message);

        void hideProgress();

        void showProgress();

        void setSubmitEnabled(boolean enable);

        void showConfirmation();
    }
}
