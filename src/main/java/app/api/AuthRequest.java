/*
 * Posts sign-in credentials as JSON and keeps what the reply yields. buildJson writes the request
 * body. parseJson hands the reply to an AuthResponseParser and copies its token, user, game, game
 * list, error and authenticated flag into fields. AuthClient reads those fields through the
 * package-private getters after execute. Before a reply is parsed, the getters return null or
 * false, except getGames.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Contact;
import app.model.Game;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonRequest;

public class AuthRequest extends JsonRequest {

  private String appKey;
  private String username;
  private String password;
  private Locale locale;
  private String error;
  private Game game;
  private boolean authenticated;
  private String token;
  private Contact user;
  private long gameId;
  private List<Game> games;

  AuthRequest(String appKey, String username, String password, Locale locale, long gameId) {
    super("https://api.app.example/api/auth");
    setMethod(HttpRequest.HttpMethod.POST);
    this.appKey = appKey;
    this.username = username;
    this.password = password;
    this.locale = locale;
    this.gameId = gameId;
    // Starts as an empty list so getGames returns no games rather than null if no body is parsed.
    this.games = new ArrayList<>();
  }

  public String getError() {
    return error;
  }

  @Override
  public String buildJson(JSONObject json) throws JSONException {
    json.put("appKey", appKey);
    json.put("username", username);
    json.put("password", password);
    json.put("locale", locale.toString());
    // A gameId of zero or less counts as absent and is left out, so 0 sends only the key,
    // credentials and locale.
    if (gameId > 0) {
      json.put("gameId", gameId);
    }

    return json.toString();
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {

    AuthResponseParser parser = new AuthResponseParser();
    parser.read(reader);

    authenticated = parser.isAuthenticated();
    error = parser.getError();
    token = parser.getToken();
    user = parser.getUser();
    game = parser.getGame();
    games = parser.getGames();
  }

  Game getGame() {
    return game;
  }

  String getToken() {
    return token;
  }

  Contact getUser() {
    return user;
  }

  List<Game> getGames() {
    return games;
  }

  boolean isAuthenticated() {
    return authenticated;
  }
}
