/*
 * Static helper that picks black or white text for a background colour.
 */
package app.nav;

import android.graphics.Color;

/**
 * Picks a text colour that stays readable on a given background colour.
 */
public final class ColorContrast {

    private ColorContrast() {
    }

    /**
     * Returns black for a light background and white for a dark one. Lightness is the perceived
     * brightness (r*299 + g*587 + b*114) / 1000 on the 0-255 scale, light from 128 up; alpha is
     * ignored.
     */
    public static int contrastColor(int background) {
        int brightness = (Color.red(background) * 299 + Color.green(background) * 587
                + Color.blue(background) * 114) / 1000;
        // Integer division truncates. Pure red (255,0,0) gives 76245/1000 = 76, so white; yellow
        // (255,255,0) gives 225930/1000 = 225, so black.
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
