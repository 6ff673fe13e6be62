/*
 * Sends page views and app opens to Firebase Analytics as parameterless events, turning each page
 * title into an event name.
 */
package app.core;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker implements AnalyticsTracker {

  private FirebaseAnalytics analytics;

  public FirebaseTracker(Context context) {
    analytics = FirebaseAnalytics.getInstance(context);
  }

  @Override
  public void trackPage(String pageTitle) {
    // Example: "Game: Details" becomes "Game__Details", so it is logged as "page_Game__Details".
    String name = pageTitle.replace(":", "_").replace(" ", "_");
    // Capping at 35 characters keeps the name, after the five-character "page_" prefix, within 40
    // characters.
    name = name.substring(0, Math.min(name.length(), 35));
    analytics.logEvent("page_" + name, null);
  }

  @Override
  public void trackAppOpen() {
    analytics.logEvent("app_open", null);
  }
}
