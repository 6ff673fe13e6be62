/*
 * Creates the shared SessionController once in onCreate and wires it to service dispatch, the
 * default broadcast hub, saved session values, the content store, the file store, a tracker and
 * the contact copy. All of them are built from this application context.
 */
package com.soltevex.teamleader;

import android.app.Application;

import app.api.SessionStore;
import app.core.FirebaseTracker;
import app.core.SessionController;
import app.events.BroadcastHub;
import app.events.ServiceDispatcher;
import app.files.ContextFileStore;
import app.reminders.ContactCopy;
import data.ContentStore;
import prefs.ContextPrefs;

/**
 * Builds the one SessionController that every screen shares: it holds the main view, the cached
 * game and the game listeners. The file store it holds is reached as
 * getSessionController().getFileStore().
 */
public class GamesApplication extends Application {

    /**
     * Null until onCreate runs; screens reach it only through getSessionController.
     */
    private SessionController sessionController;

    @Override
    public void onCreate() {
        super.onCreate();
        // The hub is the one ActionService broadcasts the services' results to.
        sessionController = new SessionController(new ServiceDispatcher(this), BroadcastHub.getDefault(),
                new SessionStore(new ContextPrefs(this)), new ContentStore(getContentResolver()),
                new ContextFileStore(this), new FirebaseTracker(this), new ContactCopy(this));
    }

    public SessionController getSessionController() {
        return sessionController;
    }
}
