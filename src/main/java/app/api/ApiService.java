/*
 * Gateway for server calls and the local session. Every request gets the stored session token as
 * an auth-token header, and a 401 leads to one re-login with the credentials kept in SessionStore.
 * execute(SyncCallback) sends the callback's request through executeWithAuth to the HttpClient,
 * then hands the response back to the callback for parsing. login fills SessionStore and replaces
 * the stored Game rows. logout empties the resource file cache, SessionStore and every content
 * table.
 */
package app.api;

import android.content.res.Resources;

import java.net.HttpURLConnection;

import com.soltevex.teamleader.R;

import data.ContentStore;
import app.files.FileStore;
import app.model.AppUser;
import app.model.Contact;
import app.model.ContactDiscipline;
import app.model.Discipline;
import app.model.Event;
import app.model.EventDiscipline;
import app.model.Game;
import app.model.GameConfig;
import app.model.GameContact;
import app.model.Location;
import app.model.LocationDiscipline;
import app.model.Notification;
import app.model.Resource;
import app.model.ResourceCache;
import app.model.ResourceDiscipline;
import app.model.Survey;
import app.model.SurveyResponse;
import app.model.TeamMovement;
import app.model.TransportationMode;
import app.model.UserDiscipline;
import app.model.UserGame;
import net.jalvovia.HttpClient;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;
import net.jalvovia.RequestException;

public class ApiService {

	private HttpClient network;
	private SessionStore sessionStore;
	private ContentStore contentStore;
	private FileStore cache;
	private AuthClient loginService;
	
	public ApiService(HttpClient network, SessionStore sessionStore, ContentStore contentStore, FileStore cache, AuthClient loginService) {
		this.network = network;
		this.sessionStore = sessionStore;
		this.contentStore = contentStore;
		this.cache = cache;
		this.loginService = loginService;
	}

	/**
	 * Joins plain strings with no encoding. For example, base B, token t and ical token i give
	 * B/auth/t/schedule/create/redirect/i.
	 */
	public static String createScheduleUrl(Resources res, String authToken, String icalToken) {
		return getBaseUrl(res) + "/auth/" + authToken + "/schedule/create/redirect/" + icalToken;
	}
	
	public static String editScheduleUrl(Resources res, Long appUserId, String authToken, String icalToken) {
		return getBaseUrl(res) + "/auth/" + authToken + "/schedule/" + appUserId + "/edit/redirect/" + icalToken;
	}
	
	/**
	 * The token is read again on each call, so the retry in executeWithAuth carries the token that
	 * login just stored. A RequestException becomes an empty HttpResponse, so callers always get a
	 * response object instead of an exception.
	 */
	private HttpResponse execute(HttpRequest request) {
		request.putHeader("auth-token", sessionStore.getSessionToken());
		try {
			return network.execute(request);
		} catch (RequestException e) {
			return new HttpResponse();
		}
	}
	
	// On 401 logs in again with the stored credentials and retries once
	private HttpResponse executeWithAuth(HttpRequest request) {
		HttpResponse response = execute(request);
		if (HttpURLConnection.HTTP_UNAUTHORIZED == response.statusCode) {
			// If either stored credential is null, login is skipped and the checks below act on
			// this freshly built ResponseStatus.
			ResponseStatus loginResponse = new ResponseStatus();
			if (sessionStore.getEmail() != null && sessionStore.getPassword() != null) {
				loginResponse = login(sessionStore.getEmail(), sessionStore.getPassword());
			}
			// If authenticated, the request is retried once. If login did not complete, an empty
			// response is returned and the session is kept. If login completed but was refused,
			// logout runs and the original 401 response is returned.
			if (loginResponse.authenticated) {
				response =  execute(request);
			} else if (!loginResponse.succeeded) {
				return  new HttpResponse();
			} else {
				logout();
			}
		}
		return response;
	}

	public static String getBaseUrl(Resources res) {
		return res.getString(R.string.base_url); 
	}

	public static String getTermsUrl(Resources res) {
		return res.getString(R.string.terms_url); 
	}

	public static String getPrivacyUrl(Resources res) {
		return res.getString(R.string.privacy_url); 
	}

	public static String getHelpUrl(Resources res) {
		return res.getString(R.string.help_url); 
	}

	/**
	 * On authentication the token, user id, credentials and games id are stored first, then the
	 * Game table is replaced with authResult.games in one batch. A refused login clears the
	 * session; a login that did not complete leaves it untouched.
	 */
	public ResponseStatus login(String email, String password) {
        AuthResult authResult = loginService.signIn(network, email, password);
        ResponseStatus loginResponse = new ResponseStatus(authResult);
        if (loginResponse.authenticated) {
        	sessionStore.setSessionToken(authResult.token);
        	sessionStore.setUserId(authResult.user);
        	sessionStore.setCredentials(email, password);
        	sessionStore.setGamesId(authResult.game.id);
        	ContentStore.Batch batch = contentStore.newBatch();
    		batch.delete(Game.contentUri);
    		batch.addAll(authResult.games);
        	batch.commit();
        } else if (loginResponse.succeeded) {
        	sessionStore.clear();
        }
        return loginResponse;
	}
	

	/**
	 * onStart runs before the network call and onResponse after it; the returned status is built
	 * from both the callback and the response.
	 */
	public ResponseStatus execute(SyncCallback syncable) {
        syncable.onStart();
		HttpResponse response = executeWithAuth(syncable.getRequest());
        syncable.onResponse(response);
		return new ResponseStatus(syncable, response);
	}
	
	public void logout() {
		// Files go first, then the session, then every table is queued in one batch and committed
		// together. A new content table must be listed here to be wiped on sign-out.
		cache.delete(ResourceCache.getBaseFolder());
		sessionStore.clear();
		ContentStore.Batch batch = contentStore.newBatch();
		batch.delete(Game.contentUri);
		batch.delete(GameContact.contentUri);
		batch.delete(GameConfig.contentUri);
		batch.delete(Contact.contentUri);
		batch.delete(Discipline.contentUri);
		batch.delete(ContactDiscipline.contentUri);
		batch.delete(Notification.contentUri);
		batch.delete(Location.contentUri);
		batch.delete(LocationDiscipline.contentUri);
		batch.delete(TeamMovement.contentUri);
		batch.delete(TransportationMode.contentUri);
		batch.delete(Event.contentUri);
		batch.delete(EventDiscipline.contentUri);
		batch.delete(Resource.contentUri);
		batch.delete(ResourceDiscipline.contentUri);
		batch.delete(ResourceCache.contentUri);
		batch.delete(AppUser.contentUri);
		batch.delete(UserGame.contentUri);
		batch.delete(UserDiscipline.contentUri);
		batch.delete(Survey.contentUri);
		batch.delete(SurveyResponse.contentUri);
		batch.commit();
	}
	
}
