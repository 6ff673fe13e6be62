package app.layout;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import com.google.android.exoplayer2.util.Assertions;

import m0.e_2;
import m0.f_2;
import m0.i_2;
import m0.j_2;

/* package private */ abstract class BaseSubtitleDecoder implements f_2 {

    /**
     * Pool of free input buffers. It is filled once in the constructor and refilled only by
     * recycleInputBuffer.
     */
    private final ArrayDeque availableInputBuffers;
    private final ArrayDeque availableOutputBuffers;
    private final PriorityQueue queuedInputBuffers;

    private InputBuffer currentInputBuffer;
    private long positionUs;
    private long nextSequence;

    /**
     * The pools are fixed at 10 input and 2 output buffers. While every input is held or queued,
     * e() returns null. While both outputs are out, d() returns null.
     */
    public BaseSubtitleDecoder() {
        availableInputBuffers = new ArrayDeque();
        for (int i = 0; i < 10; i++) {
            availableInputBuffers.add(new InputBuffer());
        }
        availableOutputBuffers = new ArrayDeque();
        for (int i = 0; i < 2; i++) {
            availableOutputBuffers.add(new OutputBuffer());
        }
        queuedInputBuffers = new PriorityQueue();
    }

    @Override
    public void flush() {
        // Resets sequence numbering and position, and returns every queued or held input buffer to
        // the pool. Output buffers already handed out come back only through their m().
        nextSequence = 0;
        positionUs = 0;
        while (!queuedInputBuffers.isEmpty()) {
            recycleInputBuffer((InputBuffer) queuedInputBuffers.poll());
        }
        if (currentInputBuffer != null) {
            recycleInputBuffer(currentInputBuffer);
            currentInputBuffer = null;
        }
    }

    // Release: nothing to free.
    @Override
    public void a() {
        // Do nothing.
    }

    // Sets the current playback position.
    @Override
    public void b(long positionUs) {
        this.positionUs = positionUs;
    }

    // Hands out a free input buffer, or null when none is available.
    @Override
    public i_2 e() {
        Assertions.checkState(currentInputBuffer == null);
        if (availableInputBuffers.isEmpty()) {
            return null;
        }
        currentInputBuffer = (InputBuffer) availableInputBuffers.pollFirst();
        return currentInputBuffer;
    }

    // Queues the buffer previously handed out for decoding.
    @Override
    public void c(Object objBuff) {
        i_2 buf = (i_2) objBuff;
        submitInputBuffer(buf);
    }

    // Returns the next decoded output buffer whose time has been reached, or null.
    @Override
    public j_2 d() {
        if (availableOutputBuffers.isEmpty()) {
            return null;
        }
        // Queued buffers come out in compareBuffers order, and only once their p has been reached.
        // At most one output buffer is returned per call.
        while (!queuedInputBuffers.isEmpty() && ((InputBuffer)queuedInputBuffers.peek()).p <= positionUs) {
            InputBuffer inputBuffer = (InputBuffer) queuedInputBuffers.poll();
            j_2 outputBuffer;
            if (inputBuffer.j()) {
                outputBuffer = (j_2) availableOutputBuffers.pollFirst();
                // end-of-stream flag
                outputBuffer.e(4);
                recycleInputBuffer(inputBuffer);
                return outputBuffer;
            } else {
                decode(inputBuffer);
                // When canDecodeNext() is false, the buffer is dropped without output and the loop
                // moves on to the next due buffer.
                if (canDecodeNext() == false) {
                    recycleInputBuffer(inputBuffer);
                    continue;
                }
                e_2 subtitle = createSubtitle();
                if (!inputBuffer.i()) {
                    outputBuffer = (j_2) availableOutputBuffers.pollFirst();
                    outputBuffer.n(inputBuffer.p, subtitle, Long.MAX_VALUE);
                    recycleInputBuffer(inputBuffer);
                    return outputBuffer;
                } else {
                    recycleInputBuffer(inputBuffer);
                }
            }
        }
        return null;
    }

    public void submitInputBuffer(i_2 inputBuffer) {
        Assertions.checkArgument(inputBuffer == currentInputBuffer);
        if (inputBuffer.i()) {
            recycleInputBuffer(currentInputBuffer);
        } else {
            // Sequence numbers rise with each submit, so buffers with equal p keep their
            // submission order.
            currentInputBuffer.sequenceNumber = nextSequence++;
            queuedInputBuffers.add(currentInputBuffer);
        }
        currentInputBuffer = null;
    }

    protected abstract boolean canDecodeNext();

    protected abstract void decode(i_2 inputBuffer);

    protected abstract e_2 createSubtitle();

    private void recycleInputBuffer(InputBuffer buffer) {
        buffer.f();
        availableInputBuffers.add(buffer);
    }

    protected void recycleOutputBuffer(j_2 outputBuffer) {
        outputBuffer.f();
        availableOutputBuffers.add(outputBuffer);
    }

    private static final class InputBuffer extends i_2 implements Comparable {

        private long sequenceNumber;

        public int compareBuffers(InputBuffer other)
        {
            // Buffers with j() set sort after all others regardless of p. The rest sort by p, then
            // by sequence. Example: both have p = 5, sequence 3 vs 7 gives -1.
            boolean endOfStream = j();
            boolean o = other.j();
            if (endOfStream != o) {
                return j() ? 1 : -1;
            }
            long delta = p - other.p;
            if (delta == 0) {
                delta = sequenceNumber - other.sequenceNumber;
                if (delta == 0) {
                    return 0;
                }
            }
            // Returns only the sign rather than casting the long difference to int, which could
            // lose its high bits.
            return delta > 0 ? 1 : -1;
        }

        @Override
        public int compareTo(Object rhsObj) {
            return compareBuffers((InputBuffer)rhsObj);
        }
    }

    /**
     * Non-static so that m() returns the buffer to the pool of the decoder that created it.
     */
    private final class OutputBuffer extends j_2 {

        @Override
        public final void m() {
            recycleOutputBuffer(this);
        }
    }
}
