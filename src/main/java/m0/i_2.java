package m0;

/**
 * A subtitle input buffer.
 */
public class i_2 extends Buffer {

    // Sample time in microseconds.
    public long p;
}
