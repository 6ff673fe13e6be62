/*
 * Feeds a decoder subclass captions out of time order, including end-of-stream and decode-only
 * flags. It checks which subtitles the base decoder releases as the playback position advances.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSubtitleDecoderTest {

  /** Decodes each caption into a cue ordered by its time; captions at time 40 give nothing. */
  private static final class TimeDecoder extends BaseSubtitleDecoder {
    final List<Long> decoded = new ArrayList<>();
    final List<LayoutOrderKey> cues = new ArrayList<>();
    /**
     * Time of the latest decoded caption; a value of 40 makes isNewSubtitleDataAvailable false, so
     * that caption yields no output.
     */
    private long last;

    @Override public String getName() {
      return "TimeDecoder";
    }

    @Override protected boolean isNewSubtitleDataAvailable() {
      return last != 40;
    }

    @Override protected void decode(SubtitleInputBuffer inputBuffer) {
      last = inputBuffer.timeUs;
      decoded.add(last);
      // The caption time is the key's last argument, which sets the cue order checked below.
      cues.add(new LayoutOrderKey("c" + last, null, 0, 0, 0, 0, 0, 1, false, 0, (int) last));
    }

    @Override protected Subtitle createSubtitle() {
      // Cues are never cleared, so each new subtitle holds every cue decoded so far.
      List<LayoutOrderKey> sorted = new ArrayList<>(cues);
      Collections.sort(sorted);
      return new StaticSubtitle(sorted);
    }
  }

  private static void queue(TimeDecoder decoder, long timeUs, int flag) {
    // Each caption takes an input buffer from the decoder and hands it back with its time and flag
    // set.
    SubtitleInputBuffer input = decoder.dequeueInputBuffer();
    input.timeUs = timeUs;
    input.addFlag(flag);
    decoder.queueInputBuffer(input);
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

    // At position 25 only the captions at 10 and 20 are released; 30 waits.
    decoder.setPositionUs(25);
    SubtitleOutputBuffer first = decoder.dequeueOutputBuffer();
    assertEquals(10, first.getEventTime(0));
    // Time 9 comes before the first event at 10, so no cue is active.
    assertTrue(first.getCues(9).isEmpty());
    first.release();
    SubtitleOutputBuffer second = decoder.dequeueOutputBuffer();
    // Cues come out highest order first.
    assertEquals("c20", second.getCues(20).get(0).text);
    assertEquals("c10", second.getCues(20).get(1).text);
    // The caption at 30 is still past the position, so nothing more is ready.
    assertNull(decoder.dequeueOutputBuffer());

    second.release();
    decoder.setPositionUs(100);
    assertEquals(30, decoder.dequeueOutputBuffer().getEventTime(0));
    // 40 is decoded but dropped; end of stream sorts after every caption.
    assertTrue(decoder.dequeueOutputBuffer().isEndOfStream());
    // 15 was decode-only and 5 ended the stream, so neither reached decode.
    assertEquals(Arrays.asList(10L, 20L, 30L, 40L), decoder.decoded);
  }
}
