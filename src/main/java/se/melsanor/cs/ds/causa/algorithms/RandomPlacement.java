/*
 * Proposes at most one placement. It picks one random unplaced virtual machine, tries physical
 * machines in the order returned by Util.getRandomSubset, and places the virtual machine on the
 * first one the datacenter says can host it. The class has no state, so the shared SINGLETON is
 * the only instance.
 */
package se.melsanor.cs.ds.causa.algorithms;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

public class RandomPlacement implements PlacementAlgorithm {

  public static final RandomPlacement SINGLETON = new RandomPlacement();

  private RandomPlacement() {
  }

  @Override
  public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration)
  {
    final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
    final VirtualMachine[] vms = datacenter.getUnplacedVirtualMachines(configuration);

    // With nothing left to place, the empty plan is returned and no random draw is made.
    if (vms.length < 1) {
      return OptimizationPlan.EMPTY;
    }

    VirtualMachine vm = Util.getRandom(vms);
    for (PhysicalMachine pm : Util.getRandomSubset(pms, new PhysicalMachine[pms.length])) {
      if (!datacenter.canHost(pm, vm, configuration)) {
        continue;
      }
      OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vm.getId(), pm.getId());
      return new OptimizationPlan(placement);
    }
    // Reached when no visited machine can host the chosen virtual machine; other unplaced virtual
    // machines are not tried in this call.
    return OptimizationPlan.EMPTY;
  }
}
