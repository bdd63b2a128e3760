package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;

/**
 * One step of {@link LinKernighanMigration} restricted to single moves: the single
 * migration that lowers the global cost the most, or an empty plan when none does.
 */
public class SingleMigrationLinKernighanMigration extends LinKernighanMigration {

	public SingleMigrationLinKernighanMigration(final GlobalCostFunction configurationCostFunction) {
		super(configurationCostFunction);
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		final OptimizationPlan[] plans = getSingleMigrationPermutations(datacenter, configuration);
		final OptimizationPlan plan = selectPlan(datacenter, configuration, plans);
		return (plan != null) ? plan : OptimizationPlan.EMPTY;
	}

}
