/*
 * Contract for recording page views and app opens with an analytics backend.
 */
package app.core;

public interface AnalyticsTracker {

  void trackPage(String title);
  void trackAppOpen();
}
