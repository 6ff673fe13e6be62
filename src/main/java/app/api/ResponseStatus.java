/*
 * Turns either an AuthResult, or a finished SyncCallback with its response, into one status object
 * with three flags and an error.
 */
package app.api;

import java.net.HttpURLConnection;

import net.jalvovia.HttpResponse;

/**
 * Represents the status of a {@link HttpResponse} unwrapped for convenience.
 */
public class ResponseStatus {

  public boolean hasData;
  public String error;
  public boolean authenticated;
  public boolean succeeded;

  public ResponseStatus() {
  }

  public ResponseStatus(AuthResult result) {
    // For sign-in, hasData simply mirrors authenticated.
    hasData = authenticated = result.authenticated;
    succeeded = result.succeeded;
    error = result.error;
  }

  public ResponseStatus(SyncCallback request, HttpResponse response) {
    succeeded = HttpURLConnection.HTTP_OK == response.statusCode;
    // Only HTTP 401 marks the session unauthenticated; any other status, errors included, leaves
    // this true.
    authenticated = HttpURLConnection.HTTP_UNAUTHORIZED != response.statusCode;
    hasData = request.isSuccess();
    error = request.getError();
  }
}
