/*
 * Implements ExoPlayer's Subtitle for at most one cue, shown from time 0 onward. getCues returns
 * the cue list for non-negative times, the single event sits at time 0, and EMPTY supplies an
 * instance with no cues.
 */
package app.seek;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import com.google.android.exoplayer2.util.Assertions;

final class SingleCueIndex implements Subtitle {

    public static final SingleCueIndex EMPTY = new SingleCueIndex();

    private final List<Cue> cues;

    private SingleCueIndex() {
        cues = Collections.emptyList();
    }

    public SingleCueIndex(Cue cue) {
        cues = Collections.singletonList(cue);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // Negative times give 0 and all others -1; getCues shows the cues only from time 0 on.
        return timeUs < 0 ? 0 : C.INDEX_UNSET;
    }

    @Override
    public long getEventTime(int index) {
        // Only index 0 exists, matching getEventTimeCount of 1; any other index fails
        // checkArgument with IllegalArgumentException.
        Assertions.checkArgument(index == 0);
        return 0;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        return timeUs >= 0 ? cues : Collections.<Cue>emptyList();
    }

    @Override
    public int getEventTimeCount() {
        // Reports one event even for EMPTY, whose getCues still returns an empty list at every
        // time.
        return 1;
    }

}
