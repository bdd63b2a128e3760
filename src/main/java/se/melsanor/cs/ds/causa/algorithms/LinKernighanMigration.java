/*
 * Hill-climbs over migration plans. Each iteration enumerates candidate moves from the working
 * configuration, picks the one with the lowest global cost, enacts it, and repeats until the
 * terminator stops or nothing improves. There are four move families: one VM to another PM; two
 * VMs from one PM to the same other PM; two VMs from one PM to two different PMs; and a chain
 * where a VM moves to a PM that sends one of its own VMs on to a third. Candidates must pass
 * isLocalImprovement before selectPlan ranks them, and the chosen steps are merged into one plan.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class LinKernighanMigration extends AbstractIterativeOptimizationAlgorithm {

  public LinKernighanMigration(GlobalCostFunction configurationCostFunction) {
    // Passes an iteration limit of 1 to the terminator factory.
    super(configurationCostFunction, new AbstractIterativeOptimizationAlgorithm.IterationLimitTerminator.Factory(1));
  }

  public LinKernighanMigration(
    GlobalCostFunction configurationCostFunction,
    IterativeOptimizationAlgorithm.Terminator.Factory terminatorFactory
  ) {
    super(configurationCostFunction, terminatorFactory);
  }

  /**
   * Enacts the plan on only the part of the configuration it touches. The plan passes only if that
   * result validates and costs strictly less than the same part before the move. A plan can pass
   * here and still not lower the global cost, which selectPlan checks separately.
   */
  private boolean isLocalImprovement(
    final DataCenter datacenter,
    final DataCenter.Configuration configuration,
    final OptimizationPlan plan
  ) {
    final DataCenter.Configuration subsetConfiguration = configuration.getAffectedSubset(plan);
    final DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(subsetConfiguration, plan);

    // Invalid results are rejected before any cost is computed.
    if(!datacenter.validate(planConfiguration)) {
      return false;
    }

    final double configurationScore = this.configurationCostFunction.getCost(datacenter, subsetConfiguration);
    final double candidateScore = this.configurationCostFunction.getCost(datacenter, planConfiguration);

    if (candidateScore < configurationScore) {
      return true;
    }
    return false;
  }

  /**
   * Lists each single migration of a non-migrating VM from its PM to any other PM that can host it
   * and that improves its affected part. With P PMs and V such VMs, this makes up to V*(P-1)
   * canHost checks.
   */
  public OptimizationPlan[] getSingleMigrationPermutations(final DataCenter datacenter, final DataCenter.Configuration configuration) {

    final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
    final ArrayList<OptimizationPlan> list = new ArrayList<>();

    for (final PhysicalMachine pmA : pms) {
      final PhysicalMachine.Id pmAId = pmA.getId();
      for (final VirtualMachine vmA : datacenter.getNonMigratingVirtualMachines(pmAId, configuration)) {
        final VirtualMachine.Id vmAId = vmA.getId();
        for (final PhysicalMachine pmB : pms) {
          final PhysicalMachine.Id pmBId = pmB.getId();
          if (pmAId.equals(pmBId)) {
            continue;
          }
          if (!datacenter.canHost(pmBId, vmAId, configuration)) {
            continue;
          }
          final OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vmAId, pmAId, pmBId);
          final OptimizationPlan plan = new OptimizationPlan(migration);
          if (!this.isLocalImprovement(datacenter, configuration, plan)) {
            continue;
          }
          list.add(plan);
        }
      }
    }

    return list.toArray(new OptimizationPlan[list.size()]);
  }

  /**
   * Pairs two different non-migrating VMs on one PM and moves both to the same other PM. Because
   * ordered pairs are used, {a,b} and {b,a} each yield a plan with the same two moves in swapped
   * order.
   */
  public OptimizationPlan[] getDoubleMigrationPermutations(final DataCenter datacenter, final DataCenter.Configuration configuration) {

    final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
    final ArrayList<OptimizationPlan> list = new ArrayList<>();

    for (final PhysicalMachine pmA : pms) {
      final PhysicalMachine.Id pmAId = pmA.getId();
      final VirtualMachine[] vms = datacenter.getNonMigratingVirtualMachines(pmAId, configuration);
      for (final VirtualMachine vmA : vms) {
        final VirtualMachine.Id vmAId = vmA.getId();
        for (final VirtualMachine vmB : vms) {
          final VirtualMachine.Id vmBId = vmB.getId();
          if (vmAId.equals(vmBId)) {
            continue;
          }
          for (final PhysicalMachine pmB : pms) {
            final PhysicalMachine.Id pmBId = pmB.getId();
            if (pmAId.equals(pmBId)) {
              continue;
            }
            final VirtualMachine[] vmAB = new VirtualMachine[]{ vmA, vmB };
            // The array form checks both VMs together, so a PM with room for only one of them is
            // skipped.
            if (!datacenter.canHost(pmB, vmAB, configuration)) {
              continue;
            }
            final OptimizationPlan.Migration mA = new OptimizationPlan.Migration(vmAId, pmAId, pmBId);
            final OptimizationPlan.Migration mB = new OptimizationPlan.Migration(vmBId, pmAId, pmBId);
            final OptimizationPlan plan = new OptimizationPlan(new OptimizationPlan.Migration[]{ mA, mB });
            if (!this.isLocalImprovement(datacenter, configuration, plan)) {
              continue;
            }
            list.add(plan);
          }
        }
      }
    }

    return list.toArray(new OptimizationPlan[list.size()]);
  }

  /**
   * Moves two different VMs from the same PM to two different other PMs, checking each target for
   * its own VM alone. Ordered pairs again list each split twice: a to x with b to y also appears
   * as b to y with a to x.
   */
  public OptimizationPlan[] getSplitMigrationPermutations(final DataCenter datacenter, final DataCenter.Configuration configuration) {

    final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
    final ArrayList<OptimizationPlan> list = new ArrayList<>();

    for (final PhysicalMachine pmA : pms) {
      final PhysicalMachine.Id pmAId = pmA.getId();
      final VirtualMachine[] vms = datacenter.getNonMigratingVirtualMachines(pmAId, configuration);
      for (final VirtualMachine vmA : vms) {
        final VirtualMachine.Id vmAId = vmA.getId();
        for (final VirtualMachine vmB : vms) {
          final VirtualMachine.Id vmBId = vmB.getId();
          if (vmAId.equals(vmBId)) {
            continue;
          }
          for (final PhysicalMachine pmB : pms) {
            final PhysicalMachine.Id pmBId = pmB.getId();
            if (pmAId.equals(pmBId)) {
              continue;
            }
            if (!datacenter.canHost(pmB, vmA, configuration)) {
              continue;
            }
            for (final PhysicalMachine pmC : pms) {
              final PhysicalMachine.Id pmCId = pmC.getId();
              // The second target must differ from both the source and the first target.
              if (pmAId.equals(pmCId) || pmBId.equals(pmCId)) {
                continue;
              }
              if (!datacenter.canHost(pmC, vmB, configuration)) {
                continue;
              }
              final OptimizationPlan.Migration mA = new OptimizationPlan.Migration(vmAId, pmAId, pmBId);
              final OptimizationPlan.Migration mB = new OptimizationPlan.Migration(vmBId, pmAId, pmCId);
              final OptimizationPlan plan = new OptimizationPlan(new OptimizationPlan.Migration[]{ mA, mB });
              if (!this.isLocalImprovement(datacenter, configuration, plan)) {
                continue;
              }
              list.add(plan);
            }
          }
        }
      }
    }

    return list.toArray(new OptimizationPlan[list.size()]);
  }

  /**
   * Chains two moves: vmA goes from pmA to pmB, and a VM already on pmB moves on to a third PM.
   * canHost for vmA is checked against the configuration before vmB leaves, so only chains where
   * pmB fits vmA without the freed room are listed.
   */
  public OptimizationPlan[] getShiftMigrationPermutations(final DataCenter datacenter, final DataCenter.Configuration configuration) {

    final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
    final ArrayList<OptimizationPlan> list = new ArrayList<>();

    for (final PhysicalMachine pmA : pms) {
      final PhysicalMachine.Id pmAId = pmA.getId();
      for (final VirtualMachine vmA : datacenter.getNonMigratingVirtualMachines(pmAId, configuration)) {
        final VirtualMachine.Id vmAId = vmA.getId();
        for (final PhysicalMachine pmB : pms) {
          final PhysicalMachine.Id pmBId = pmB.getId();
          if (pmAId.equals(pmBId)) {
            continue;
          }
          if (!datacenter.canHost(pmB, vmA, configuration)) {
            continue;
          }
          // vmB is drawn from pmB's VMs in the unchanged configuration, so it is never vmA.
          for (final VirtualMachine vmB : datacenter.getNonMigratingVirtualMachines(pmBId, configuration)) {
            final VirtualMachine.Id vmBId = vmB.getId();
            for (final PhysicalMachine pmC : pms) {
              final PhysicalMachine.Id pmCId = pmC.getId();
              if (pmAId.equals(pmCId) || pmBId.equals(pmCId)) {
                continue;
              }
              if (!datacenter.canHost(pmC, vmB, configuration)) {
                continue;
              }
              final OptimizationPlan.Migration mA = new OptimizationPlan.Migration(vmAId, pmAId, pmBId);
              final OptimizationPlan.Migration mB = new OptimizationPlan.Migration(vmBId, pmBId, pmCId);
              final OptimizationPlan plan = new OptimizationPlan(new OptimizationPlan.Migration[]{ mA, mB });
              if (!this.isLocalImprovement(datacenter, configuration, plan)) {
                continue;
              }
              list.add(plan);
            }
          }
        }
      }
    }

    return list.toArray(new OptimizationPlan[list.size()]);
  }

  /**
   * Returns the plan whose enacted configuration has the lowest global cost strictly below the
   * current cost, or null when none beats it or the array is empty; the earliest plan wins ties.
   * E.g. with a current cost of 10 and candidates costing 9, 8 and 8, the second plan is returned.
   */
  protected OptimizationPlan selectPlan(DataCenter datacenter, DataCenter.Configuration configuration, OptimizationPlan[] plans) {
    OptimizationPlan candidatePlan = null;
    double minScore = this.configurationCostFunction.getCost(datacenter, configuration);
      for (final OptimizationPlan plan : plans) {
          final DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(configuration, plan);
          final double candidateScore = this.configurationCostFunction.getCost(datacenter, planConfiguration);
          if (candidateScore < minScore) {
              candidatePlan = plan;
              minScore = candidateScore;
          }
      }
      return candidatePlan;
  }

  @Override
  public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {

    final IterativeOptimizationAlgorithm.Terminator terminator = this.terminatorFactory.getInstance();
    final ArrayList<OptimizationPlan> planList = new ArrayList<>();
    DataCenter.Configuration iterationConfiguration = configuration;

    while (!terminator.terminate()) {
      OptimizationPlan[] plans = this.getSingleMigrationPermutations(datacenter, iterationConfiguration);
      OptimizationPlan plan = this.selectPlan(datacenter, iterationConfiguration, plans);
      // When no single move improves, fall back to double, split and shift moves in turn
      if (plan == null) {
        System.out.println("LOCAL MINIMA -> DOUBLE MOVE");
        plans = this.getDoubleMigrationPermutations(datacenter, iterationConfiguration);
        plan = this.selectPlan(datacenter, iterationConfiguration, plans);
        if (plan == null) {
          System.out.println("LOCAL MINIMA -> SPLIT");
          plans = this.getSplitMigrationPermutations(datacenter, iterationConfiguration);
          plan = this.selectPlan(datacenter, iterationConfiguration, plans);
          if (plan == null) {
            System.out.println("LOCAL MINIMA -> SHIFT");
            plans = this.getShiftMigrationPermutations(datacenter, iterationConfiguration);
            plan = this.selectPlan(datacenter, iterationConfiguration, plans);
          }
        }
      }
      // No family improves, so the working configuration is a local minimum and the loop ends
      // before the terminator does.
      if (plan == null) {
        break;
      }
      planList.add(plan);
      // Later iterations search from the configuration with every chosen plan enacted, so each
      // step builds on the previous ones.
      final DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(iterationConfiguration, plan);
      iterationConfiguration = planConfiguration;
    }
    final OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
    // Steps are combined in the order they were chosen; merge receives an empty array when the
    // first iteration finds nothing or the terminator stops at once.
    return OptimizationPlan.merge(plans);
  }
}
