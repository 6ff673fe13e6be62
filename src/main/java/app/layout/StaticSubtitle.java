package app.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.Assertions;

/**
 * A subtitle with a single event at time 0 whose cues apply from then on.
 */
/* package private */ final class StaticSubtitle implements Subtitle {

    private final List cues;

    /**
     * Takes the app's cues (app.text.Cue) in display order and keeps them as ExoPlayer cues with
     * the same text and placement.
     */
    public StaticSubtitle(List cues) {
        this.cues = new ArrayList();
        for (Object item : cues) {
            app.text.Cue cue = (app.text.Cue) item;
            this.cues.add(new Cue(cue.text, cue.textAlignment, cue.line, cue.lineType, cue.lineAnchor,
                    cue.position, cue.positionAnchor, cue.size, cue.windowColorSet, cue.windowColor));
        }
    }

    // Number of event times.
    @Override
    public int getEventTimeCount() {
        return 1;
    }

    // Event time at the given index.
    @Override
    public long getEventTime(int i) {
        Assertions.checkArgument(i == 0);
        return 0;
    }

    // Index of the next event time after timeUs, or -1.
    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // The only event is at 0, so it is next only for negative times. From 0 on there is no
        // next event.
        return timeUs < 0 ? 0 : C.INDEX_UNSET;
    }

    // Cues shown at timeUs.
    @Override
    public List<Cue> getCues(long timeUs) {
        // Before time 0 no cues are shown.
        return timeUs >= 0 ? cues : Collections.EMPTY_LIST;
    }
}
