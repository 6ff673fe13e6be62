/*
 * Resolves Material light theme attributes through ThemeColors and checks its blending arithmetic,
 * plus the fallback and the exception for an attribute the theme lacks.
 */
package ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

  /**
   * colorPrimary of Theme.MaterialComponents.Light.
   */
  private static final int PRIMARY = 0xFF6200EE;

  @Test
  public void blendsThemeColoursWithTheBackgroundOnTop() {
    Context context = new ContextThemeWrapper(
        RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
    View view = new View(context);
    assertEquals(PRIMARY, ThemeColors.resolveViewColor(view, R.attr.colorPrimary));
    // The white surface at 40% over primary.
    assertEquals(ThemeColors.blendWithAlpha(PRIMARY, 0xFFFFFFFF, 0.4f),
        ThemeColors.blendViewColors(view, R.attr.colorPrimary, R.attr.colorSurface, 0.4f));
    // The second colour goes on top at 0.4. Each channel is 0.6 × 255 + 0.4 × 0 = 153, which is
    // 0x99.
    assertEquals(0xFF999999, ThemeColors.blendWithAlpha(0xFFFFFFFF, 0xFF000000, 0.4f));
    // An opaque top colour hides the one below, so blend gives back the blue.
    assertEquals(0xFF0000FF, ThemeColors.blend(0xFFFF0000, 0xFF0000FF));

    // cornerSize is no theme attribute: the fallback, or an error for the required forms.
    assertEquals(7, ThemeColors.resolveColor(context, R.attr.cornerSize, 7));
    assertEquals(PRIMARY, ThemeColors.resolveColorStateList(context, R.attr.colorPrimary)
        .getDefaultColor());
    assertThrows(IllegalArgumentException.class,
        () -> ThemeColors.resolveColorByName(context, R.attr.cornerSize, "Test"));
  }
}
