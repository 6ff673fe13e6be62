package app.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reminders.Reminders;
import util.ValueParser;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

  @Test
  public void dateFormatsReadApiTimesAsUtcAndShowThemInTheGivenZone() throws Exception {
    TimeZone deviceZone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
    try {
      checkDateFormats();
    } finally {
      TimeZone.setDefault(deviceZone);
    }
  }

  private void checkDateFormats() throws Exception {
    Date sent = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm").parse("07/01/2024 18:30");
    assertEquals(1719858600000L, sent.getTime());
    TimeZone newYork = TimeZone.getTimeZone("America/New_York");
    assertEquals("2:30 PM", DateFormats.createDateFormatWithZone("h:mm a", newYork).format(sent)
        .replace('\u202f', ' '));
    assertEquals("Eastern Daylight Time",
        DateFormats.createDateFormatWithZone("zzzz", newYork).format(sent));
    // Plain dates stay in the device zone: local midnight keeps its day.
    Date day = new GregorianCalendar(2024, 6, 1).getTime();
    assertEquals("07/01/2024", DateFormats.createDateFormat("MM/dd/yyyy").format(day));
    assertEquals(day, DateFormats.createDateFormat("MM/dd/yyyy").parse("07/01/2024"));
  }

  @Test
  public void contrastColorIsBlackOnLightAndWhiteOnDark() {
    assertEquals(Color.BLACK, ColorContrast.contrastColor(Color.WHITE));
    assertEquals(Color.BLACK, ColorContrast.contrastColor(0xFFFFEB3B));
    assertEquals(Color.BLACK, ColorContrast.contrastColor(0xFF808080));
    assertEquals(Color.WHITE, ColorContrast.contrastColor(0xFF7F7F7F));
    assertEquals(Color.WHITE, ColorContrast.contrastColor(0xFF3F51B5));
  }

  @Test
  public void valueParserFallsBackToZero() {
    assertEquals(0, ValueParser.parseInt(null));
    assertEquals(0, ValueParser.parseInt(""));
    assertEquals(0, ValueParser.parseInt("12abc"));
    assertEquals(42, ValueParser.parseInt(" 42 "));
    assertEquals(0.0, ValueParser.parseDouble(null), 0);
    assertEquals(0.0, ValueParser.parseDouble("north"), 0);
    assertEquals(37.5665, ValueParser.parseDouble("37.5665"), 0);
  }

  @Test
  public void videoUtilsFindYouTubeAndVimeoIds() {
    String shortLink = VideoUtils.normalizeVideoUrl(" youtu.be/dQw4w9WgXcQ ");
    assertEquals("https://youtu.be/dQw4w9WgXcQ", shortLink);
    assertEquals("dQw4w9WgXcQ", VideoUtils.getYouTubeId(shortLink));
    String watch = "https://m.youtube.com/watch?v=abc_-123&t=10";
    assertTrue(VideoUtils.isYouTubeUrl(watch));
    assertEquals("abc_-123", VideoUtils.getYouTubeId(watch));
    assertEquals("xyz", VideoUtils.getYouTubeId("https://www.youtube.com/embed/xyz"));
    assertNull(VideoUtils.getYouTubeId("https://www.youtube.com/channel/"));
    assertTrue(VideoUtils.isVimeoUrl("https://player.vimeo.com/video/76979871"));
    assertEquals("76979871", VideoUtils.getVimeoId("https://player.vimeo.com/video/76979871"));
    assertEquals("123", VideoUtils.getVimeoId("https://vimeo.com/channels/staffpicks/123"));
    assertNull(VideoUtils.getVimeoId("https://vimeo.com/about"));
    assertFalse(VideoUtils.isYouTubeUrl("https://example.com/clip.mp4"));
    assertFalse(VideoUtils.isVimeoUrl("https://notvimeo.com/1"));
  }

  @Test
  public void remindersAreKeptPerAccount() {
    Reminders reminders = new Reminders(RuntimeEnvironment.getApplication());
    reminders.enable("a@example.com");
    assertTrue(reminders.isEnabled("a@example.com"));
    assertFalse(reminders.isEnabled("b@example.com"));
    reminders.disable("a@example.com");
    assertFalse(reminders.isEnabled("a@example.com"));
  }
}
