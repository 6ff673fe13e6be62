/*
 * Keeps the session in a PreferenceStore under fixed keys: credentials, session token, user id,
 * games id, registration token and viewed user id. The AppUser is held only in memory, set by
 * setAppUser and reset by clear. Permission checks combine that AppUser with the UserGame matching
 * the stored games id, and the setters that are not public are only called from this package, by
 * ApiService.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.AppUser;
import app.model.Contact;
import app.model.Discipline;
import app.model.Event;
import app.model.UserDiscipline;
import app.model.UserGame;
import app.prefs.PreferenceStore;

public class SessionStore {

	private final PreferenceStore prefs;
	/**
	 * Not persisted. A new SessionStore starts with a blank AppUser until setAppUser is called.
	 */
	private AppUser appUser;
	
	public SessionStore(PreferenceStore prefs) {
		this.prefs = prefs;
		appUser = new AppUser();
	}

	/**
	 * Registration token and viewed user id are not touched here, so they survive a logout.
	 */
	void clear() {
		setCredentials(null, null);
		setSessionToken(null);
		setUserId(null);
		setGamesId(0);
		appUser = new AppUser();
	}

	public String getEmail() {
		return prefs.getString("email_address", null);
	}

	public long getGamesId() {
		return prefs.getLong("games_id", 0);
	}
	
	public String getPassword() {
		return prefs.getString("password", null);
	}
	
	public String getRegistrationToken() {
		return prefs.getString("registration_token", null);
	}
	
	/**
	 * A game admin gets every discipline. Otherwise only disciplines whose UserDiscipline carries
	 * the admin permission are returned.
	 */
	public List getAdminDisciplines() {
		if (isGameAdmin()) {
			return getDisciplines();
		}
		List list = new ArrayList();
		for (UserDiscipline ud : (List<UserDiscipline>) getUserGame().disciplines) {
			if (ud.hasPermission("admin")) {
				list.add(ud.discipline);
			}
		}
		return list;
	}
	
	public List getDisciplines() {
		List list = new ArrayList();
		for (UserDiscipline ud : (List<UserDiscipline>) getUserGame().disciplines) {
			list.add(ud.discipline);
		}
		return list;
	}
	
	String getSessionToken() {
		return prefs.getString("session_token", null);
	}

	public UserGame getUserGame() {
		return appUser.findUserGame(getGamesId());
	}
	
	public long getUserId() {
		return prefs.getLong("user_id", 0);
	}

	public long getViewAppUserId() {
		return prefs.getLong("view_app_user_id", 0);
	}
	
	/**
	 * Based only on the stored credentials, not the token. Null or empty strings for either value
	 * count as logged out.
	 */
	public boolean isLoggedIn() {
		String email = getEmail();
		String password = getPassword();
		return email != null && email.length() > 0 && password != null && password.length() > 0;
	}
	
	/**
	 * Same rule as getAdminDisciplines: true if the user is a game admin or holds admin on any
	 * discipline.
	 */
	public boolean hasAdminAccess() {
		if (isGameAdmin()) {
			return true;
		}
		for (UserDiscipline ud : (List<UserDiscipline>) getUserGame().disciplines) {
	        if (ud.hasPermission("admin")) {
				return true;
	        }
		}
		return false;
	}
	
	public boolean isUserAdmin() {
		return appUser.hasPermission("admin");
	}

	/**
	 * Only per-discipline event_contributor grants are checked. For example, event disciplines 3
	 * and 7 with a user discipline 7 that has that permission give true.
	 */
	public boolean canEditEvent(Event event) {
		UserGame userGame = getUserGame();		
		for (Discipline ed : event.getEventDisciplines()) {
			for (UserDiscipline ud : (List<UserDiscipline>) userGame.disciplines) {
				if (ud.hasPermission("event_contributor") && ed.id == ud.disciplineId) {
					return true;
				}
			}
		}
        return false;		
	}
	
	/**
	 * An app-wide admin on the AppUser counts as an admin for every game.
	 */
	public boolean isGameAdmin() {
        return isUserAdmin() || getUserGame().hasPermission("admin");
	}
	
	public boolean canManageTransport() {
        return isGameAdmin() || getUserGame().hasPermission("transportation_manager");
	}
	
	public void setCredentials(String email, String password) {
		prefs.putString("email_address", email);
		prefs.putString("password", password);		
	}
	
	void setGamesId(long gamesId) {
		prefs.putLong("games_id", gamesId);
	}

	public void setRegistrationToken(String token) {
		prefs.putString("registration_token", token);
	}

	void setSessionToken(String token) {
		prefs.putString("session_token", token);
	}

	/**
	 * A null user stores the id of a blank Contact; clear relies on this.
	 */
	void setUserId(Contact user) {
		if (user == null) {
			user = new Contact();
		}
		prefs.putLong("user_id", user.id);
	}

	public void setViewAppUserId(long appUserId) {
		prefs.putLong("view_app_user_id",appUserId);
	}
	
	public void setAppUser(AppUser user) {
		appUser = user;
	}
	
}
