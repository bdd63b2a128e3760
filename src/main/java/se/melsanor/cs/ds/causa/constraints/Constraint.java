package se.melsanor.cs.ds.causa.constraints;

/**
 * Marker for all constraints that a {@link se.melsanor.cs.ds.causa.models.DataCenter} holds.
 */
public interface Constraint {
}
