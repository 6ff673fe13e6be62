package app.transcode;

import util.Preconditions;

import android.content.res.Resources;

import options.TransformOptions;

import engine.Resource;

import bitmap.ResourceUtil;

/**
 * Wraps each resource through ResourceUtil together with the Resources held here; the options
 * argument is never read.
 */
public class ResourcesTranscoder implements ResourceTranscoder{

    private final Resources resources;

    public ResourcesTranscoder(Resources resources){
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource toTranscode,
                              TransformOptions options) {
        return ResourceUtil.obtain(this.resources,toTranscode);
    }
}
