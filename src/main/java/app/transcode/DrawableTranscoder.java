package app.transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * An {@link ResourceTranscoder} that converts {@link android.graphics.drawable.Drawable}s
 * into an {@link Resource} based on the type of the drawable.
 *
 * <p> If the drawable is a GifDrawable, the wrapped gif {@link ResourceTranscoder} will
 * transcode it and return the result. If the drawable is a
 * {@link android.graphics.drawable.BitmapDrawable}, its bitmap will be transcoded by the
 * wrapped bitmap {@link ResourceTranscoder} and the result returned. If the
 * drawable is of an unknown type, the the transcoder will return null.
 */

public final class DrawableTranscoder implements ResourceTranscoder {

    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapTranscoder;
    private final ResourceTranscoder gifTranscoder;

    /**
     * Constructs an <code>DrawableTranscoder</code> using the given <code>BitmapPool</code>,
     * <code>ResourceTranscoder</code> for {@link android.graphics.Bitmap}s, and
     * <code>ResourceTranscoder</code> for {@link GifDrawable}s.
     *
     * @param bitmapPool The pool with which to put used bitmaps.
     * @param bitmapTranscoder The transcoder used to transcode the bitmap.
     * @param gifTranscoder The transcoder used to transcode the gif.
     */
    public DrawableTranscoder(BitmapPool bitmapPool,
                              ResourceTranscoder bitmapTranscoder,
                              ResourceTranscoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }


    @Override
    public Resource transcode(Resource toTranscode,
                              Options options) {
        // toTranscode must hold a Drawable; anything else fails this cast with ClassCastException.
        Drawable toTranscodeDrawable = (Drawable) toTranscode.get();

        // Only BitmapDrawable and GifDrawable are handled; any other drawable yields null, so
        // callers must accept a null result.
        if (toTranscodeDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) toTranscodeDrawable;
            // The bitmap is rewrapped in a new resource tied to bitmapPool before it reaches the
            // bitmap transcoder.
            Resource bitmapResource = BitmapResource.obtain(bitmapDrawable.getBitmap(),
                    bitmapPool);
            return bitmapTranscoder.transcode(bitmapResource, options);
        } else if (toTranscodeDrawable instanceof GifDrawable) {
            // The gif branch passes the incoming resource on unchanged, with no new wrapper.
            return gifTranscoder.transcode(identity(toTranscode), options);
        } else {
            // We don't have a specific ResourceTranscoder for this type, so return null.
            return null;
        }
    }

    /**
     * Returns its argument as is; it creates no copy or wrapper.
     */
    private static Resource identity(Resource resource) {
        return resource;
    }
}
