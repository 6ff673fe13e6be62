/*
 * Holds one decoded sample's cues as a single event at time zero; getCues returns the same list
 * for every time.
 */
package subtitle.pgs;

import java.util.List;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

final class StaticSubtitle implements Subtitle {

  private final List<Cue> cues;

  public StaticSubtitle(List<Cue> cues) {
    this.cues = cues;
  }

  @Override
  public int getEventTimeCount() {
    return 1;
  }

  @Override
  public long getEventTime(int index) {
    return 0L;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // Only one event exists, so there is never a next one.
    return C.INDEX_UNSET;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    return cues;
  }
}
