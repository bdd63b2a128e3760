/*
 * Keeps a copy of the PM ids it controls and a RAM threshold that starts at AutoScaler's default.
 * Each plan request builds a new AutoScaler from both and returns its result.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.demos.cactosy2.AutoScaler;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Powers PMs up or down around a RAM utilization threshold; the work is done by {@link AutoScaler}.
 */
public class ThresholdPowerControl implements PowerControlAlgorithm {

	private final PhysicalMachine.Id[] pmIds;

	private double threshold;

	public ThresholdPowerControl(final PhysicalMachine.Id[] pmIds) {
		// Cloned so that later changes to the caller's array do not alter the controlled set.
		this.pmIds = pmIds.clone();
		this.threshold = AutoScaler.DEFAULT_RAMLOADLIMIT;
	}

	public void setThreshold(final double threshold) {
		this.threshold = threshold;
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		return new AutoScaler(pmIds, threshold).scale(datacenter, configuration);
	}

}
