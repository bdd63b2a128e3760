/*
 * Uses the RAM utilization ratio twice. One pass over all PMs picks the fullest and the emptiest
 * host. A load-balancing global cost built on the same ratio then scores each candidate move. Only
 * VMs on the fullest PM that are not migrating and fit on the emptiest are tried, and each one is
 * priced by enacting a one-migration plan on the given configuration.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Migrates one VM from the PM with the highest RAM utilization ratio to the PM with
 * the lowest, choosing the VM whose move lowers the RAM load-balancing cost the most.
 */
public class HighToLowMigrationRAMLoadBalancing implements OptimizationAlgorithm {

	public static final HighToLowMigrationRAMLoadBalancing SINGLETON = new HighToLowMigrationRAMLoadBalancing();

	private final GlobalCostFunction costFunction;

	private HighToLowMigrationRAMLoadBalancing() {
		this.costFunction = LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON);
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		PhysicalMachine high = null;
		PhysicalMachine low = null;
		// These start values make the first PM set both high and low; the strict comparisons keep
		// the earliest PM on ties.
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;

		for (final PhysicalMachine pm : datacenter.getPhysicalMachines()) {
			final double ratio = pm.getRAMUtilizationRatio(datacenter.getVirtualMachines(pm, configuration));
			if (ratio > max) {
				high = pm;
				max = ratio;
			}
			if (ratio < min) {
				low = pm;
				min = ratio;
			}
		}

		// When every PM has the same ratio, the first PM is both high and low, so no move is
		// proposed.
		if (high.equals(low)) {
			return OptimizationPlan.EMPTY;
		}

		OptimizationPlan candidatePlan = OptimizationPlan.EMPTY;
		// Starting from the current cost means a plan is returned only if it strictly lowers the
		// cost; otherwise the empty plan comes back.
		double minCost = costFunction.getCost(datacenter, configuration);

		for (final VirtualMachine vm : datacenter.getNonMigratingVirtualMachines(high.getId(), configuration)) {
			if (!datacenter.canHost(low, vm, configuration)) {
				continue;
			}
			final OptimizationPlan plan = new OptimizationPlan(new OptimizationPlan.Migration(vm.getId(), high.getId(), low.getId()));
			final double cost = costFunction.getCost(datacenter, DataCenter.Configuration.enact(configuration, plan));
			if (cost < minCost) {
				candidatePlan = plan;
				minCost = cost;
			}
		}
		return candidatePlan;
	}

}
