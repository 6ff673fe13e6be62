/*
 * Converts dp to pixels using the current display density.
 */
package util;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Density-independent pixels to whole screen pixels, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        // Example: 3 dp at density 1.5 is 4.5, which Math.round makes 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
