package buffers;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * A non nullable resource wrapping a byte array.
 */
public class ByteArrayResource implements Resource {
    private final byte[] bytes;

    /**
     * Null is rejected here, so get and getSize never see a null array.
     */
    public ByteArrayResource(byte[] arr) {
        this.bytes = Preconditions.checkNotNull(arr);
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    /**
     * Returns the array itself, so writes through it change this resource.
     */
    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }
}
