/*
 * Turns a link with the "app" scheme into one call on a DeepLinkListener, chosen by its "action"
 * query parameter and given the numeric "eventId". A link whose scheme differs is refused so other
 * handlers can try it. A matching link is always consumed, even when it reaches no listener.
 */
package app.core;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

public class DeepLinkHandler implements UriHandler {

  private final DeepLinkListener listener;

  DeepLinkHandler(DeepLinkListener listener) {
    this.listener = listener;

  }

  @Override
  public boolean handleUri(FragmentActivity activity, Uri uri) {
    // The scheme test is case-sensitive, so a link with "APP" as its scheme is refused.
    if ("app".equals(uri.getScheme())) {
      String eventId = uri.getQueryParameter("eventId");
      if (eventId != null) {
        String action = uri.getQueryParameter("action");
        try {
          if ("created".equals(action)) {
            // A non-numeric eventId triggers no listener call, like a missing one. An unknown or
            // missing action never parses it.
            listener.onCreated(activity, Long.parseLong(eventId));
          } else if ("updated".equals(action)) {
            listener.onUpdated(activity, Long.parseLong(eventId));
          } else if ("deleted".equals(action)) {
            listener.onDeleted(activity, Long.parseLong(eventId));
          } else {
            listener.onOtherAction(activity);
          }
        } catch (NumberFormatException e) {
          // The link is consumed without a listener call.
        }
      }
      // Reached with or without an eventId, so "app" links never fall through to another handler.
      return true;
    }
    return false;
  }

  public interface DeepLinkListener {

    void onCreated(FragmentActivity activity, Long eventId);

    void onUpdated(FragmentActivity activity, Long eventId);

    void onDeleted(FragmentActivity activity, Long eventId);

    void onOtherAction(FragmentActivity activity);
  }
}
