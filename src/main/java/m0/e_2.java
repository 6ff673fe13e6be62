package m0;

import java.util.List;

/**
 * A subtitle: a list of event times and the cues shown at a given time.
 */
public interface e_2 {

    // Index of the next event time after timeUs, or -1.
    int a(long timeUs);

    // Event time at the given index.
    long b(int index);

    // Cues shown at timeUs.
    List c(long timeUs);

    // Number of event times.
    int d();
}
