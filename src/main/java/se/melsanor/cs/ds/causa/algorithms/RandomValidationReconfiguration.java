/*
 * Proposes at most one migration, from a machine whose local configuration is invalid to one whose
 * configuration is valid. Machines are first split into valid and invalid sets. Then a random
 * invalid source and a random non-migrating virtual machine on it are chosen, along with a random
 * valid destination. The empty plan is returned when every machine is valid, none is valid, or the
 * chosen source has no non-migrating virtual machines.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.HashSet;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

public class RandomValidationReconfiguration implements OptimizationAlgorithm {

  public static final RandomValidationReconfiguration SINGLETON = new RandomValidationReconfiguration();

  private RandomValidationReconfiguration() {
  }

  @Override
  public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration)
  {
    final HashSet<PhysicalMachine> validSet = new HashSet<>();
    final HashSet<PhysicalMachine> invalidSet = new HashSet<>();

    for (PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()) {
      if (datacenter.isValidLocalConfiguration(physicalMachine, configuration)) {
        validSet.add(physicalMachine);
      }
      else {
        invalidSet.add(physicalMachine);
      }
    }

    // If every machine is valid, there is nothing to repair.
    if (invalidSet.isEmpty()) {
      return OptimizationPlan.EMPTY;
    }
    // If no machine is valid, there is no destination to move to.
    if (validSet.isEmpty()) {
      return OptimizationPlan.EMPTY;
    }

    final PhysicalMachine srcPM = Util.getRandomPM(invalidSet);
    final VirtualMachine[] vms = datacenter.getNonMigratingVirtualMachines(srcPM.getId(), configuration);

    // The source is drawn only once, so an invalid machine whose virtual machines are all
    // migrating yields the empty plan, even if other invalid machines have candidates.
    if (vms.length < 1) {
      return OptimizationPlan.EMPTY;
    }

    final PhysicalMachine dstPM = Util.getRandomPM(validSet);
    final VirtualMachine vm = Util.getRandom(vms);
    final OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm.getId(), srcPM.getId(), dstPM.getId());
    return new OptimizationPlan(migration);
  }
}
