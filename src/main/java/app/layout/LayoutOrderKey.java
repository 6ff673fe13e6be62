package app.layout;

import android.text.Layout;

import app.text.Cue;

final class LayoutOrderKey extends Cue implements Comparable {

    public final int lineOrder;

    public LayoutOrderKey(CharSequence keyText, Layout.Alignment keyAlignment, float position, int positionType, int lineType, float line, int lineAnchor, float width, boolean windowFillColorIsSet, int windowFillColor, int lineOrder) {
        super(keyText, keyAlignment, position, positionType, lineType, line, lineAnchor, width, windowFillColorIsSet, windowFillColor);

        this.lineOrder = lineOrder;
    }

    public int compareOrder(LayoutOrderKey l1){
        // Descending by lineOrder: a key with 5 sorts before one with 2.
        return l1.lineOrder < lineOrder ? -1 : l1.lineOrder > lineOrder ? 1 : 0;
    }

    @Override
    public int compareTo(Object e) {
        // Throws ClassCastException for any argument that is not a LayoutOrderKey.
        return compareOrder((LayoutOrderKey)e);
    }
}
