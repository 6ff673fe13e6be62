/*
 * Pairs a discipline with an int status code; it has no storage mapping.
 */
package app.model;

/**
 * Pairs a Discipline with the status code of its team movements.
 */
public class MovementStatus {

    public Discipline discipline;
    public int status;
}
