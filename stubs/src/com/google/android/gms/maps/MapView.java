/*
 * Stand-in for Google Play services Maps' MapView (the maps renderer can't run here): an empty
 * frame. The map layout's root is one, and the map fragment goes into it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
