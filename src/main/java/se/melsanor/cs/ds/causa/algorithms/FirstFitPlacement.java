/*
 * Asks the data center for the VMs still unplaced in the given configuration and takes the first
 * one. It then scans the PMs in the order the data center returns them and places the VM on the
 * first PM whose canHost check passes. Each call places at most one VM.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Places the first unplaced VM on the first PM (in data center order) that can host it.
 */
public class FirstFitPlacement implements PlacementAlgorithm {

	public static final FirstFitPlacement SINGLETON = new FirstFitPlacement();

	private FirstFitPlacement() {
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		final VirtualMachine[] vms = datacenter.getUnplacedVirtualMachines(configuration);

		// The empty plan, not null, is returned both when nothing is unplaced and when no PM fits.
		if (vms.length < 1) {
			return OptimizationPlan.EMPTY;
		}

		final VirtualMachine vm = vms[0];
		for (final PhysicalMachine pm : datacenter.getPhysicalMachines()) {
			if (datacenter.canHost(pm, vm, configuration)) {
				return new OptimizationPlan(new OptimizationPlan.Placement(vm.getId(), pm.getId()));
			}
		}
		return OptimizationPlan.EMPTY;
	}

}
