/*
 * Carries a username and password between an Action, where they are the first and second extras,
 * and typed getters.
 */
package app.action;

import app.events.Action;

public class AuthenticateAction {

    private String username;
    private String password;

    public AuthenticateAction(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public AuthenticateAction(Action action) {
        String[] extras = action.getExtras();
        // The order must match toAction: index 0 is the username and index 1 the password.
        this.username = extras[0];
        this.password = extras[1];
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Action toAction(){

        return new Action(
                "com.soltevex.teamleader.ACTION_AUTHENTICATE",
                username,
                password);
    }
}
