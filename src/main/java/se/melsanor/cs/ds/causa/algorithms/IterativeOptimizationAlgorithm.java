package se.melsanor.cs.ds.causa.algorithms;

/**
 * An algorithm that improves a configuration step by step until its {@link Terminator} says stop.
 */
public interface IterativeOptimizationAlgorithm extends OptimizationAlgorithm {

	public static interface Terminator {

		public static interface Factory {

			public Terminator getInstance();
		}

		public boolean terminate();
	}
}
