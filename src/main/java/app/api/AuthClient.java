/*
 * Signs a user in: builds an AuthRequest from the stored key, locale and game id, runs it through
 * the given HttpClient and copies what the request parsed into a new AuthResult. When execute
 * throws, succeeded and authenticated stay false and games stays an empty list.
 */
package app.api;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.jalvovia.HttpClient;
import net.jalvovia.HttpResponse;
import net.jalvovia.RequestException;

public class AuthClient {

  private String appKey;
  private Locale locale;
  private long gameId;

  public AuthClient(String appKey, Locale locale, long gameId) {
    this.appKey = appKey;
    this.locale = locale;
    this.gameId = gameId;
  }

  public AuthResult signIn(HttpClient client, String username, String password) {
    AuthResult result = new AuthResult();
    AuthRequest request = new AuthRequest(appKey, username, password, locale, gameId);
    try {
      HttpResponse response = client.execute(request);
      // Only HTTP 200 counts as success here; authenticated is judged separately, from the parsed
      // body.
      result.succeeded = HttpURLConnection.HTTP_OK == response.statusCode;
      result.error = request.getError();
      result.token = request.getToken();
      result.user = request.getUser();
      result.game = request.getGame();
      result.authenticated = request.isAuthenticated();
      result.games = request.getGames();
    } catch (RequestException e) {
      // the result keeps its defaults when the request fails
    }

    return result;
  }
}
