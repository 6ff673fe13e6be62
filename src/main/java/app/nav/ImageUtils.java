/*
 * Hands an image URL and a target view to Glide, which fetches, caches and sets the image on the
 * view.
 */
package app.nav;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads remote images into views with Glide (cached, off the main thread).
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    public static void loadImage(String url, ImageView view) {
        Glide.with(view.getContext()).load(url).into(view);
    }
}
