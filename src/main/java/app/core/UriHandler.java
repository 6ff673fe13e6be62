/*
 * Contract for code that may consume a link opened inside an activity.
 */
package app.core;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

public interface UriHandler {

  public boolean handleUri(FragmentActivity activity, Uri uri);
}
