package m0;

import java.util.List;

/**
 * A decoded subtitle output buffer. It shows the subtitle set by n(), with its times shifted by
 * the subsample offset.
 */
public abstract class j_2 extends Buffer implements e_2 {

    private e_2 subtitle;
    private long subsampleOffsetUs;

    // Sets the content; an offset of Long.MAX_VALUE makes the subtitle's times relative to timeUs.
    public void n(long timeUs, e_2 subtitle, long subsampleOffsetUs) {
        this.subtitle = subtitle;
        this.subsampleOffsetUs = subsampleOffsetUs == Long.MAX_VALUE ? timeUs : subsampleOffsetUs;
    }

    @Override
    public int a(long timeUs) {
        return subtitle.a(timeUs - subsampleOffsetUs);
    }

    @Override
    public long b(int index) {
        return subtitle.b(index) + subsampleOffsetUs;
    }

    @Override
    public List c(long timeUs) {
        return subtitle.c(timeUs - subsampleOffsetUs);
    }

    @Override
    public int d() {
        return subtitle.d();
    }

    @Override
    public void f() {
        super.f();
        subtitle = null;
    }

    // Returns this buffer to the decoder that handed it out.
    public abstract void m();
}
