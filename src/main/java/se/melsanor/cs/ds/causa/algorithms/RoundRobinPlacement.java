package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Places the first unplaced VM on the next PM after the one used last, cycling
 * through the PMs and skipping those that cannot host it.
 */
public class RoundRobinPlacement implements PlacementAlgorithm {

	public static final RoundRobinPlacement SINGLETON = new RoundRobinPlacement();

	// index of the PM used last
	private int last;

	private RoundRobinPlacement() {
		this.last = -1;
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		final VirtualMachine[] vms = datacenter.getUnplacedVirtualMachines(configuration);

		if (vms.length < 1) {
			return OptimizationPlan.EMPTY;
		}

		final VirtualMachine vm = vms[0];
		for (int i = 1; i <= pms.length; i++) {
			final int index = Math.floorMod(last + i, pms.length);
			if (datacenter.canHost(pms[index], vm, configuration)) {
				last = index;
				return new OptimizationPlan(new OptimizationPlan.Placement(vm.getId(), pms[index].getId()));
			}
		}
		return OptimizationPlan.EMPTY;
	}

}
