/*
 * Builds PGS display sets byte by byte and checks that PgsDecoder turns them into one bitmap cue,
 * placed and sized as fractions of the video. This is tested both through the decoder's buffer
 * queue and by calling decode directly. The same 4 by 2 image is used throughout: whole, split
 * into two object fragments, or zlib-compressed. The last test breaks the data in several ways and
 * expects no cue.
 */
package subtitle.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgsDecoderTest {

  /**
   * Opaque white in ARGB, the colour that palette entry 1 decodes to.
   */
  private static final int W = 0xFFFFFFFF;
  // 4x2 image, run-length coded: one pixel, a coloured run of 3, end of line, a transparent run
  // of 2, a long-form coloured run of 2.
  private static final int[] IMAGE = {1, 0, 0x83, 1, 0, 0, 0, 0x02, 0, 0xC0, 0x02, 1};

  /**
   * Segment framing is a type byte, then the payload length as two big-endian bytes, then the
   * payload; write keeps only the low 8 bits of each int. A 19-byte payload thus becomes type, 0,
   * 19, and 22 bytes in all.
   */
  private static void segment(ByteArrayOutputStream out, int type, int... payload) {
    out.write(type);
    out.write(payload.length >> 8);
    out.write(payload.length);
    for (int b : payload) out.write(b);
  }

  /** A display set on a 100x50 video, window at (25, 10), white palette entry 1. */
  private static ByteArrayOutputStream displaySet(boolean palette, int[]... objectFragments) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Segment types as PGS defines them: 0x16 composition, 0x14 palette, 0x15 object, 0x80 end of
    // set. This 19-byte composition takes 22 bytes and the palette segment 10, offsets the
    // truncation check depends on.
    segment(out, 0x16, 0, 100, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 10);
    if (palette) segment(out, 0x14, 0, 0, 1, 255, 128, 128, 255);
    for (int[] fragment : objectFragments) segment(out, 0x15, fragment);
    segment(out, 0x80);
    return out;
  }

  /** An object fragment: id, version, sequence flag, then (base only) 24-bit length and size. */
  private static int[] object(boolean base, int from, int to) {
    // A base fragment's head is id 2, version 1, flag 1, length 3, width 2 and height 2 bytes; a
    // continuation carries only the first four.
    int head = base ? 11 : 4;
    int[] f = new int[head + to - from];
    f[3] = base ? 0x80 : 0x40;
    if (base) {
      // Counts the 4 width and height bytes plus all 12 image bytes, so 16, even when this
      // fragment carries only part of the image.
      int length = IMAGE.length + 4;
      f[4] = length >> 16; f[5] = (length >> 8) & 0xFF; f[6] = length & 0xFF;
      f[8] = 4; f[10] = 2;
    }
    System.arraycopy(IMAGE, from, f, head, to - from);
    return f;
  }

  private static List<Cue> decode(byte[] data) {
    // Calls decode directly on this thread, with no reset, and takes the cues at time 0.
    return new PgsDecoder().decode(data, data.length, false).getCues(0);
  }

  private static void assertImageCue(List<Cue> cues) {
    assertEquals(1, cues.size());
    Cue cue = cues.get(0);
    assertEquals(0.25f, cue.position, 0f);
    assertEquals(0.2f, cue.line, 0f);
    assertEquals(Cue.LINE_TYPE_FRACTION, cue.lineType);
    assertEquals(0.04f, cue.size, 0f);
    assertEquals(0.04f, cue.bitmapHeight, 0f);
    Bitmap bitmap = cue.bitmap;
    assertEquals(4, bitmap.getWidth());
    assertEquals(2, bitmap.getHeight());
    int[] expected = {W, W, W, W, 0, 0, W, W};
    // Pixel i is column i % 4 of row i / 4; transparent pixels read 0.
    for (int i = 0; i < 8; i++) assertEquals(expected[i], bitmap.getPixel(i % 4, i / 4));
  }

  @Test
  public void decodesDisplaySetIntoBitmapCue() throws Exception {
    byte[] data = displaySet(true, object(true, 0, IMAGE.length)).toByteArray();
    PgsDecoder decoder = new PgsDecoder();
    SubtitleInputBuffer input = decoder.dequeueInputBuffer();
    input.ensureSpaceForWrite(data.length);
    input.data.put(data);
    input.flip();
    decoder.queueInputBuffer(input);
    SubtitleOutputBuffer output;
    long deadline = System.currentTimeMillis() + 5000;
    // The decoder works on its own thread, so output appears later. If 5 seconds pass, output
    // stays null and getCues fails the test.
    while ((output = decoder.dequeueOutputBuffer()) == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    assertImageCue(output.getCues(0));
    decoder.release();
  }

  @Test
  public void inflatesZlibAndJoinsObjectFragments() {
    // 5 image bytes go in the first fragment and the other 7 in a continuation, which the decoder
    // must join. The raw set is 68 bytes (22 + 10 + 19 + 14 + 3), so 200 leaves room for its
    // deflated form.
    byte[] raw = displaySet(true, object(true, 0, 5), object(false, 5, IMAGE.length)).toByteArray();
    Deflater deflater = new Deflater();
    deflater.setInput(raw);
    deflater.finish();
    byte[] compressed = new byte[200];
    int length = deflater.deflate(compressed);
    // A default Deflater writes a zlib stream whose first byte is 0x78, so the decoder gets
    // zlib-wrapped input, not raw deflate.
    assertEquals(0x78, compressed[0]);
    byte[] data = new byte[length];
    System.arraycopy(compressed, 0, data, 0, length);
    assertImageCue(decode(data));
  }

  @Test
  public void incompleteOrOverlongDataGivesNoCueButOverlongRunsAreClipped() {
    // Without a palette segment there is no cue.
    assertTrue(decode(displaySet(false, object(true, 0, IMAGE.length)).toByteArray()).isEmpty());
    // The declared length is 16 but only 5 image bytes follow, with no continuation, so the object
    // is incomplete.
    assertTrue(decode(displaySet(true, object(true, 0, 5)).toByteArray()).isEmpty());
    // The composition and palette segments put the object segment's type at byte 32. Byte 33 is
    // the high byte of its length, which 0x7F raises above 32,000.
    byte[] truncated = displaySet(true, object(true, 0, IMAGE.length)).toByteArray();
    truncated[22 + 10 + 1] = 0x7F; // object segment's size reaches beyond the end
    assertTrue(decode(truncated).isEmpty());

    int[] run = object(true, 0, 4);
    run[11] = 0; run[12] = 0xBF; run[13] = 1; run[14] = 0; // coloured run of 63 on 8 pixels
    // Declared length 8: the 4 size bytes plus the 4 run bytes just written, so the object is
    // complete.
    run[4] = 0; run[5] = 0; run[6] = 8;
    List<Cue> cues = decode(displaySet(true, run).toByteArray());
    // The last of the 8 pixels is white, so the run fills the bitmap and the excess is dropped
    // instead of the cue being refused.
    assertEquals(W, cues.get(0).bitmap.getPixel(3, 1));
  }
}
