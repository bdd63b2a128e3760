/*
 * Places one unplaced virtual machine per call: the selector picks it, every physical machine able
 * to host it is scored by the local cost of its current virtual machines plus the new one, and the
 * cheapest becomes a single-placement plan. An empty plan is returned when nothing is unplaced or
 * no machine can host it.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

public class BestFitPlacement implements PlacementAlgorithm {

	private final Machine.Selector selector;
	private final LocalCostFunction costFunction;

	public BestFitPlacement(final Machine.Selector selector, final LocalCostFunction costFunction) {
		this.selector = selector;
		this.costFunction = costFunction;
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		final VirtualMachine[] vms = datacenter.getUnplacedVirtualMachines(configuration);

		if (vms.length < 1) {
			return OptimizationPlan.EMPTY;
		}

		final VirtualMachine vm = (VirtualMachine) selector.select(vms);

		PhysicalMachine candidatePM = null;
		// Strict < below keeps the first machine in array order among equal costs, and a cost of
		// Double.MAX_VALUE or NaN is never chosen.
		double min = Double.MAX_VALUE;

		for (final PhysicalMachine pm : pms) {
			if (datacenter.canHost(pm.getId(), vm.getId(), configuration)) {
				final VirtualMachine[] pmVMs = datacenter.getVirtualMachines(pm.getId(), configuration);
				// The cost is judged on the machine's load as it would be after adding vm.
				final VirtualMachine[] vmc = Util.merge(pmVMs, vm);
				final double cost = costFunction.getCost(pm, vmc);
				if (cost < min) {
					candidatePM = pm;
					min = cost;
				}
			}
		}

		// Still null when no physical machine passed canHost.
		if (candidatePM == null) {
			return OptimizationPlan.EMPTY;
		}
		else {
			final OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vm.getId(), candidatePM.getId());
			return new OptimizationPlan(placement);
		}
	}

}
