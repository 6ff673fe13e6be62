/*
 * Keeps the signed-in user's session in step with the local database and the main view. Game-sync,
 * logout, session-change and config-sync actions arrive from the event bus at the inner receiver,
 * which reloads the app user, drops the cached game, notifies game listeners or rebuilds the back
 * stack. Outgoing work goes to GamesService through the dispatcher. Screen changes have effect
 * only while a view is set, and actions arrive only between registerActions and unregisterActions.
 * The current game is cached and looked up again whenever the session's games id changes.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.api.SessionStore;
import data.ContentStore;
import app.data.LocalQuery;
import data.QueryParams;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.events.ServiceDispatcher;
import app.files.FileStore;
import app.model.AppConfig;
import app.model.AppUser;
import app.model.Game;
import app.movement.ui.MainView;
import app.nav.DateFormats;
import app.network.AppConfigQuery;
import app.network.AppUserQuery;
import app.network.GameQuery;
import app.reminders.ContactCopy;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.service.GamesService;
import com.soltevex.teamleader.service.ModifySessionRequest;
import com.soltevex.teamleader.ui.ScreenDestination;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class SessionController implements BroadcastHub.BroadcastListener {
  private final SessionStore settings;
  private final ServiceDispatcher broadcaster;
  private final BroadcastHub eventBus;
  private final ContentStore database;
  private final FileStore fileStore;
  private final AnalyticsTracker tracker;
  private final ContactCopy contactCopy;
  /**
   * Holds GameListener objects in registration order; the same listener can be added twice and is
   * then notified twice.
   */
  private final List gameListeners;
  private final DeepLinkHandler deepLinkHandler;
  private MainView view;
  /**
   * Valid only while its id equals the session's games id; getGame reloads it otherwise.
   */
  private Game cachedGame;
  /**
   * Handed to the event bus through getReceiver, so it runs only for the action names subscribed
   * in registerActions.
   */
  private final ActionListener actionReceiver = new ActionListener() {
    @Override
    public void onAction(Action action) {
      switch(action.getName()) {
        case "com.soltevex.teamleader.ACTION_SYNC_APP_CONFIGS":
          SessionController.this.showUpdateDialog();
          break;
        case "com.soltevex.teamleader.ACTION_MODIFY_SESSION":
          // The app user is reloaded before the cached game is dropped and the screen reset.
          SessionController.this.settings.setAppUser(SessionController.this.getAppUser());
          SessionController.this.resetGameAndRefresh();
          break;
        // The back stack is cleared before sign-in opens, so back cannot return to a signed-in
        // page.
        case "com.soltevex.teamleader.ACTION_LOGOUT":
          SessionController.this.popBackStack();
          SessionController.this.cachedGame = null;
          SessionController.this.showScreen(new ScreenDestination.SignInDestination(), false);
          break;
        // Subscribed, but this receiver takes no step for it.
        case "com.soltevex.teamleader.CREATE_HANDOFF_SESSION":
          break;
        // Unlike a session change, the cached game is kept and the screen is left alone; only
        // listeners are told.
        case "com.soltevex.teamleader.ACTION_SYNC_GAMES":
          SessionController.this.settings.setAppUser(SessionController.this.getAppUser());
          SessionController.this.notifyGameListeners();
          break;
        default:
          break;
      }

    }
  };

  public SessionController(ServiceDispatcher broadcaster, BroadcastHub eventBus, SessionStore settings, ContentStore database, FileStore fileStore, AnalyticsTracker tracker, ContactCopy contactCopy) {
    this.settings = settings;
    this.broadcaster = broadcaster;
    this.eventBus = eventBus;
    this.database = database;
    this.fileStore = fileStore;
    this.tracker = tracker;
    this.contactCopy = contactCopy;
    this.gameListeners = new ArrayList();
    // A deleted event pops two pages and every other link pops one; the event id takes no part in
    // the navigation.
    this.deepLinkHandler = new DeepLinkHandler(new DeepLinkHandler.DeepLinkListener() {
      @Override
      public void onCreated(FragmentActivity activity, Long eventId) {
        SessionController.this.navigateBack();
      }

      @Override
      public void onUpdated(FragmentActivity activity, Long eventId) {
        SessionController.this.navigateBack();
      }

      @Override
      public void onDeleted(FragmentActivity activity, Long eventId) {
        SessionController.this.navigateBack();
        SessionController.this.navigateBack();
      }

      @Override
      public void onOtherAction(FragmentActivity activity) {
        SessionController.this.navigateBack();
      }
    });
  }

  /**
   * Reads the first stored value for "update.android.version". No row, an empty value or a
   * non-numeric value means no update, e.g. "63" gives true, while "62" and "abc" give false, the
   * last with a warning logged.
   */
  private boolean isUpdateRequired() {
    List results = (new AppConfigQuery("update.android.version")).execute(this.getDatabase());
    if(!results.isEmpty()) {
      String value = ((AppConfig)results.get(0)).value;
      if(!TextUtils.isEmpty(value)) {
        // An update is offered when the store version is above 62
        try {
          return Integer.parseInt(value) > 62;
        } catch (NumberFormatException e) {
          Log.w("TL", "unable to parse store version", e);
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Matches the dialog click listener's signature; the dialog and button are not read.
   */
  private void openStore(DialogInterface dialog, int which) {
    String url = this.getUpdateUrl();
    // With no stored update URL the click does nothing.
    if(url != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));

      // A device with no app able to view the URL only logs a warning.
      try {
        this.view.getHostActivity().startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Log.w("TL", "Could not find activity to load app update URL", e);
      }

    }
  }

  /**
   * Loads the game once and hands that same instance to every listener, in the order they were
   * added.
   */
  private void notifyGameListeners() {
    Game game = this.getGame();
    Iterator iterator = this.gameListeners.iterator();

    while(iterator.hasNext()) {
      SessionController.GameListener listener = (SessionController.GameListener)iterator.next();
      listener.onGameUpdated(game);
    }

  }

  /**
   * Clearing the back stack first makes home the only page, opened without a back entry.
   */
  private void showDefaultScreen() {
    this.popBackStack();
    this.showScreen(new ScreenDestination.HomeDestination(), false);
  }

  private void resetGameAndRefresh() {
    // Forcing the cached game to null makes getGame read the database again even when the games id
    // is unchanged.
    this.cachedGame = null;
    this.notifyGameListeners();
    this.showDefaultScreen();
  }

  private void showUpdateDialog() {
    // Shown only while a view is attached, since the dialog is built on its host activity.
    if(this.view != null && this.isUpdateRequired()) {
      (new AlertDialog.Builder(this.view.getHostActivity())).setTitle(R.string.update_required_title).setMessage(R.string.update_required_message).setPositiveButton(R.string.open_store, (d, w) -> {
        // Only the positive button acts; "remind me later" just closes the dialog.
        this.openStore(d, w);
      }).setNeutralButton(R.string.remind_me_later, null).show();
    }

  }

  /**
   * Returns the first stored "update.android.url" value, or null when no config row exists.
   */
  private String getUpdateUrl() {
    List configs = (new AppConfigQuery("update.android.url")).execute(this.getDatabase());
    if(!configs.isEmpty()) {
      return ((AppConfig)configs.get(0)).value;
    } else {
      return null;
    }
  }

  /**
   * True when the session's viewed user id differs from the signed-in user id.
   */
  public boolean isDispatchAvailable() {
    return this.getSettings().getViewAppUserId() != this.getUserId();
  }

  public boolean isContactCopyEnabled() {
    return this.contactCopy.isEnabled(this.settings.getEmail());
  }

  /**
   * With no view set, the page is neither opened nor tracked. A page whose title is null opens
   * without a tracking call.
   */
  public void showScreen(ScreenDestination page, boolean back) {
    if(this.view != null) {
      this.view.openPage(page, back);
      String title = page.title();
      if(title != null) {
        this.tracker.trackPage(title);
      }
    }

  }

  public void navigateBack() {
    if(this.view != null) {
      this.view.navigateBack();
    }

  }

  public void unregisterActions() {
    this.eventBus.unsubscribe(this);
  }

  /**
   * Pairs with unregisterActions, which removes this controller from every action subscribed here.
   */
  public void registerActions() {
    this.eventBus.subscribe("com.soltevex.teamleader.ACTION_SYNC_APP_CONFIGS", this);
    this.eventBus.subscribe("com.soltevex.teamleader.ACTION_LOGOUT", this);
    this.eventBus.subscribe("com.soltevex.teamleader.ACTION_MODIFY_SESSION", this);
    this.eventBus.subscribe("com.soltevex.teamleader.CREATE_HANDOFF_SESSION", this);
    this.eventBus.subscribe("com.soltevex.teamleader.ACTION_SYNC_GAMES", this);
  }

  /**
   * App configs are synced even when logged out. Games are synced only for a logged-in user, after
   * the app user is reloaded.
   */
  public void sync(int notificationCount) {
    // Counted on every sync, whether or not a user is logged in.
    this.tracker.trackAppOpen();
    this.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_APP_CONFIGS"));
    if(this.settings.isLoggedIn()) {
      this.settings.setAppUser(this.getAppUser());
      if(this.view != null) {
        // Opens pages straight on the view rather than through showScreen, so these pages are not
        // tracked.
        this.view.openPage(new ScreenDestination.HomeDestination(), false);
        if(notificationCount > 0) {
          // Opened with back set to true over home, so leaving notifications returns to home.
          this.view.openPage(new ScreenDestination.NotificationsDestination(), true);
        }
      }

      this.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_GAMES"));
    } else if(this.view != null) {
      this.view.openPage(new ScreenDestination.SignInDestination(), false);
    }

  }

  public void addReceiver(String action, BroadcastHub.BroadcastListener listener) {
    this.eventBus.subscribe(action, listener);
  }

  public void removeGameListener(SessionController.GameListener listener) {
    this.gameListeners.remove(listener);
  }

  /**
   * Selecting the game already in use only returns to home. Any other game is sent as a session
   * change with 0 as the second value, and the screen changes only when the receiver later gets
   * ACTION_MODIFY_SESSION.
   */
  public void onGameSelected(Game game) {
    if(game.id == this.getGame().id) {
      this.showDefaultScreen();
    } else {
      this.sendToGamesService((new ModifySessionRequest(game.id, 0L)).toModifySessionEvent());
    }

  }

  public void enableContactCopy() {
    this.contactCopy.enable(this.settings.getEmail());
  }

  /**
   * Sends a request only when the flag differs from isDispatchAvailable. Example: viewed user 5
   * and signed-in user 5 give false, so passing true sends the cached game id with 0. Passing
   * false while they differ sends the signed-in user id. The cached game must already be loaded,
   * for instance by getGame.
   */
  public void setDispatchAvailable(boolean flag) {
    if(flag != this.isDispatchAvailable()) {
      Action action;
      if(flag) {
        action = (new ModifySessionRequest(this.cachedGame.id, 0L)).toModifySessionEvent();
      } else {
        action = (new ModifySessionRequest(this.cachedGame.id, this.settings.getUserId())).toModifySessionEvent();
      }

      this.sendToGamesService(action);
    }

  }

  public void unregisterReceiver(BroadcastHub.BroadcastListener listener) {
    this.eventBus.unsubscribe(listener);
  }

  /**
   * Unlike resetGameAndRefresh, keeps the cached game and notifies no game listeners.
   */
  public void resetSession() {
    this.settings.setAppUser(this.getAppUser());
    this.popBackStack();
    this.showScreen(new ScreenDestination.HomeDestination(), false);
  }

  /**
   * The event bus calls this to find where subscribed actions are delivered.
   */
  @Override
  public ActionListener getReceiver() {
    return this.actionReceiver;
  }

  public void addGameListener(SessionController.GameListener listener) {
    this.gameListeners.add(listener);
  }

  public void popBackStack() {
    if(this.view != null) {
      this.view.popBackStack();
    }

  }

  public void disableContactCopy() {
    this.contactCopy.disable(this.settings.getEmail());
  }

  public void sendToGamesService(Action action) {
    this.broadcaster.send(action, GamesService.class);
  }

  public void sendToLongRunningService(Action action) {
    this.broadcaster.send(action, GamesService.class);
  }

  /**
   * Never returns null. When the database has no row for the session's games id, a new empty Game
   * is returned and not cached, so the next call queries again.
   */
  public Game getGame() {
    if(this.cachedGame == null || this.cachedGame.id != this.settings.getGamesId()) {
      LocalQuery query = new GameQuery();
      query.addParam(QueryParams.of("games_id", Long.toString(this.settings.getGamesId())));
      List result = query.execute(this.database);
      // Returning here leaves any stale cachedGame in place; the id check in the condition keeps
      // it from being returned.
      if(result.isEmpty()) {
        return new Game();
      }

      Game game = (Game)result.get(0);
      this.getAppUser().findUserGame(game.id);
      this.cachedGame = game;
    }

    return this.cachedGame;
  }

  public FileStore getFileStore() {
    return this.fileStore;
  }

  /**
   * Order of choice: the game's zone identifier, then a fixed zone built from its name and offset
   * in milliseconds, then the device default. Example: empty identifier, name "EST" and offset
   * -18000000 give a fixed zone five hours behind UTC. An identifier that TimeZone does not know
   * yields GMT.
   */
  public TimeZone getTimeZone() {
    Game game = this.getGame();
    if(!TextUtils.isEmpty(game.timeZoneIdentifier)) {
      return TimeZone.getTimeZone(game.timeZoneIdentifier);
    } else {
      return !TextUtils.isEmpty(game.timeZoneName)?new SimpleTimeZone(game.timeZoneUtcOffsetMillis, game.timeZoneName):TimeZone.getDefault();
    }
  }

  /**
   * Built on each call, so a change of game also changes the zone; the pattern gives full weekday,
   * full month name and day of month.
   */
  public DateFormat getDateFormat() {
    return DateFormats.createDateFormatWithZone("EEEE, MMMM d", this.getTimeZone());
  }

  /**
   * Twelve-hour clock with minutes and an AM/PM marker, in the game's zone.
   */
  public DateFormat getTimeFormat() {
    return DateFormats.createDateFormatWithZone("h:mm a", this.getTimeZone());
  }

  public ContentStore getDatabase() {
    return this.database;
  }

  public SessionStore getSettings() {
    return this.settings;
  }

  /**
   * Queries the database on every call with no caching, and returns a new empty AppUser rather
   * than null when the session's user has no row.
   */
  public AppUser getAppUser() {
    List results = (new AppUserQuery(this.settings.getUserId())).execute(this.database);
    if(!results.isEmpty()) {
      return (AppUser)results.get(0);
    } else {
      return new AppUser();
    }
  }

  public long getUserId() {
    return this.settings.getUserId();
  }

  public DeepLinkHandler getDeepLinkHandler() {
    return this.deepLinkHandler;
  }

  public MainView getView() {
    return this.view;
  }

  /**
   * Passing null turns the screen and navigation methods into no-ops until a view is set again.
   */
  public void setView(MainView view) {
    this.view = view;
  }

  /**
   * Called by notifyGameListeners after a game sync or session change, with the game getGame
   * returns at that moment.
   */
  public interface GameListener {
    void onGameUpdated(Game game);
  }

  public interface SessionMarker {
  }
}
