/*
 * Decodes one PGS subtitle sample, zlib-compressed or raw, into bitmap cues. decode first tries to
 * inflate the sample into a reused array, then walks its segments, each a type byte followed by a
 * two-byte size. Palette, object and presentation segments go to a DecodeState that accumulates
 * them until an end-of-display-set segment builds a Cue and clears that state. The cues are
 * returned in a StaticSubtitle. The parse buffer, inflater and inflated array are shared between
 * calls on the same instance.
 */
package subtitle.pgs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

/**
 * A subtitle decoder for samples in the PGS format.
 */
public final class PgsDecoder extends SimpleSubtitleDecoder {

  /**
   * Wraps either the inflated bytes or the raw sample, depending on what inflate returns.
   */
  private final ParsableByteArray buffer;
  private final DecodeState decoderState;

  private Inflater inflater;
  /**
   * Created at the size of the first compressed input and doubled as needed; it keeps its grown
   * size for later calls.
   */
  private byte[] inflated;
  private int inflatedLength;

  public PgsDecoder() {
    super("PgsDecoder");
    buffer = new ParsableByteArray();
    decoderState = new DecodeState();
  }

  /**
   * @param buffer  The buffer to inflate.
   * @param limit   The limit of compressed data.
   * @return True if the data was zlib compressed and fully inflated, false otherwise.
   */
  private boolean inflate(byte[] buffer, int limit) {
    // Input that is empty or does not start with the zlib CMF byte is treated as uncompressed.
    if (limit == 0 || buffer[0] != (byte) 0x78 /* CMF */) {
      return false;
    } else if (inflater == null) {
      inflater = new Inflater();
      inflated = new byte[limit];
    }
    // else, use 'inflater' and the size of 'inflated' from previous call

    inflatedLength = 0;
    inflater.setInput(buffer, 0, limit);
    try {
      // Stops when the stream ends, when a preset dictionary is needed, or when the input runs
      // out. For example, a 100-byte input that inflates to 350 bytes grows the array from 100 to
      // 200 to 400 bytes.
      while (!inflater.finished() && !inflater.needsDictionary() && !inflater.needsInput()) {
        if (inflatedLength == inflated.length) {
          inflated = Arrays.copyOf(inflated, inflated.length * 2);
        }
        inflatedLength += inflater.inflate(inflated, inflatedLength, inflated.length - inflatedLength);
      }
      // A truncated or dictionary-dependent stream returns false, so decode parses the raw bytes
      // instead.
      return inflater.finished();
    } catch (DataFormatException dfe) {
      return false;
    } finally {
      // Resetting lets the same Inflater take the next sample's input.
      inflater.reset();
    }
  }

  @Override
  protected Subtitle decode(byte[] data, int size, boolean reset) {
    if (inflate(data, size)) {
      buffer.reset(inflated, inflatedLength);
    } else {
      buffer.reset(data, size);
    }

    // State is cleared for every sample whether or not reset is set, so a display set split across
    // samples is not joined.
    decoderState.reset();
    List<Cue> cues = new ArrayList<>();
    // Three bytes is the smallest segment header: one type byte and a two-byte size.
    while (buffer.bytesLeft() >= 3) {
      Cue cue = parseSegment(buffer, decoderState);
      if (cue != null) {
        cues.add(cue);
      }
    }

    return new StaticSubtitle(Collections.unmodifiableList(cues));
  }

  private static Cue parseSegment(ParsableByteArray buffer, DecodeState state) {
    int limit = buffer.limit();
    int segmentType = buffer.readUnsignedByte();
    int segmentSize = buffer.readUnsignedShort();

    int nextSegmentStartPosition = buffer.getPosition() + segmentSize;
    // A segment whose declared size runs past the data ends the parse, because the position moves
    // to the limit and the loop condition fails.
    if (nextSegmentStartPosition > limit) {
      buffer.setPosition(limit);
      return null;
    }

    Cue cue = null;
    switch (segmentType) {
      case 0x14: // PaletteDefinitionSegment
        state.readPalette(buffer, segmentSize);
        break;
      case 0x15: // ObjectDefinitionSegment
        state.readObjectData(buffer, segmentSize);
        break;
      case 0x16: // PresentationCompositionSegment
        state.readPresentation(buffer, segmentSize);
        break;
      case 0x80: // EndOfDisplaySetSegment
        cue = state.buildBitmap();
        state.reset();
        break;
    }

    // Jumping to the computed start keeps parsing aligned, even when a reader returned early or
    // the segment type is unknown.
    buffer.setPosition(nextSegmentStartPosition);

    return cue;
  }

  private static final class DecodeState {
    // Video dimensions.
    private int videoWidth;
    private int videoHeight;

    // Objects data.
    private boolean paletteReady;
    private final int[] palette;
    private int width;
    private int height;
    private final ParsableByteArray imageBuffer;

    // Window position on video.
    private int windowX;
    private int windowY;

    public DecodeState() {
      palette = new int[256];
      imageBuffer = new ParsableByteArray();
    }

    /**
     * Parses Presentation Composition Segment as defined in Blu-ray subtitle format.
     */
    private void readPresentation(ParsableByteArray buffer, int size) {
      // 19 bytes covers the fields read: width 2, height 2, 11 skipped, x 2, y 2.
      if (size < 19) {
        return;
      }
      videoWidth = buffer.readUnsignedShort();
      videoHeight = buffer.readUnsignedShort();
      buffer.skipBytes(11);
      windowX = buffer.readUnsignedShort();
      windowY = buffer.readUnsignedShort();
    }

