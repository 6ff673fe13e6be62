package app.model;

/**
 * Pairs a Discipline with a count.
 */
public class ResourceLink {

    public Discipline info;
    public int count;
}
