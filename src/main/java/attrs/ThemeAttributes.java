/*
 * Looks up a theme attribute into a new TypedValue, returning null when it is unset. The required
 * variants throw instead, naming the attribute's resource and a caller label.
 */
package attrs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves attributes of a context's theme.
 */
public final class ThemeAttributes
{
  private ThemeAttributes()
  {
  }

  /**
   * Returns the resolved value, or null when the theme does not set the attribute.
   */
  public static TypedValue resolve(Context context, int attr)
  {
    TypedValue typedValue = new TypedValue();
    // Passing true follows references, so an attribute that points at another resource yields that
    // resource's final value.
    if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
      return typedValue;
    }
    return null;
  }

  /**
   * Like resolve, but throws when the theme does not set the attribute; name says who needs it.
   */
  public static TypedValue resolveRequired(Context context, int attr, String name)
  {
    TypedValue typedValue = resolve(context, attr);
    if (typedValue == null) {
      throw new IllegalArgumentException(name + " requires the theme attribute "
          + context.getResources().getResourceName(attr) + " to be set");
    }
    return typedValue;
  }

  public static TypedValue resolveRequiredForView(View view, int attr)
  {
    // The view's canonical class name becomes the label in the error message.
    return resolveRequired(view.getContext(), attr, view.getClass().getCanonicalName());
  }
}
