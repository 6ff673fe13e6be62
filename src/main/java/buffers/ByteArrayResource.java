package buffers;

import util.Preconditions;

import resource.Resource;

/**
 * A non nullable resource wrapping a byte array.
 */
public class ByteArrayResource implements Resource {
    private final byte[] bytes;

    /**
     * Null is rejected here, so get and size never see a null array.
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
    public int size() {
        return bytes.length;
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }
}
