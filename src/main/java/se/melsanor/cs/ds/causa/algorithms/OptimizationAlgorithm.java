/*
 * Single-method contract shared by every algorithm: a data center and configuration map to an
 * optimization plan.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;

public interface OptimizationAlgorithm {

	public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration);
}
