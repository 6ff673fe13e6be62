package app.transcode;

import util.ByteBufferUtil;

import buffers.ByteArrayResource;

import options.TransformOptions;

import engine.Resource;

import gif.GifDrawable;

import java.nio.ByteBuffer;

/**
 * Turns a resource holding a GifDrawable into a byte array resource built from its buffer; options
 * are ignored.
 */
public class ByteBufferTranscoder implements ResourceTranscoder {

    @Override
    public Resource transcode(Resource toTranscode,
                              TransformOptions options) {

        // GifDrawable ---> byte array resource
        GifDrawable drawable =(GifDrawable)toTranscode.get();
        ByteBuffer byteBuffer=drawable.getBuffer();
        return new ByteArrayResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
