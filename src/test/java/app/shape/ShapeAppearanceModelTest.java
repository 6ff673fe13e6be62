/*
 * Builds shape models from a base style plus an overlay and checks the resulting corner treatments
 * and sizes. It then derives new models, one with a single size for every corner and one with
 * sizes computed from the old ones, and checks that the source model is left as it was. The second
 * test builds a model from treatments alone and checks the sizes those treatments set.
 */
package app.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.google.android.material.R;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeAppearanceModelTest {

  /**
   * Width 100, height 40; every size lookup measures against these bounds, so the relative size
   * applied to even resolves to 20 here.
   */
  private static final RectF BOUNDS = new RectF(0, 0, 100, 40);

  @Test
  public void buildsFromStyleAndOverlayThenChangesCorners() {
    Context context = RuntimeEnvironment.getApplication();
    // Style: rounded, 10px; overlay: top left cut.
    ShapeAppearanceModel model = ShapeAppearanceModel.builderFromStyle(context,
        R.style.ShapeAppearance_MaterialComponents_Test, R.style.ShapeAppearanceOverlay_TopLeftCut)
        .build();
    assertTrue(model.getTopLeftCorner() instanceof CutCornerTreatment);
    assertTrue(model.getBottomRightCorner() instanceof RoundedCornerTreatment);
    assertEquals(10f, model.getTopLeftCornerSize().getCornerSize(BOUNDS), 0f);
    // A cut corner among rounded ones is enough for isRoundRect to report false.
    assertFalse(model.isRoundRect(BOUNDS));

    ShapeAppearanceModel larger = ShapeAppearanceModel.builderFromStyle(context,
        R.style.ShapeAppearance_MaterialComponents_Test,
        R.style.ShapeAppearanceOverlay_TopRightDifferentCornerSize).build();
    assertEquals(20f, larger.getTopRightCornerSize().getCornerSize(BOUNDS), 0f);
    assertEquals(10f, larger.getBottomLeftCornerSize().getCornerSize(BOUNDS), 0f);
    // Unequal sizes, 20 against 10, keep this model from counting as a round rect.
    assertFalse(larger.isRoundRect(BOUNDS));
    ShapeAppearanceModel even = larger.withCornerSize(ShapeAppearanceModel.HALF_CORNER_SIZE);
    assertTrue(even.isRoundRect(BOUNDS));
    assertEquals(20f, even.getBottomLeftCornerSize().getCornerSize(BOUNDS), 0f);
    // withCornerSize returned a new model, so larger still reports its own 20 for top right.
    assertEquals(20f, larger.getTopRightCornerSize().getCornerSize(BOUNDS), 0f);
    // The function receives each corner's current size and returns an absolute one at twice its
    // value at BOUNDS: top right 20 becomes 40, top left 10 becomes 20.
    ShapeAppearanceModel doubled = larger.transformCornerSizes(
        size -> new com.google.android.material.shape.AbsoluteCornerSize(2 * size.getCornerSize(BOUNDS)));
    assertEquals(40f, doubled.getTopRightCornerSize().getCornerSize(BOUNDS), 0f);
    assertEquals(20f, doubled.getTopLeftCornerSize().getCornerSize(BOUNDS), 0f);
  }

  @Test
  public void treatmentCarryingASizeSetsThatCornerSize() {
    @SuppressWarnings("deprecation")
    ShapeAppearanceModel model = ShapeAppearanceModel.builder()
        .setTopLeftCorner(new CutCornerTreatment(6))
        .setTopRightCorner(new RoundedCornerTreatment())
        .build();
    // A CutCornerTreatment constructed with 6 sets the top-left size to 6, while a treatment
    // constructed without a size leaves its corner at 0.
    assertEquals(6f, model.getTopLeftCornerSize().getCornerSize(BOUNDS), 0f);
    assertEquals(0f, model.getTopRightCornerSize().getCornerSize(BOUNDS), 0f);
  }
}
