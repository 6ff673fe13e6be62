/*
 * A Glide Transformation that leaves resources unchanged: transform returns its input as is. One
 * shared instance is exposed through getInstance.
 */
package app.resources;

import android.content.Context;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class UnitTransformation implements Transformation {
    private static final UnitTransformation instance = new UnitTransformation();

    private UnitTransformation() {
    }

    public static UnitTransformation getInstance() {
        return instance;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }

    @Override
    public Resource transform(Context context, Resource resource, int width, int height) {
        return resource;
    }
}
