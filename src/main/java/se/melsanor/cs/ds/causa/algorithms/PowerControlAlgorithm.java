package se.melsanor.cs.ds.causa.algorithms;

/**
 * An algorithm whose plans power physical machines up or down.
 */
public interface PowerControlAlgorithm extends OptimizationAlgorithm {
}
