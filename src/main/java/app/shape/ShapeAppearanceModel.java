/*
 * Describes a shape's four corners, each a treatment plus a size, and its four edges, built
 * through the nested Builder or read from theme styles and view attributes. The builderFrom
 * methods apply a shape appearance style and an optional overlay to a themed context. They then
 * read the corner families and sizes, with each per-corner value falling back to a shared one, and
 * pass them to Builder. New models are derived by copying an existing one into a Builder with
 * toBuilder, changing sizes and building again.
 */
package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;

public class ShapeAppearanceModel {

    // Relative corner size of half the bounds.
    public static final CornerSize HALF_CORNER_SIZE = new RelativeCornerSize(0.5f);

    /**
     * Maps one corner size to another; transformCornerSizes applies it to each of the four corners
     * in turn.
     */
    public interface CornerSizeTransform {

        CornerSize apply(@NonNull CornerSize cornerSize);
    }

    /**
     * Same state as a fresh Builder: the factory's default treatment at every corner and edge,
     * with all four corner sizes zero.
     */
    public ShapeAppearanceModel() {
        topLeftCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        topRightCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        bottomRightCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        bottomLeftCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        topLeftCornerSize = new AbsoluteCornerSize(0);
        topRightCornerSize = new AbsoluteCornerSize(0);
        bottomRightCornerSize = new AbsoluteCornerSize(0);
        bottomLeftCornerSize = new AbsoluteCornerSize(0);
        topLeftEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();
        topRightEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();
        bottomRightEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();
        bottomLeftEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builderFromStyle(
            Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId) {
        // Any size attribute the style leaves unset resolves to an absolute size of 0 pixels.
        return builderFromStyleDefault(context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
    }

    private static Builder builderFromStyleDefault(
            Context context,
            int shapeAppearanceResId,
            int shapeAppearanceOverlayResId,
            int defaultCornerSize) {
        // Wraps the pixel default so the resolver can treat it like any other CornerSize fallback.
        return builderFromStyleResolved(
                context,
                shapeAppearanceResId,
                shapeAppearanceOverlayResId,
                new AbsoluteCornerSize(defaultCornerSize));
    }

    private static Builder builderFromStyleResolved(
            Context context,
            int shapeAppearanceResId,
            int shapeAppearanceOverlayResId,
            CornerSize defaultCornerSize) {
        // Wrapping the context with the style makes its attributes readable as theme values; the
        // overlay wraps it again so its values override the base style.
        Context contextThemeWrapper =
                new ContextThemeWrapper(context, shapeAppearanceResId);
        // An id of 0 means no overlay was given, and only the base style applies.
        if (shapeAppearanceOverlayResId != 0) {
            contextThemeWrapper =
                    new ContextThemeWrapper(contextThemeWrapper, shapeAppearanceOverlayResId);
        }
        TypedArray a =
                contextThemeWrapper.obtainStyledAttributes(R.styleable.ShapeAppearance);
        try {
            // 0 is the family when the style sets none, and each corner-specific family falls back
            // to this shared value.
            int cornerFamily =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
            int cornerFamilyTopLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
            int cornerFamilyTopRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
            int cornerFamilyBottomRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
            int cornerFamilyBottomLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
            // Sizes cascade the same way: the corner-specific attribute, then cornerSize, then
            // defaultCornerSize.
            CornerSize cornerSize = readCornerSize(
                    a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
            CornerSize cornerSizeTopLeft =
                    readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
            CornerSize cornerSizeTopRight =
                    readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
            CornerSize cornerSizeBottomRight =
                    readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
            CornerSize cornerSizeBottomLeft =
                    readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

            // Each two-argument setter sets the treatment first, then overwrites any size the
            // treatment applied with the size read here.
            return new Builder()
                    .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
                    .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
                    .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
                    .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }
    }

    public static Builder builderFromAttributes(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return builderFromAttributesDefault(context, attrs, defStyleAttr, defStyleRes, 0);
    }

    /**
     * Same as builderFromAttributesResolved, with the pixel default wrapped as an absolute size.
     */
    public static Builder builderFromAttributesDefault(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            int defaultCornerSize) {
        return builderFromAttributesResolved(
                context,
                attrs,
                defStyleAttr,
                defStyleRes,
                new AbsoluteCornerSize(defaultCornerSize));
    }

    public static Builder builderFromAttributesResolved(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            CornerSize defaultCornerSize) {
        // Only the two style references are read from the view attributes; the corner values
        // themselves come from those styles.
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
        int shapeAppearanceResId =
                a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
        int shapeAppearanceOverlayResId =
                a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
        // The array is released before resolving the styles because nothing more is read from it.
        a.recycle();
        return builderFromStyleResolved(
                context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
    }

    /**
     * Turns one attribute into a CornerSize: a dimension becomes an absolute size in pixels, a
     * fraction becomes a relative size, and an absent or other-typed value yields the given
     * default.
     */
    @NonNull
    private static CornerSize readCornerSize(
            @NonNull TypedArray a, int index, @NonNull CornerSize defaultValue) {
        TypedValue value = a.peekValue(index);
        // peekValue returns null when the attribute is not set at all, so the fallback from the
        // caller's cascade is used.
        if (value == null) {

            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            // complexToDimensionPixelSize converts with the display metrics and rounds to whole
            // pixels, e.g. 8dp at density 2.0 becomes 16.
            return new AbsoluteCornerSize(
                    TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Passing 1 as both base and parent base returns the raw fraction, so 50% and 50%p
            // both become 0.5.
            return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
        }

        // Other types, such as a plain float or integer, are not read as sizes and fall back to
        // the default.
        return defaultValue;
    }

    @NonNull
    public EdgeTreatment getBottomRightEdge() {
        return bottomRightEdge;
    }

    @NonNull
    public CornerTreatment getBottomLeftCorner() {
        return bottomLeftCorner;
    }

    @NonNull
    public CornerSize getBottomLeftCornerSize() {
        return bottomLeftCornerSize;
    }

    @NonNull
    public CornerTreatment getBottomRightCorner() {
        return bottomRightCorner;
    }

    @NonNull
    public CornerSize getBottomRightCornerSize() {
        return bottomRightCornerSize;
    }

    @NonNull
    public EdgeTreatment getBottomLeftEdge() {
        return bottomLeftEdge;
    }

    @NonNull
    public EdgeTreatment getTopRightEdge() {
        return topRightEdge;
    }

    @NonNull
    public EdgeTreatment getTopLeftEdge() {
        return topLeftEdge;
    }

    @NonNull
    public CornerTreatment getTopLeftCorner() {
        return topLeftCorner;
    }

    @NonNull
    public CornerSize getTopLeftCornerSize() {
        return topLeftCornerSize;
    }

    @NonNull
    public CornerTreatment getTopRightCorner() {
        return topRightCorner;
    }

    @NonNull
    public CornerSize getTopRightCornerSize() {
        return topRightCornerSize;
    }

    /**
     * True only when the shape can be drawn as a plain rounded rectangle. Every edge must be
     * exactly the base EdgeTreatment class, so a subclass fails the getClass check. All four
     * corners must resolve to the same size for these bounds, and every corner must be a
     * RoundedCornerTreatment or a subclass of it.
     */
    public boolean isRoundRect(@NonNull RectF bounds) {
        boolean hasDefaultEdges =
                bottomLeftEdge.getClass().equals(EdgeTreatment.class)
                        && topRightEdge.getClass().equals(EdgeTreatment.class)
                        && topLeftEdge.getClass().equals(EdgeTreatment.class)
                        && bottomRightEdge.getClass().equals(EdgeTreatment.class);
        // Sizes are compared after resolving against the bounds, so a relative 0.5 and an absolute
        // 50 match on a 100 by 100 rect. The comparison is exact float equality.
        float topLeftCornerSize = this.topLeftCornerSize.getCornerSize(bounds);
        boolean hasEqualCorners =
                topRightCornerSize.getCornerSize(bounds) == topLeftCornerSize
                        && bottomLeftCornerSize.getCornerSize(bounds) == topLeftCornerSize
                        && bottomRightCornerSize.getCornerSize(bounds) == topLeftCornerSize;
        boolean hasRoundedCorners =
                topRightCorner instanceof RoundedCornerTreatment
                        && topLeftCorner instanceof RoundedCornerTreatment
                        && bottomRightCorner instanceof RoundedCornerTreatment
                        && bottomLeftCorner instanceof RoundedCornerTreatment;
        return hasDefaultEdges && hasEqualCorners && hasRoundedCorners;
    }

    @NonNull
    public Builder toBuilder() {
        // The Builder copies references, so the derived model shares its treatment, size and edge
        // objects with this one until they are replaced.
        return new Builder(this);
    }

    @NonNull
    public ShapeAppearanceModel withCornerSize(float cornerSize) {
        // All four sizes become one absolute value, while treatments and edges are kept.
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    @NonNull
    public ShapeAppearanceModel withCornerSize(@NonNull CornerSize cornerSize) {
        // The same CornerSize instance is shared by all four corners of the new model.
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    @NonNull
    public ShapeAppearanceModel transformCornerSizes(@NonNull CornerSizeTransform transformer) {
        return toBuilder()
                .setTopLeftCornerSize(transformer.apply(getTopLeftCornerSize()))
                .setTopRightCornerSize(transformer.apply(getTopRightCornerSize()))
                .setBottomLeftCornerSize(transformer.apply(getBottomLeftCornerSize()))
                .setBottomRightCornerSize(transformer.apply(getBottomRightCornerSize()))
                .build();
    }

    /**
     * Each corner has a treatment deciding its shape and a size deciding its extent;
     * Builder(ShapeAppearanceModel) reads these fields directly.
     */
    CornerTreatment topLeftCorner;
    CornerTreatment topRightCorner;
    CornerTreatment bottomRightCorner;
    CornerTreatment bottomLeftCorner;
    CornerSize topLeftCornerSize;
    CornerSize topRightCornerSize;
    CornerSize bottomRightCornerSize;
    CornerSize bottomLeftCornerSize;
    /**
     * Edge treatments; isRoundRect only accepts the base EdgeTreatment class for all four.
     */
    EdgeTreatment topLeftEdge;
    EdgeTreatment topRightEdge;
    EdgeTreatment bottomRightEdge;
    EdgeTreatment bottomLeftEdge;

    /**
     * Takes the builder's current references as they are. Later builder setters replace the
     * builder's own fields and leave these alone.
     */
    private ShapeAppearanceModel(@NonNull Builder builder) {
        this.topLeftCorner = builder.topLeftCorner;
        this.topRightCorner = builder.topRightCorner;
        this.bottomRightCorner = builder.bottomRightCorner;
        this.bottomLeftCorner = builder.bottomLeftCorner;
        this.topLeftCornerSize = builder.topLeftCornerSize;
        this.topRightCornerSize = builder.topRightCornerSize;
        this.bottomRightCornerSize = builder.bottomRightCornerSize;
        this.bottomLeftCornerSize = builder.bottomLeftCornerSize;
        this.topLeftEdge = builder.topLeftEdge;
        this.topRightEdge = builder.topRightEdge;
        this.bottomRightEdge = builder.bottomRightEdge;
        this.bottomLeftEdge = builder.bottomLeftEdge;
    }

    /**
     * Starts from the same defaults as the public model constructor; every setter returns the
     * builder for chaining.
     */
    public static final class Builder {

        @NonNull
        private CornerTreatment topLeftCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        @NonNull
        private CornerTreatment topRightCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        @NonNull
        private CornerTreatment bottomRightCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        @NonNull
        private CornerTreatment bottomLeftCorner = ShapeAppearanceFactory.createDefaultCornerTreatment();
        @NonNull
        private CornerSize topLeftCornerSize = new AbsoluteCornerSize(0);
        @NonNull
        private CornerSize topRightCornerSize = new AbsoluteCornerSize(0);
        @NonNull
        private CornerSize bottomRightCornerSize = new AbsoluteCornerSize(0);
        @NonNull
        private CornerSize bottomLeftCornerSize = new AbsoluteCornerSize(0);
        @NonNull
        private EdgeTreatment topLeftEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();
        @NonNull
        private EdgeTreatment topRightEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();
        @NonNull
        private EdgeTreatment bottomRightEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();
        @NonNull
        private EdgeTreatment bottomLeftEdge = ShapeAppearanceFactory.createDefaultEdgeTreatment();

        public Builder() {
        }

        /**
         * Copies all twelve references, so building without changes gives a model equal in content
         * to the source.
         */
        public Builder(@NonNull ShapeAppearanceModel model) {
            topLeftCorner = model.topLeftCorner;
            topRightCorner = model.topRightCorner;
            bottomRightCorner = model.bottomRightCorner;
            bottomLeftCorner = model.bottomLeftCorner;
            topLeftCornerSize = model.topLeftCornerSize;
            topRightCornerSize = model.topRightCornerSize;
            bottomRightCornerSize = model.bottomRightCornerSize;
            bottomLeftCornerSize = model.bottomLeftCornerSize;
            topLeftEdge = model.topLeftEdge;
            topRightEdge = model.topRightEdge;
            bottomRightEdge = model.bottomRightEdge;
            bottomLeftEdge = model.bottomLeftEdge;
        }

        // Returns -1 when the treatment carries no size of its own.
        private static float getTreatmentSize(CornerTreatment cornerTreatment) {
            // Material keeps a treatment's own size package-private; its builder reads it out.
            CornerSize size = com.google.android.material.shape.ShapeAppearanceModel.builder()
                    .setTopLeftCornerSize(-1).setTopLeftCorner(cornerTreatment).build()
                    .getTopLeftCornerSize();
            // Since -1 was passed as the size, -1 comes back unless setting the treatment replaced
            // it with the treatment's own size.
            return ((AbsoluteCornerSize) size).getCornerSize();
        }

        @NonNull
        public Builder setTopLeftCornerSize(float topLeftCornerSize) {
            this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
            return this;
        }

        @NonNull
        public Builder setTopLeftCornerSize(@NonNull CornerSize topLeftCornerSize) {
            this.topLeftCornerSize = topLeftCornerSize;
            return this;
        }

        /**
         * The order matters: the treatment is set first and may apply its own size, then the
         * explicit size overrides it.
         */
        @NonNull
        public Builder setTopRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            return setTopRightCorner(ShapeAppearanceFactory.createCornerTreatment(cornerFamily))
                    .setTopRightCornerSize(cornerSize);
        }

        /**
         * Replacing the treatment can also change the corner size, so set an explicit size after
         * calling this, not before.
         */
        @NonNull
        public Builder setTopRightCorner(@NonNull CornerTreatment topRightCorner) {
            this.topRightCorner = topRightCorner;
            // A treatment reporting e.g. 12 sets the corner to absolute 12; -1 leaves the current
            // size untouched.
            final float topRightCornerSize = getTreatmentSize(topRightCorner);
            if (topRightCornerSize != -1) {
                setTopRightCornerSize(topRightCornerSize);
            }
            return this;
        }

        @NonNull
        public Builder setTopRightCornerSize(float topRightCornerSize) {
            this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
            return this;
        }

        @NonNull
        public Builder setTopRightCornerSize(@NonNull CornerSize topRightCornerSize) {
            this.topRightCornerSize = topRightCornerSize;
            return this;
        }

        @NonNull
        public ShapeAppearanceModel build() {
            return new ShapeAppearanceModel(this);
        }

        /**
         * Only sizes change; each corner keeps its treatment, and each value becomes a new
         * AbsoluteCornerSize.
         */
        @NonNull
        public Builder setAllCornerSizes(float cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * The one CornerSize instance is assigned to all four corners.
         */
        @NonNull
        public Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        @NonNull
        public Builder setBottomLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            // Same treatment-then-size order as the other corners, so the explicit size wins.
            return setBottomLeftCorner(ShapeAppearanceFactory.createCornerTreatment(cornerFamily))
                    .setBottomLeftCornerSize(cornerSize);
        }

        @NonNull
        public Builder setBottomLeftCorner(@NonNull CornerTreatment bottomLeftCorner) {
            // As for the other corners, a treatment with its own size overwrites the current
            // bottom-left size.
            this.bottomLeftCorner = bottomLeftCorner;
            final float bottomLeftCornerSize = getTreatmentSize(bottomLeftCorner);
            if (bottomLeftCornerSize != -1) {
                setBottomLeftCornerSize(bottomLeftCornerSize);
            }
            return this;
        }

        @NonNull
        public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
            this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
            return this;
        }

        @NonNull
        public Builder setBottomLeftCornerSize(@NonNull CornerSize bottomLeftCornerSize) {
            this.bottomLeftCornerSize = bottomLeftCornerSize;
            return this;
        }

        @NonNull
        public Builder setBottomRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            // Same treatment-then-size order as the other corners, so the explicit size wins.
            return setBottomRightCorner(ShapeAppearanceFactory.createCornerTreatment(cornerFamily))
                    .setBottomRightCornerSize(cornerSize);
        }

        @NonNull
        public Builder setBottomRightCorner(@NonNull CornerTreatment bottomRightCorner) {
            this.bottomRightCorner = bottomRightCorner;
            // A size of -1 means the treatment has none, and the current bottom-right size stays.
            final float bottomRightCornerSize = getTreatmentSize(bottomRightCorner);
            if (bottomRightCornerSize != -1) {
                setBottomRightCornerSize(bottomRightCornerSize);
            }
            return this;
        }

        @NonNull
        public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
            this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
            return this;
        }

        @NonNull
        public Builder setBottomRightCornerSize(@NonNull CornerSize bottomRightCornerSize) {
            this.bottomRightCornerSize = bottomRightCornerSize;
            return this;
        }

        @NonNull
        public Builder setTopLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            // Same treatment-then-size order as the other corners, so the explicit size wins.
            return setTopLeftCorner(ShapeAppearanceFactory.createCornerTreatment(cornerFamily))
                    .setTopLeftCornerSize(cornerSize);
        }

        @NonNull
        public Builder setTopLeftCorner(@NonNull CornerTreatment topLeftCorner) {
            this.topLeftCorner = topLeftCorner;
            // A size of -1 means the treatment has none, and the current top-left size stays.
            final float topLeftCornerSize = getTreatmentSize(topLeftCorner);
            if (topLeftCornerSize != -1) {
                setTopLeftCornerSize(topLeftCornerSize);
            }
            return this;
        }
    }
}
