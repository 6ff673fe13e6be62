package app.layout;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.util.Assertions;

import m0.e_2;

/**
 * A subtitle with a single event at time 0 whose cues apply from then on.
 */
/* package private */ final class StaticSubtitle implements e_2 {

    private final List cues;

    public StaticSubtitle(List cues) {
        this.cues = cues;
    }

    // Number of event times.
    @Override
    public int d() {
        return 1;
    }

    // Event time at the given index.
    @Override
    public long b(int i) {
        Assertions.checkArgument(i == 0);
        return 0;
    }

    // Index of the next event time after timeUs, or -1.
    @Override
    public int a(long timeUs) {
        // The only event is at 0, so it is next only for negative times. From 0 on there is no
        // next event.
        return timeUs < 0 ? 0 : -1;
    }

    // Cues shown at timeUs.
    @Override
    public List c(long timeUs) {
        // Before time 0 no cues are shown.
        return timeUs >= 0 ? cues : Collections.EMPTY_LIST;
    }
}
