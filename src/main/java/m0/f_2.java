package m0;

/**
 * A subtitle decoder: input buffers are taken with e(), filled and handed back with c(); decoded
 * subtitles come out of d().
 */
public interface f_2 {

    // Releases the decoder.
    void a();

    // Sets the current playback position.
    void b(long positionUs);

    // Queues an input buffer taken from e().
    void c(Object inputBuffer);

    // Returns the next decoded output buffer, or null.
    j_2 d();

    // Returns a free input buffer, or null.
    i_2 e();

    void flush();
}
