package m0;

import com.google.android.exoplayer2.C;

/**
 * Flags shared by subtitle input and output buffers.
 */
public abstract class Buffer {

    private int flags;

    // Clears the buffer.
    public void f() {
        flags = 0;
    }

    // Adds a flag, e.g. C.BUFFER_FLAG_END_OF_STREAM (4).
    public final void e(int flag) {
        flags |= flag;
    }

    // Whether the buffer is to be decoded but not shown.
    public final boolean i() {
        return (flags & C.BUFFER_FLAG_DECODE_ONLY) != 0;
    }

    // Whether the buffer marks the end of the stream.
    public final boolean j() {
        return (flags & C.BUFFER_FLAG_END_OF_STREAM) != 0;
    }
}
