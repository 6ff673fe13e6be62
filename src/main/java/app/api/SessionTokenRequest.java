/*
 * Asks the server for a session token by POST and reads it from the nested "session" object of the
 * reply. The base success and error handling stays in place.
 */
package app.api;

import android.text.TextUtils;

import net.jalvovia.HttpRequest;
import net.jalvovia.JsonObjectReader;

/**
 * Requests a session token.
 */
public class SessionTokenRequest extends SimpleApiRequest {

  private String token;

  public SessionTokenRequest() {
    super("api/session");
    setMethod(HttpRequest.HttpMethod.POST);
  }

  @Override
  public boolean isSuccess() {
    // Success means a non-empty token was received, whatever the "success" flag says.
    return !TextUtils.isEmpty(token);
  }

  @Override
  protected JsonObjectReader createParser() {
    // Keeps the base success and error handlers and adds a nested "session" object whose "token"
    // is stored.
    JsonObjectReader parser = super.createParser();

    JsonObjectReader sessionParser = new JsonObjectReader();
    sessionParser.putHandler("token", new JsonObjectReader.StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        // Kept as given, so an empty string counts as no token in isSuccess.
        token = value;
      }
    });
    parser.putObject("session", sessionParser);
    return parser;
  }

  /**
   * Null until a reply with "session" and "token" has been parsed.
   */
  public String getToken() {
    return token;
  }
}
