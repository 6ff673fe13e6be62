package app.movement.ui;

import app.core.SessionController;
import app.events.Action;

public class LogoutController {
    private SessionController client;

    public LogoutController(SessionController client) {
        this.client = client;
    }

    /**
     * The contact copy is turned off locally before the logout request goes to the games service.
     */
    public void logout() {
        client.disableContactCopy();
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_LOGOUT"));
    }
}
