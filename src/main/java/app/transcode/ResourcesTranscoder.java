package app.transcode;

import com.bumptech.glide.util.Preconditions;

import android.content.res.Resources;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Wraps each resource through LazyBitmapDrawableResource together with the Resources held here; the options
 * argument is never read.
 */
public class ResourcesTranscoder implements ResourceTranscoder{

    private final Resources resources;

    public ResourcesTranscoder(Resources resources){
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource toTranscode,
                              Options options) {
        return LazyBitmapDrawableResource.obtain(this.resources,toTranscode);
    }
}
