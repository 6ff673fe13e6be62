/*
 * Static helpers that turn theme attributes into packed ARGB colors or ColorStateLists, and that
 * mix colors. Lookup goes through ThemeAttributes. A result with a resource id is loaded through
 * ContextCompat; otherwise its raw data word is used as the color. The Or variants fall back when
 * the lookup gives null, while the view and by-name variants use the required lookups. The blend
 * helpers composite an overlay onto a background, optionally scaling the overlay's alpha first.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import attrs.ThemeAttributes;

/**
 * Resolves theme color attributes.
 */
public abstract class ThemeColors
{
  public static int withAlpha(int color, int alpha)
  {
    // Scales the color's own alpha rather than replacing it: alpha 128 with alpha 128 gives
    // 128*128/255 = 64, since integer division rounds down.
    int a = (Color.alpha(color) * alpha) / 255;
    return ColorUtils.setAlphaComponent(color, a);
  }

  public static int resolveColor(Context ctx, int attr, int fallback)
  {
    TypedValue tv = ThemeAttributes.resolve(ctx, attr);
    // A null lookup returns the fallback unchanged.
    return tv != null ? resolveTypedColor(ctx, tv) : fallback;
  }

  public static int resolveColorByName(Context ctx, int attr, String name)
  {
    return resolveTypedColor(ctx, ThemeAttributes.resolveRequired(ctx, attr, name));
  }

  public static int resolveViewColor(View v, int attr)
  {
    return resolveTypedColor(v.getContext(), ThemeAttributes.resolveRequiredForView(v, attr));
  }

  public static int resolveViewColorOr(View v, int attr, int fallback)
  {
    return resolveColor(v.getContext(), attr, fallback);
  }

  public static ColorStateList resolveColorStateListOr(
      Context ctx, int attr, ColorStateList fallback)
  {
    TypedValue tv = ThemeAttributes.resolve(ctx, attr);
    ColorStateList csl = tv != null ? toColorStateList(ctx, tv) : null;
    // Falls back both when the lookup gives null and when conversion yields null.
    return csl != null ? csl : fallback;
  }

  public static ColorStateList resolveColorStateList(Context ctx, int attr)
  {
    TypedValue tv = ThemeAttributes.resolve(ctx, attr);
    if (tv == null) return null;
    // A resource id takes precedence over inline data; a data word of 0 is treated as no color, so
    // fully transparent black comes back as null.
    if (tv.resourceId != 0) {
      return ContextCompat.getColorStateList(ctx, tv.resourceId);
    }
    if (tv.data != 0) {
      return ColorStateList.valueOf(tv.data);
    }
    return null;
  }

  public static boolean isLight(int color)
  {
    // 0 is never light; otherwise luminance above 0.5 counts, so white at 1.0 is light and mid
    // grey 0x808080 at about 0.22 is not.
    return (color != 0) && (ColorUtils.calculateLuminance(color) > 0.5);
  }

  public static int blend(int background, int overlay)
  {
    // compositeColors takes the foreground first, hence the swapped order; an opaque overlay
    // returns the overlay itself.
    return ColorUtils.compositeColors(overlay, background);
  }

  public static int blendWithAlpha(int background, int overlay, float overlayAlpha)
  {
    // Overlay alpha is scaled and rounded, e.g. alpha 255 at 0.4 gives 102.
    int scaledOverlay = ColorUtils.setAlphaComponent(
        overlay, Math.round(Color.alpha(overlay) * overlayAlpha));
    return blend(background, scaledOverlay);
  }

  public static int blendViewColors(View view, int backgroundAttr, int overlayAttr,
      float overlayAlpha)
  {
    int background = resolveViewColor(view, backgroundAttr);
    // Both attributes go through the required lookup; the background is resolved first.
    int overlay = resolveViewColor(view, overlayAttr);
    return blendWithAlpha(background, overlay, overlayAlpha);
  }

  private static int resolveTypedColor(Context ctx, TypedValue tv)
  {
    if (tv.resourceId != 0) {
      return ContextCompat.getColor(ctx, tv.resourceId);
    }
    return tv.data;
  }

  private static ColorStateList toColorStateList(Context ctx, TypedValue tv)
  {
    if (tv.resourceId != 0) {
      return ContextCompat.getColorStateList(ctx, tv.resourceId);
    }
    return ColorStateList.valueOf(tv.data);
  }
}
