/*
 * Background worker that runs the app's server sync jobs. handleAction switches on the action name
 * and rebuilds any typed request from the Action's extras. Each job runs an ApiService request and
 * broadcasts the result through dispatchEvent, carrying the original action name, its extras and
 * the ResponseStatus. onCreate builds the session, ContentStore, file cache and ApiService that
 * every handler uses. Multi-step flows run in order: login, device registration, contacts, user,
 * custom fields, then game. A flow stops at the first status without data. runSync and syncGames
 * also broadcast a logout action whenever the status reports the user is not authenticated.
 */
package com.soltevex.teamleader.service;

import android.net.Uri;
import android.text.TextUtils;

import com.soltevex.teamleader.R;

import java.util.List;

import app.api.ApiService;
import app.api.AppConfigsRequest;
import app.api.AuthClient;
import app.api.ContactSyncRequest;
import app.api.ContactUpdateRequest;
import api.CustomFieldsRequest;
import app.api.DeviceRegisterRequest;
import api.DispatchRequestUpload;
import app.api.SimpleApiRequest;
import app.api.EventDeleteRequest;
import app.api.EventRequest;
import app.api.EventSaveRequest;
import app.api.EventsUploadRequest;
import app.api.GameConfigsRequest;
import app.api.GameContactsRequest;
import app.api.GamesRequest;
import app.api.SessionTokenRequest;
import app.api.ListResultParser;
import app.api.ListUploadRequest;
import app.api.LocationsRequest;
import app.api.MovementExportRequest;
import app.api.MovementUpdateRequest;
import api.NotificationUpload;
import app.api.NotificationsResponse;
import app.api.ResourceAccessRequest;
import app.api.ResourceDownload;
import app.api.ResourceRequest;
import app.api.ResourceSyncRequest;
import app.api.ResponseStatus;
import app.api.SessionRequest;
import app.api.SessionStore;
import app.api.SurveyResponseDeleteRequest;
import app.api.SurveyResponsesUploadRequest;
import app.api.SurveyUploadRequest;
import app.api.SyncCallback;
import app.api.TeamMovementParser;
import app.api.TeamMovementRequest;
import app.api.TransportationModeParser;
import app.api.UnregisterDeviceRequest;
import app.api.UserAppRequest;
import app.api.UserGameRequest;

import app.model.AppUser;
import app.model.Contact;
import app.model.Event;
import app.model.DispatchLocation;
import app.model.Notification;
import app.model.NotificationDraft;
import app.model.TeamMovement;
import app.model.TransportationMode;
import app.model.UserGame;

import app.action.ActionStatus;
import app.action.AuthenticateAction;
import app.action.CacheResourceAction;
import app.action.DeleteEventAction;
import app.action.DeleteSurveyResponseAction;
import app.action.ExportTeamMovementsAction;
import app.action.ModifyEventAction;
import app.action.RegisterDeviceAction;
import app.action.SubmitTeamMovementAction;
import app.action.SyncEventAction;
import app.action.SyncEventResourcesAction;
import app.action.UpdateContactAction;

import data.ContentStore;

import app.events.Action;
import dispatch.ActionService;

import app.files.ContextFileStore;
import app.files.FileStore;

import app.network.AppUserQuery;

import app.nav.InstallationUtils;
import app.nav.LocaleUtils;

import net.jalvovia.HttpClient;

import prefs.ContextPrefs;

/**
 * The service class that handles synchronizing the app's model layer with
 * remote data.
 */
public class GamesService extends ActionService {

    /**
     * All four are set only in onCreate and are shared by every handler.
     */
    private SessionStore session;
    private ContentStore resolver;
    private FileStore cache;
    private ApiService syncEngine;

