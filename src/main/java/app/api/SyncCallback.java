/*
 * Hooks a sync request exposes: its HTTP request, start and response callbacks, and its success
 * and error.
 */
package app.api;

import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;

public interface SyncCallback {
  String getError();
  void onResponse(HttpResponse response);
  void onStart();
  HttpRequest getRequest();
  boolean isSuccess();
}
