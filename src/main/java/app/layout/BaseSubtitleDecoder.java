package app.layout;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.util.Assertions;

/* package private */ abstract class BaseSubtitleDecoder implements SubtitleDecoder {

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
     * dequeueInputBuffer() returns null. While both outputs are out, dequeueOutputBuffer() returns
     * null.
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
        // the pool. Output buffers already handed out come back only through their release().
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
    public void release() {
        // Do nothing.
    }

    // Sets the current playback position.
    @Override
    public void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
    }

    // Hands out a free input buffer, or null when none is available.
    @Override
    public SubtitleInputBuffer dequeueInputBuffer() {
        Assertions.checkState(currentInputBuffer == null);
        if (availableInputBuffers.isEmpty()) {
            return null;
        }
        currentInputBuffer = (InputBuffer) availableInputBuffers.pollFirst();
        return currentInputBuffer;
    }

    // Queues the buffer previously handed out for decoding.
    @Override
    public void queueInputBuffer(SubtitleInputBuffer buf) {
        submitInputBuffer(buf);
    }

    // Returns the next decoded output buffer whose time has been reached, or null.
    @Override
    public SubtitleOutputBuffer dequeueOutputBuffer() {
        if (availableOutputBuffers.isEmpty()) {
            return null;
        }
        // Queued buffers come out in compareBuffers order, and only once their timeUs has been
        // reached.
        // At most one output buffer is returned per call.
        while (!queuedInputBuffers.isEmpty() && ((InputBuffer)queuedInputBuffers.peek()).timeUs <= positionUs) {
            InputBuffer inputBuffer = (InputBuffer) queuedInputBuffers.poll();
            SubtitleOutputBuffer outputBuffer;
            if (inputBuffer.isEndOfStream()) {
                outputBuffer = (SubtitleOutputBuffer) availableOutputBuffers.pollFirst();
                // end-of-stream flag
                outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
                recycleInputBuffer(inputBuffer);
                return outputBuffer;
            } else {
                decode(inputBuffer);
                // When isNewSubtitleDataAvailable() is false, the buffer is dropped without output and the loop
                // moves on to the next due buffer.
                if (isNewSubtitleDataAvailable() == false) {
                    recycleInputBuffer(inputBuffer);
                    continue;
                }
                Subtitle subtitle = createSubtitle();
                if (!inputBuffer.isDecodeOnly()) {
                    outputBuffer = (SubtitleOutputBuffer) availableOutputBuffers.pollFirst();
                    outputBuffer.setContent(inputBuffer.timeUs, subtitle, Long.MAX_VALUE);
                    recycleInputBuffer(inputBuffer);
                    return outputBuffer;
                } else {
                    recycleInputBuffer(inputBuffer);
                }
            }
        }
        return null;
    }

    public void submitInputBuffer(SubtitleInputBuffer inputBuffer) {
        Assertions.checkArgument(inputBuffer == currentInputBuffer);
        if (inputBuffer.isDecodeOnly()) {
            recycleInputBuffer(currentInputBuffer);
        } else {
            // Sequence numbers rise with each submit, so buffers with equal timeUs keep their
            // submission order.
            currentInputBuffer.sequenceNumber = nextSequence++;
            queuedInputBuffers.add(currentInputBuffer);
        }
        currentInputBuffer = null;
    }

    protected abstract boolean isNewSubtitleDataAvailable();

    protected abstract void decode(SubtitleInputBuffer inputBuffer);

    protected abstract Subtitle createSubtitle();

    private void recycleInputBuffer(InputBuffer buffer) {
        buffer.clear();
        availableInputBuffers.add(buffer);
    }

    protected void recycleOutputBuffer(SubtitleOutputBuffer outputBuffer) {
        outputBuffer.clear();
        availableOutputBuffers.add(outputBuffer);
    }

    private static final class InputBuffer extends SubtitleInputBuffer implements Comparable {

        private long sequenceNumber;

        public int compareBuffers(InputBuffer other)
        {
            // End-of-stream buffers sort after all others regardless of timeUs. The rest sort by
            // timeUs, then by sequence. Example: both have timeUs = 5, sequence 3 vs 7 gives -1.
            boolean endOfStream = isEndOfStream();
            boolean otherEndOfStream = other.isEndOfStream();
            if (endOfStream != otherEndOfStream) {
                return isEndOfStream() ? 1 : -1;
            }
            long delta = timeUs - other.timeUs;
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
     * Non-static so that release() returns the buffer to the pool of the decoder that created it.
     */
    private final class OutputBuffer extends SubtitleOutputBuffer {

        @Override
        public final void release() {
            recycleOutputBuffer(this);
        }
    }
}
