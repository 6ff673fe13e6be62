/*
 * Pins the default time zone to Denver for each test and restores the device's zone afterwards, so
 * the zone name and date format are the same on every machine.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SessionController;
import com.soltevex.teamleader.GamesApplication;

/**
 * Events formatted with the application's session controller, with no game stored, so the
 * session's zone is the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

  private TimeZone deviceZone;

  @Before
  public void setUp() {
    deviceZone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(deviceZone);
  }

  @Test
  public void zoneNameWithoutEventZoneAndSessionDate() {
    SessionController session = ((GamesApplication) RuntimeEnvironment.getApplication()).getSessionController();
    Event event = new Event();
    // 2026-01-05 12:00 in Denver
    event.startTime = new Date(1767639600000L);
    // The event has no zone of its own, so the name comes from the session zone, here the pinned
    // default.
    assertEquals("Mountain Standard Time", event.formatTimeZoneName(session));
    // The session's date format gives the weekday, month and day, without the year.
    assertEquals("Monday, January 5", session.getDateFormat().format(event.startTime));
  }
}
