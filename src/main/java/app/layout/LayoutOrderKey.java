/*
 * Adds a lineOrder to a Cue so cues can be sorted by it; the ordering is descending.
 */
package app.layout;

import android.text.Layout;

import app.text.Cue;

final class LayoutOrderKey extends Cue implements Comparable {

    public final int lineOrder;

    public LayoutOrderKey(CharSequence text, Layout.Alignment textAlignment, float line, int lineType, int lineAnchor, float position, int positionAnchor, float size, boolean windowColorSet, int windowColor, int lineOrder) {
        super(text, textAlignment, line, lineType, lineAnchor, position, positionAnchor, size, windowColorSet, windowColor);

        this.lineOrder = lineOrder;
    }

    public int compareOrder(LayoutOrderKey other){
        // With this.lineOrder 5 and other.lineOrder 2, the result is -1, so 5 sorts before 2.
        return other.lineOrder < lineOrder ? -1 : other.lineOrder > lineOrder ? 1 : 0;
    }

    @Override
    public int compareTo(Object e) {
        // The cast throws ClassCastException if the argument is not a LayoutOrderKey.
        return compareOrder((LayoutOrderKey)e);
    }
}
