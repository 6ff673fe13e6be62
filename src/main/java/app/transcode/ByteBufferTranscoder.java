/*
 * Turns a GIF drawable resource into a byte-array resource holding the GIF's raw data; the options
 * are not read.
 */
package app.transcode;

import com.bumptech.glide.util.ByteBufferUtil;

import buffers.ByteArrayResource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class ByteBufferTranscoder implements ResourceTranscoder {

    @Override
    public Resource transcode(Resource toTranscode,
                              Options options) {

        // GifDrawable ---> byte array resource
        GifDrawable drawable =(GifDrawable)toTranscode.get();
        // toTranscode must hold a GifDrawable, or the cast throws ClassCastException; the
        // drawable's buffer becomes the byte array that ByteArrayResource wraps.
        return new ByteArrayResource(ByteBufferUtil.toBytes(drawable.getBuffer()));
    }
}
