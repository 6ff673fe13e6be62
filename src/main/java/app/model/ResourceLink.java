package app.model;

/**
 * Pairs a ResourceInfo with a count.
 */
public class ResourceLink {

    public ResourceInfo info;
    public int count;
}
