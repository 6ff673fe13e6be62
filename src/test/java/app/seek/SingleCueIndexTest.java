/*
 * Checks that SingleCueIndex presents one cue as a subtitle with a single event at time zero.
 * Before that event nothing shows, and from it on the cue shows. The shared EMPTY index shows
 * nothing at any time.
 */
package app.seek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.text.Cue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleCueIndexTest {

  @Test
  public void showsItsCueFromTimeZero() {
    Cue cue = new Cue.Builder().setText("hello").build();
    SingleCueIndex subtitle = new SingleCueIndex(cue);
    assertEquals(1, subtitle.getEventTimeCount());
    assertEquals(0, subtitle.getEventTime(0));
    // Index 0 is the next event after time -1; after time 0 no event follows, which is reported as
    // -1.
    assertEquals(0, subtitle.getNextEventTimeIndex(-1));
    assertEquals(-1, subtitle.getNextEventTimeIndex(0));
    assertTrue(subtitle.getCues(-1).isEmpty());
    assertEquals(Collections.singletonList(cue), subtitle.getCues(0));
    assertTrue(SingleCueIndex.EMPTY.getCues(5).isEmpty());
  }
}
