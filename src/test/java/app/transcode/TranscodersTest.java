/*
 * Exercises the transcoders that turn a loaded resource into another form. A bitmap becomes a
 * BitmapDrawable, a bitmap drawable passes through with its bitmap, and a GIF drawable becomes the
 * bytes it was decoded from; any other drawable yields null. A second test checks that a byte
 * buffer rewinder resets the read position and that the unit transformation hands back the
 * resource it was given.
 */
package app.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import app.resources.DirectResource;
import app.resources.UnitTransformation;

import buffers.ByteBufferRewinder;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranscodersTest {

  // A 1x1 GIF.
  private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0,
      0, -1, -1, -1, 0, 0, 0, 0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
      2, 2, 0x44, 1, 0, 0x3B};

  /**
   * An anonymous subclass of DirectResource wraps any value as a Resource, so arbitrary drawables
   * can be fed to the transcoders.
   */
  private static Resource resource(Object value) {
    return new DirectResource(value) {};
  }

  @Test
  public void transcodesDrawablesBitmapsAndGifs() {
    Context context = RuntimeEnvironment.getApplication();
    Resources res = context.getResources();
    // BitmapPoolAdapter keeps no bitmaps, so nothing obtained through the pool is reused between
    // the steps below.
    BitmapPool pool = new BitmapPoolAdapter();
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    ResourcesTranscoder bitmapTranscoder = new ResourcesTranscoder(res);
    Options options = new Options();

    Resource drawable = bitmapTranscoder.transcode(BitmapResource.obtain(bitmap, pool), options);
    assertSame(bitmap, ((BitmapDrawable) drawable.get()).getBitmap());

    GifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(pool));
    // The decoder reads the GIF bytes here, and the drawable built on it must later transcode back
    // to exactly these bytes.
    decoder.read(GIF);
    GifDrawable gif = new GifDrawable(context, decoder, UnitTransformation.getInstance(), 1, 1,
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    DrawableTranscoder transcoder =
        new DrawableTranscoder(pool, bitmapTranscoder, new ByteBufferTranscoder());
    // The bitmap is not copied on the way through; the very same instance comes back inside the
    // result.
    Resource fromBitmap = transcoder.transcode(resource(new BitmapDrawable(res, bitmap)), options);
    assertSame(bitmap, ((BitmapDrawable) fromBitmap.get()).getBitmap());
    Resource bytes = transcoder.transcode(resource(gif), options);
    assertArrayEquals(GIF, (byte[]) bytes.get());
    // Size and resource class describe the byte array itself: its length and byte[].
    assertEquals(GIF.length, bytes.getSize());
    assertEquals(byte[].class, bytes.getResourceClass());
    // A ColorDrawable is neither a bitmap nor a GIF, so the transcoder returns null instead of a
    // resource.
    assertNull(transcoder.transcode(resource(new ColorDrawable()), options));
  }

  @Test
  public void byteBufferRewindsAndUnitTransformationKeepsResource() throws Exception {
    ByteBuffer buffer = ByteBuffer.wrap(GIF);
    // Reading five bytes moves the position to 5; rewindAndGet must bring it back to 0.
    buffer.get(new byte[5]);
    ByteBufferRewinder.Factory factory = new ByteBufferRewinder.Factory();
    assertEquals(ByteBuffer.class, factory.getDataClass());
    assertEquals(0, ((ByteBuffer) factory.build(buffer).rewindAndGet()).position());

    Resource resource = resource(new ColorDrawable());
    // The unit transformation returns the same resource it was passed, whatever the requested 10
    // by 10 size.
    assertSame(resource, UnitTransformation.getInstance()
        .transform(RuntimeEnvironment.getApplication(), resource, 10, 10));
    assertEquals(ColorDrawable.class, resource.getResourceClass());
  }
}
