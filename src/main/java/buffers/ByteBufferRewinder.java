/*
 * Lets Glide read a ByteBuffer again from its start. The factory wraps each buffer it is given,
 * and every rewindAndGet moves that same buffer back to position 0. Cleanup releases nothing.
 */
package buffers;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements DataRewinder {

  private final ByteBuffer byteBuffer;

  public ByteBufferRewinder(ByteBuffer byteBuffer) {
    this.byteBuffer = byteBuffer;
  }

  /**
   * Rewinds to position 0 on each call so every caller reads from the start; the limit is left
   * unchanged.
   */
  @Override
  public ByteBuffer rewindAndGet() {
    ((Buffer) byteBuffer).position(0);
    return byteBuffer;
  }

  @Override
  public void cleanup() {
    // Do nothing
  }

  public static class Factory implements DataRewinder.Factory {

    @Override
    public Class getDataClass() {
      return ByteBuffer.class;
    }

    @Override
    public DataRewinder build(Object byteBuffer) {
      // The cast expects only objects of getDataClass, a ByteBuffer; any other type throws
      // ClassCastException.
      return wrap((ByteBuffer) byteBuffer);
    }

    public DataRewinder wrap(ByteBuffer byteBuffer) {
      return new ByteBufferRewinder(byteBuffer);
    }
  }
}
