/*
 * Holds the global cost function and terminator factory shared by iterative optimization
 * algorithms, and supplies two terminators that decide when an iteration loop stops. A factory's
 * getInstance builds a new terminator each time, so its call counter or deadline starts at that
 * moment. IterationLimitTerminator stops after a fixed number of terminate calls.
 * TimeLimitTerminator stops once a wall-clock deadline, fixed when it is built, has passed.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;

public abstract class AbstractIterativeOptimizationAlgorithm implements IterativeOptimizationAlgorithm {
	
	protected final GlobalCostFunction configurationCostFunction;
	/**
	 * Kept as a factory, not a terminator, so each run can obtain its own fresh counter or
	 * deadline.
	 */
	protected final Terminator.Factory terminatorFactory;
	
	public AbstractIterativeOptimizationAlgorithm(final GlobalCostFunction configurationCostFunction, final Terminator.Factory terminatorFactory) {
		this.configurationCostFunction = configurationCostFunction;
		this.terminatorFactory = terminatorFactory;
	}
	
	public static class IterationLimitTerminator implements Terminator {
		
		public static class Factory implements Terminator.Factory {
			
			private final int limit;
			
			public Factory(final int limit) {
				this.limit = limit;
			}
			
			@Override
			public Terminator getInstance() {
				return new IterationLimitTerminator(limit);
			}
		}
		
		private final int limit;
		
		private int counter;
		
		public IterationLimitTerminator(final int limit) {
			// Negative limits are rejected; zero is allowed.
			if (limit < 0) {
				throw new IllegalArgumentException();
			}
			this.limit = limit;
			this.counter = 0;
		}

		@Override
		public boolean terminate() {
			// Each call counts as one iteration: with limit 3, calls one to three return false and
			// the fourth returns true; with limit 0 the first call already returns true.
			counter++;
			if (counter > limit) {
				return true;
			}
			else {
				return false;
			}
		}
		
	}
	
	public static class TimeLimitTerminator implements Terminator {
		
		public static class Factory implements Terminator.Factory {
			
			private final long limit;
			
			public Factory(final long limit) {
				this.limit = limit;
			}
			
			@Override
			public Terminator getInstance() {
				return new TimeLimitTerminator(limit);
			}
		}
		
		private final long termination;
		
		public TimeLimitTerminator(final long limit) {
			if (limit < 0) {
				throw new IllegalArgumentException();
			}
			// The deadline is measured from construction, not from the first terminate call.
			termination = System.currentTimeMillis() + limit;
		}

		@Override
		public boolean terminate() {
			// Using >= means a limit of 0 terminates on the very first check.
			if (System.currentTimeMillis() >= termination) {
				return true;
			}
			else {
				return false;
			}
		}
		
	}
}