    /**
     * Parses Palette Definition Segment as defined in Blu-ray subtitle format.
     */
    private void readPalette(ParsableByteArray buffer, int size) {
      // A palette segment is a 2-byte header plus 5 bytes per entry, so its size leaves remainder
      // 2. For example, size 17 holds 3 entries, and 17 / 5 = 3.
      if ((size % 5) != 2) {
        return;
      }
      buffer.skipBytes(2);
      // Indexes the segment does not set stay 0, which is fully transparent.
      Arrays.fill(palette, 0);
      int entryCount = size / 5;
      for (int i = 0; i < entryCount; i++) {
        int index = buffer.readUnsignedByte();
        int y = buffer.readUnsignedByte();
        int cr = buffer.readUnsignedByte();
        int cb = buffer.readUnsignedByte();
        int alpha = buffer.readUnsignedByte();
        // Converts YCrCb to RGB, clamping each channel to 0..255 and packing it with alpha as
        // ARGB.
        double r = y + (cr - 128) * 1.402;
        double g = y - (cb - 128) * 0.34414 - (cr - 128) * 0.71414;
        double b = y + (cb - 128) * 1.772;
        palette[index] =
            /* a= */ (alpha << 24)
                | (Util.constrainValue((int) r, 0, 255) << 16)
                | (Util.constrainValue((int) g, 0, 255) << 8)
                | Util.constrainValue((int) b, 0, 255);
      }
      paletteReady = true;
    }

    /**
     * Parses Object data Definition Segment as defined in Blu-ray subtitle format.
     */
    private void readObjectData(ParsableByteArray buffer, int size) {
      // Four bytes covers the 2-byte object id, the 1-byte version and the sequence flag byte.
      if (size < 4) {
        return;
      }
      buffer.skipBytes(3); // objectId[2], objectVersionId[1]
      boolean isBaseFragment = (buffer.readUnsignedByte() & 0x80) != 0;
      int packetSize = size - 4;
      // Only the first fragment carries the 3-byte data length and the width and height. That
      // length counts the 4 size bytes, so its pixel data starts after 4 + 7 = 11 bytes.
      if (isBaseFragment) {
        if (packetSize < 7) {
          return;
        }

        int imageDataSize = buffer.readUnsignedInt24();
        if (imageDataSize < 4) {
          return;
        }
        width = buffer.readUnsignedShort();
        height = buffer.readUnsignedShort();
        imageBuffer.reset(imageDataSize - 4);
        packetSize = size - 11;
      }

      int imagePosition = imageBuffer.getPosition();
      int imageLimit = imageBuffer.limit();
      // Fragments append where the last one stopped, capped at the space left. For example, a data
      // length of 1004 gives a 1000-byte buffer; a first segment of size 511 copies 500 bytes, and
      // a following segment of size 504 copies the last 500.
      if (imagePosition < imageLimit && packetSize > 0) {
        int copyBytes = Math.min(packetSize, imageLimit - imagePosition);
        buffer.readBytes(imageBuffer.getData(), imagePosition, copyBytes);
        imageBuffer.setPosition(imagePosition + copyBytes);
      }
    }

    private Cue buildBitmap() {
      // A cue is built only when the video size, the object size and the palette are known and the
      // object data is completely received.
      if (videoWidth == 0
          || videoHeight == 0
          || width == 0
          || height == 0
          || imageBuffer.limit() == 0
          || imageBuffer.getPosition() != imageBuffer.limit()
          || !paletteReady) {
        return null;
      }
      imageBuffer.setPosition(0);
      int[] colors = new int[width * height];
      int colorsIndex = 0;
      while (colorsIndex < colors.length) {
        int colorIndex = imageBuffer.readUnsignedByte();
        if (colorIndex != 0) {
          // Single color pixel
          colors[colorsIndex++] = palette[colorIndex];
        } else {
          // Runs of color index 0 are escaped: switch byte 0 is an end of line and writes nothing,
          // bit 0x40 selects a 14-bit length, and bit 0x80 reads an explicit palette index,
          // otherwise the pixel value is 0. For example, bytes 00 C1 2C 05 give 300 pixels of
          // palette[5].
          int switchBits = imageBuffer.readUnsignedByte();
          if (switchBits != 0) {
            // Single color string or EOL
            int runLength = (switchBits & 0x40) == 0 ? (switchBits & 0x3F)
                : (((switchBits & 0x3F) << 8) | imageBuffer.readUnsignedByte());
            int color = (switchBits & 0x80) == 0 ? 0 : palette[imageBuffer.readUnsignedByte()];
            // Clamping keeps an overlong run from writing past the pixel array.
            runLength = Math.min(runLength, colors.length - colorsIndex);
            Arrays.fill(colors, colorsIndex, colorsIndex + runLength, color);
            colorsIndex += runLength;
          }
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);

      // Position, line and size are fractions of the video dimensions, anchored at the window's
      // top-left corner.
      return new Cue.Builder().setBitmap(bitmap)
          .setPosition((float) windowX / videoWidth).setPositionAnchor(Cue.ANCHOR_TYPE_START)
          .setLine((float) windowY / videoHeight, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_START)
          .setSize((float) width / videoWidth)
          .setBitmapHeight((float) height / videoHeight).build();
    }

    /**
     * Clears everything buildBitmap checks, but leaves the palette contents, which readPalette
     * overwrites.
     */
    public void reset() {
      videoWidth = 0;
      videoHeight = 0;
      windowX = 0;
      windowY = 0;
      width = 0;
      height = 0;
      imageBuffer.reset(0);
      paletteReady = false;
    }
  }
}
