package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import m0.e_2;
import m0.i_2;
import m0.j_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSubtitleDecoderTest {

  /** Decodes each caption into a cue ordered by its time; captions at time 40 give nothing. */
  private static final class TimeDecoder extends BaseSubtitleDecoder {
    final List<Long> decoded = new ArrayList<>();
    final List<LayoutOrderKey> cues = new ArrayList<>();
    private long last;

    @Override protected boolean canDecodeNext() {
      return last != 40;
    }

    @Override protected void decode(i_2 inputBuffer) {
      last = inputBuffer.p;
      decoded.add(last);
      cues.add(new LayoutOrderKey("c" + last, null, 0, 0, 0, 0, 0, 1, false, 0, (int) last));
    }

    @Override protected e_2 createSubtitle() {
      List<LayoutOrderKey> sorted = new ArrayList<>(cues);
      Collections.sort(sorted);
      return new StaticSubtitle(sorted);
    }
  }

  private static void queue(TimeDecoder decoder, long timeUs, int flag) {
    i_2 input = decoder.e();
    input.p = timeUs;
    input.e(flag);
    decoder.c(input);
  }

  @Test
  public void releasesQueuedCaptionsInTimeOrderOnceReached() {
    TimeDecoder decoder = new TimeDecoder();
    queue(decoder, 30, 0);
    queue(decoder, 10, 0);
    queue(decoder, 5, C.BUFFER_FLAG_END_OF_STREAM);
    queue(decoder, 40, 0);
    queue(decoder, 20, 0);
    queue(decoder, 15, C.BUFFER_FLAG_DECODE_ONLY);

    decoder.b(25);
    j_2 first = decoder.d();
    assertEquals(10, first.b(0));
    assertTrue(first.c(9).isEmpty());
    first.m();
    j_2 second = decoder.d();
    // Cues come out highest order first.
    assertEquals("c20", ((LayoutOrderKey) second.c(20).get(0)).text);
    assertEquals("c10", ((LayoutOrderKey) second.c(20).get(1)).text);
    assertNull(decoder.d());

    second.m();
    decoder.b(100);
    assertEquals(30, decoder.d().b(0));
    // 40 is decoded but dropped; end of stream sorts after every caption.
    assertTrue(decoder.d().j());
    assertEquals(Arrays.asList(10L, 20L, 30L, 40L), decoder.decoded);
  }
}
