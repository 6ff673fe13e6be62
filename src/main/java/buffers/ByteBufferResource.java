package buffers;

import data.BufferResource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferResource implements BufferResource {

  private final ByteBuffer byteBuffer;

  public ByteBufferResource(ByteBuffer byteBuffer) {
    this.byteBuffer = byteBuffer;
  }

  /**
   * Rewinds to position 0 on each get so every caller reads from the start; the limit is left
   * unchanged.
   */
  @Override
  public ByteBuffer get() {
    ((Buffer) byteBuffer).position(0);
    return byteBuffer;
  }

  @Override
  public void recycle() {
    // Do nothing
  }

  public static class Factory implements BufferResource.ResourceFactory {

    @Override
    public Class getResourceClass() {
      return ByteBuffer.class;
    }

    @Override
    public BufferResource create(Object byteBuffer) {
      return wrap((ByteBuffer) byteBuffer);
    }

    public BufferResource wrap(ByteBuffer byteBuffer) {
      return new ByteBufferResource(byteBuffer);
    }
  }
}