    public GamesService() {
        super("GamesService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new SessionStore(new ContextPrefs(this));
        resolver = new ContentStore(getContentResolver());
        cache = new ContextFileStore(this);
        HttpClient httpClient = new HttpClient();
        // The games ID is read once here for AuthClient, so a later change in SessionStore does
        // not reach it until the service is created again.
        syncEngine = new ApiService(httpClient, session, resolver, cache,
            new AuthClient(getString(R.string.notification), LocaleUtils.getLocale(this),
                session.getGamesId()));
    }

    private void authenticate(AuthenticateAction action) {
        final String username = action.getUsername();
        final String password = action.getPassword();
        // Unlike runSync, an unauthenticated result here only goes back in the event, with no
        // logout broadcast.
        ResponseStatus status = syncEngine.login(username, password);
        if (status.authenticated) {
            String registrationToken = session.getRegistrationToken();
            if (!TextUtils.isEmpty(registrationToken)) {
                String installationId = InstallationUtils.getInstallationId(this);
                String applicationId = getString(R.string.notification);
                // Without a stored token the login status is kept, so login's hasData alone
                // decides whether the next steps run.
                status = syncEngine.execute(new DeviceRegisterRequest(applicationId,
                    installationId, registrationToken));
            }
            // Each step replaces status, so the broadcast carries the last step that ran. For
            // example, if contact sync returns no data, refreshTeam is skipped and the contact
            // status is sent.
            if (status.hasData) {
                status = syncEngine.execute(new ContactSyncRequest(resolver, session));
                if (status.hasData) {
                    status = refreshTeam();
                }
            }
        }
        dispatchEvent(action.toAction(), status);
    }

    private void cacheResource(CacheResourceAction action) {
        ResourceDownload request = new ResourceDownload(action.getResourceId(), resolver, cache);
        // A failed download is only reported; it does not trigger a logout.
        ResponseStatus status = syncEngine.execute(request);
        dispatchEvent(action.toAction(), status);
    }

    private void createHandoffSession(HandoffSessionIntents action) {
        SessionTokenRequest request = new SessionTokenRequest();
        ResponseStatus status = syncEngine.execute(request);
        // The token is read after execute because the request fills it in. The event carries it as
        // its extra, not the incoming action's extras.
        dispatchEvent(action.createSessionWithExtra(request.getToken()), status);
    }

    private void deleteEvent(DeleteEventAction action) {
        long eventId = action.getEventId();
        EventDeleteRequest request = new EventDeleteRequest(eventId, resolver);
        runSync(action.toAction(), request);
    }

    private void deleteSurveyResponse(DeleteSurveyResponseAction action) {
        long responseId = action.getResponseId();
        SurveyResponseDeleteRequest request = new SurveyResponseDeleteRequest(responseId, resolver);
        runSync(action.toAction(), request);
    }

    /**
     * Shared path for list endpoints. The ID column may be null, as the transportation-mode and
     * notification syncs pass.
     */
    private void syncRequest(Action action, String endpoint, Uri uri, String idColumnName, ListResultParser resultParser) {
        ListUploadRequest request = new ListUploadRequest(endpoint, uri, idColumnName, resultParser, resolver, session);
        runSync(action, request);
    }

    private void runSync(Action action, SyncCallback request) {
        ResponseStatus status = syncEngine.execute(request);
        // The result is broadcast before any logout so listeners see this action's outcome first.
        dispatchEvent(action, status);

        // If we're unauthorized, force a full (client) logout.
        if (!status.authenticated) {
            broadcastAction(new Action("com.soltevex.teamleader.ACTION_LOGOUT"));
        }
    }

    private void exportTeamMovements(ExportTeamMovementsAction action) {
        // Two events can follow. The team-movement sync broadcasts its own result, and may also
        // broadcast a logout, before the export's own result is sent with the export status.
        ResponseStatus status = syncEngine.execute(new MovementExportRequest(action.getDate()));
        if (status.hasData) {
            syncRequest(
                new Action("com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS"),
                "api/teamMovements",
                TeamMovement.contentUri,
                "team_movement_games_id",
                new TeamMovementParser()
            );
        }
        dispatchEvent(action.toAction(), status);
    }

    /**
     * Loads the first user record in the database or an empty user record if no user
     * records exist.
     *
     * @return The first {@link AppUser} in the database.
     */
    private AppUser loadFirstRecord() {
        // Looks up the user by the session's user ID; an empty AppUser stands in when no row
        // matches, so callers never get null.
        List<AppUser> records = new AppUserQuery(session.getUserId()).query(resolver);
        if (!records.isEmpty()) {
            return records.get(0);
        } else {
            return new AppUser();
        }
    }

    private void logout(Action action) {
        // Unregisters only when a token is stored. The unregister status is ignored, and
        // syncEngine.logout() runs either way. The incoming action is then passed on through
        // broadcastAction().
        String registrationToken = session.getRegistrationToken();
        if (!TextUtils.isEmpty(registrationToken)) {
            String deviceId = InstallationUtils.getInstallationId(this);
            String applicationId = getString(R.string.notification);
            syncEngine.execute(new UnregisterDeviceRequest(deviceId, registrationToken, applicationId));
        }
        syncEngine.logout();
        broadcastAction(action);
    }

    private void modifyEvent(ModifyEventAction action) {
        Event event = action.getEvent();
        EventSaveRequest request = new EventSaveRequest(event, resolver);
        runSync(action.toAction(), request);
    }

    private void modifySession(ModifySessionRequest action) {
        // The session and event IDs come from the action's extras, parsed as longs.
        SessionRequest request = new SessionRequest(session, action.getSessionId(), action.getEventId());
        ResponseStatus status = syncEngine.execute(request);
        if (status.hasData) {
            status = refreshGame();
        }
        // The event is rebuilt from the request's own IDs, so listeners get the same two extras
        // that were sent.
        dispatchEvent(action.toModifySessionEvent(), status);
    }

    private void registerDevice(RegisterDeviceAction action) {
        String deviceId = InstallationUtils.getInstallationId(this);
        String applicationId = getString(R.string.notification);
        // The value carried by the action is the FCM registration token, as onNewToken builds it.
        // The installation ID serves as the device ID.
        String registrationToken = action.getDeviceId();
        DeviceRegisterRequest request = new DeviceRegisterRequest(applicationId, deviceId, registrationToken);
        ResponseStatus status = syncEngine.execute(request);
        dispatchEvent(action.toAction(), status);
    }

    private void sendResourceAccessReport(ResourceAccessReport action) {
        ResourceAccessRequest request = new ResourceAccessRequest(action.getResourceId(), resolver);
        ResponseStatus status = syncEngine.execute(request);
        // This result is reported only; an unauthenticated status does not force a logout here.
        dispatchEvent(action.toReportResourceAccessEvent(), status);
    }

    private void sendDispatchRequest(DispatchRequest action) {
        DispatchLocation dispatch = action.getRequest();
        DispatchRequestUpload request = new DispatchRequestUpload(dispatch);
        // The event is rebuilt as address, latitude and longitude strings, matching the extras the
        // action was parsed from.
        runSync(action.toSendDispatchEvent(), request);
    }

    private void sendNotification(NotificationRequest action) {
        NotificationDraft notification = action.getNotification();
        NotificationUpload request = new NotificationUpload(notification);
        // The event is rebuilt in the same extras layout NotificationRequest parses: message,
        // count, type and ID pairs, then link URL and label.
        runSync(action.toSendNotificationEvent(), request);
    }

    /**
     * Updates the custom fields and then the current user's game.
     *
     * @return The result of the last request that ran.
     */
    private ResponseStatus refreshGame() {
        ResponseStatus status = syncEngine.execute(new CustomFieldsRequest(resolver, session));
        if (status.hasData) {
            AppUser user = loadFirstRecord();
            UserGame game = user.findUserGame(session.getGamesId());
            // When the user has no game for the current games ID, or its ID is not positive, the
            // custom-fields status is returned unchanged.
            if (game != null && game.id > 0) {
                status = syncEngine.execute(new UserGameRequest(game.id, resolver));
            }
        }
        return status;
    }

    /**
     * Submits a new team movement or an update of an existing one.
     *
     * @param action Contains the {@link TeamMovement} object that will be submitted.
     */
    private void submitTeamMovement(SubmitTeamMovementAction action) {
        TeamMovement value = action.getMovement();
        long movementId = value.id;
        SyncCallback request;
        // If the movement ID is not set, this is a new team movement. Use the TeamMovementRequest instead
        if (movementId <= 0) {
            request = new TeamMovementRequest(value);
        } else {
            // Saving a team movement that was already submitted needs the MovementUpdateRequest instead
            request = new MovementUpdateRequest(value);
        }
        runSync(action.toAction(), request);
    }

    /**
     * Loads the user, then refreshes the custom fields and the user's game.
     *
     * @return The response status of the last request that ran.
     */
    private ResponseStatus refreshTeam() {
        ResponseStatus status = syncEngine.execute(new UserAppRequest(session.getUserId(), resolver));
        // A user request without data short-circuits, and its status is returned without
        // refreshing fields or game.
        return status.hasData ? refreshGame() : status;
    }

    private void syncEvent(SyncEventAction action) {
        long eventId = action.getEventId();
        EventRequest request = new EventRequest(eventId, session, resolver);
        runSync(action.toAction(), request);
    }

    private void syncEventResources(SyncEventResourcesAction action) {
        long eventId = action.getEventId();
        ResourceRequest request = new ResourceRequest(eventId, resolver);
        runSync(action.toAction(), request);
    }

    private void syncGames(Action action) {
        ResponseStatus status = syncEngine.execute(new GamesRequest(resolver));
        if (status.hasData) {
            // Same chain authenticate ends with, so the game list, user, custom fields and game
            // are refreshed together.
            status = refreshTeam();
        }
        dispatchEvent(action, status);

        // If we're unauthorized, force a full (client) logout.
        if (!status.authenticated) {
            broadcastAction(new Action("com.soltevex.teamleader.ACTION_LOGOUT"));
        }
    }

    private void updateContact(UpdateContactAction action) {
        Contact contact = action.getContact();
        // The action carries no game; the local row is keyed by contact and game.
        contact.gamesId = session.getGamesId();
        ContactUpdateRequest request = new ContactUpdateRequest(contact, resolver);
        runSync(action.toAction(), request);
    }

    @Override
    protected void handleAction(Action action) {
        String actionName = action.getName();
        // Names that match no case are ignored: nothing runs and no event is broadcast.
        switch (actionName) {

            case "com.soltevex.teamleader.ACTION_SYNC_GAMES_CONFIG":
                runSync(action, new GameConfigsRequest(resolver));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS":
                syncRequest(
                    action,
                    "api/teamMovements",
                    TeamMovement.contentUri,
                    "team_movement_games_id",
                    new TeamMovementParser()
                );
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_RESOURCES":
                runSync(action, new ResourceSyncRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.ACTION_DELETE_EVENT":
                deleteEvent(new DeleteEventAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_UPDATE_CONTACT":
                updateContact(new UpdateContactAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_SURVEY_RESPONSES":
                runSync(action, new SurveyResponsesUploadRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_SURVEYS":
                runSync(action, new SurveyUploadRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_EVENT":
                syncEvent(new SyncEventAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_GAMES":
                syncGames(action);
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_LOCATIONS":
                runSync(action, new LocationsRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.ACTION_EXPORT_TEAM_MOVEMENTS":
                // The date is taken from the action's extras; see exportTeamMovements for the two
                // events it produces.
                exportTeamMovements(new ExportTeamMovementsAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_CACHE_RESOURCE":
                cacheResource(new CacheResourceAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_CUSTOM_FIELDS":
                runSync(action, new CustomFieldsRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.ACTION_MODIFY_SESSION":
                modifySession(new ModifySessionRequest(action));
                break;

            case "com.soltevex.teamleader.ACTION_MODIFY_EVENT":
                modifyEvent(new ModifyEventAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SET_ALL_NOTIFICATIONS_READ":
                runSync(action, new SimpleApiRequest("api/userNotifications/markAllAsRead"));
                break;

            case "com.soltevex.teamleader.ACTION_AUTHENTICATE":
                authenticate(new AuthenticateAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_APP_CONFIGS":
                // The same string resource is passed to AuthClient and used as the application ID
                // when registering the device.
                String protocol = getString(R.string.notification);
                runSync(action, new AppConfigsRequest(resolver, protocol));
                break;

            case "com.soltevex.teamleader.ACTION_SEND_DISPATCH_REQUEST":
                // The extras must be address, latitude and longitude, in that order, or the
                // constructor fails on the index.
                sendDispatchRequest(new DispatchRequest(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_GAME_CONTACTS":
                runSync(action, new GameContactsRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.ACTION_REPORT_RESOURCE_ACCESS":
                sendResourceAccessReport(new ResourceAccessReport(action));
                break;

            case "com.soltevex.teamleader.ACTION_REGISTER_DEVICE":
                registerDevice(new RegisterDeviceAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_TRANSPORTATION_MODES":
                // There is no ID column here, unlike team movements, which pass
                // team_movement_games_id.
                syncRequest(
                    action,
                    "api/teamMovements/transportationModes",
                    TransportationMode.contentUri,
                    null,
                    new TransportationModeParser()
                );
                break;

            case "com.soltevex.teamleader.ACTION_SEND_NOTIFICATION":
                sendNotification(new NotificationRequest(action));
                break;

            case "com.soltevex.teamleader.ACTION_LOGOUT":
                // Unlike other cases, the incoming action is broadcast unchanged, not wrapped in
                // an ActionStatus.
                logout(action);
                break;

            case "com.soltevex.teamleader.ACTION_DELETE_SURVEY_RESPONSE":
                deleteSurveyResponse(new DeleteSurveyResponseAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_EVENT_RESOURCES":
                syncEventResources(new SyncEventResourcesAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_EVENTS":
                runSync(action, new EventsUploadRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT":
                submitTeamMovement(new SubmitTeamMovementAction(action));
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_NOTIFICATIONS":
                syncRequest(
                    action,
                    "api/userNotifications",
                    Notification.contentUri,
                    null,
                    new NotificationsResponse()
                );
                break;

            case "com.soltevex.teamleader.ACTION_SYNC_CONTACTS":
                runSync(action, new ContactSyncRequest(resolver, session));
                break;

            case "com.soltevex.teamleader.CREATE_HANDOFF_SESSION":
                // The incoming action's extras are not read; only the token produced by the
                // request goes out.
                createHandoffSession(new HandoffSessionIntents(action));
                break;
        }
    }

    /**
     * Every handler except logout reports through here. Listeners receive the action's name and
     * extras with the status, through the anonymous ActionStatus subclass that returns the
     * captured action's extras.
     */
    protected void dispatchEvent(Action action, ResponseStatus status) {
        ActionStatus event = new ActionStatus(action.getName(), status) {
            @Override
            protected String[] getExtraFields() {
                return action.getExtras();
            }
        };
        broadcastAction(event.toAction());
    }

}
