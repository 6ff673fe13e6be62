/*
 * Wraps an existing object as a Glide Resource. get returns that same object, the size is always
 * reported as 1, and recycle releases nothing.
 */
package app.resources;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public abstract class DirectResource implements Resource {
    protected final Object value;

    public DirectResource(Object value) {
        // A null value throws here, so get and getResourceClass never operate on null.
        this.value = Preconditions.checkNotNull(value);
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public Class getResourceClass() {
        return this.value.getClass();
    }

    @Override
    public final Object get() {
        return this.value;
    }

    @Override
    public void recycle() {
    }
}
