/*
 * Maps a corner family constant to a new Material corner treatment and supplies the default
 * rounded corner and plain edge treatments. Every call returns a fresh object, so no treatment
 * instance is shared between shapes.
 */
package app.shape;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;

/**
 * Creates the corner and edge treatments of a ShapeAppearanceModel.
 */
final class ShapeAppearanceFactory {

    /**
     * No instances; only the static methods are used.
     */
    private ShapeAppearanceFactory() {
    }

    // CornerFamily.CUT gives a cut corner; every other family a rounded one.
    static CornerTreatment createCornerTreatment(int cornerFamily) {
        if (cornerFamily == CornerFamily.CUT) {
            return new CutCornerTreatment();
        }
        return new RoundedCornerTreatment();
    }

    static CornerTreatment createDefaultCornerTreatment() {
        return new RoundedCornerTreatment();
    }

    static EdgeTreatment createDefaultEdgeTreatment() {
        return new EdgeTreatment();
    }
}
