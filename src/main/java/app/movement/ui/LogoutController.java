package app.movement.ui;

import app.core.SessionController;
import app.events.Action;

public class LogoutController {
    private SessionController client;

    public LogoutController(SessionController client) {
        this.client = client;
    }

    /**
     * Reminders are turned off locally before the logout request goes to the games service.
     */
    public void logout() {
        client.disableReminders();
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_LOGOUT"));
    }
}
