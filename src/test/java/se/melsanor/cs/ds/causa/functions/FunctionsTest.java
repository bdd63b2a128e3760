/*
 * Checks the cost and evaluation functions on small data centers built with the Fixtures helpers.
 * The fields hold one two-PM data center and two configurations that differ only in VM3's host,
 * and cost applies a global cost function to that data center. The first three tests compare costs
 * across the two configurations. The last test builds a three-PM data center by hand and checks
 * each evaluation function against a value worked out from the loads of its machines.
 */
package se.melsanor.cs.ds.causa.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.datacenter;
import static se.melsanor.cs.ds.causa.Fixtures.pms;
import static se.melsanor.cs.ds.causa.Fixtures.vms;

import org.junit.Test;

import se.melsanor.cs.ds.causa.functions.cost.global.EnergyEfficiencyGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.EnergyEfficiencyLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationEmptyLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfFullPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.PowerUtilizationGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.CoarseGrainedPowerModel;
import se.melsanor.cs.ds.causa.models.DataCenter;

public class FunctionsTest {

	// two identical PMs (4 cores, 16 GB) and three VMs of 1 core, 4 GB
	private final DataCenter two = datacenter(pms(2, 4, 16), vms(new int[] { 1, 4 }, new int[] { 1, 4 }, new int[] { 1, 4 }));
	/**
	 * All three VMs sit on PM1, using 3 of its 4 cores and 12 of its 16 GB, and PM2 stays empty.
	 */
	private final DataCenter.Configuration together = configuration("VM1@PM1", "VM2@PM1", "VM3@PM1");
	// VM3 moved from the fuller PM1 to the emptier PM2
	private final DataCenter.Configuration spread = configuration("VM1@PM1", "VM2@PM1", "VM3@PM2");

	/**
	 * Always evaluates on the two-PM data center field, so only configurations of its VM1 to VM3
	 * and PM1 and PM2 fit here.
	 */
	private double cost(GlobalCostFunction function, DataCenter.Configuration configuration) {
		return function.getCost(two, configuration);
	}

	@Test
	public void spreadingLowersLoadBalancingAndRaisesConsolidationCost() {
		GlobalCostFunction lb = LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON);
		GlobalCostFunction sc = ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationRAMLocalCostFunction.SINGLETON);
		// Moving VM3 changes the RAM loads from 12 and 0 GB to 8 and 4 GB, so the load-balancing
		// cost must fall while the RAM consolidation cost must rise.
		assertTrue(cost(lb, spread) < cost(lb, together));
		assertTrue(cost(sc, spread) > cost(sc, together));
	}

	@Test
	public void emptyMachineCostCountsOnlyMachinesHostingVMs() {
		GlobalCostFunction empty = ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationEmptyLocalCostFunction.SINGLETON);
		// The empty-machine cost is 1 with every VM on PM1 and 2 once PM2 hosts VM3, so a PM with
		// no VMs adds nothing to it.
		assertEquals(1, cost(empty, together), 0);
		assertEquals(2, cost(empty, spread), 0);
	}

	@Test
	public void energyCostIsZeroWithoutVMsAndFallsWhenWorkShares() {
		// vms() with no arguments gives no VMs, and a PM running nothing must cost 0.
		assertEquals(0, EnergyEfficiencyLocalCostFunction.getInstance(CoarseGrainedPowerModel.SINGLETON)
				.getCost(two.getPhysicalMachines()[1], vms()), 0);
		GlobalCostFunction energy = EnergyEfficiencyGlobalCostFunction.getInstance(CoarseGrainedPowerModel.SINGLETON);
		// Keeping every VM on one PM must cost less energy than running two PMs.
		assertTrue(cost(energy, together) < cost(energy, spread));
	}

	@Test
	public void evaluationFunctionsOnAHandBuiltConfiguration() {
		// PM1: one CPU-bound VM (c 0.5, r 0.25); PM2: two RAM-bound VMs, RAM full (c 0.5, r 1); PM3: empty
		DataCenter datacenter = datacenter(pms(3, 4, 16), vms(new int[] { 2, 4 }, new int[] { 1, 8 }, new int[] { 1, 8 }));
		DataCenter.Configuration configuration = configuration("VM1@PM1", "VM2@PM2", "VM3@PM2");

		// The CPU ratio is 2 + 1 + 1 = 4 used cores over the 8 cores of the two used PMs, which
		// gives 0.5. The empty PM3 is left out of the denominator, because its cores would give 4
		// / 12.
		assertEquals(4.0 / 8, CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 1e-9);
		// The RAM ratio is 4 + 8 + 8 = 20 GB over the 32 GB of the two used PMs, and a
		// configuration with no placements scores 0.
		assertEquals(20.0 / 32, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 1e-9);
		assertEquals(0, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration()), 0);
		// The CPU loads are 0.5, 0.5 and 0, with a mean of 1/3. The squared deviations 1/36 + 1/36
		// + 4/36 = 1/6 are divided by all 3 PMs, giving 1/18, and its square root.
		assertEquals(Math.sqrt(1.0 / 18), CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 1e-9);
		// The RAM loads are 0.25, 1 and 0, with a mean of 5/12. The squared deviations (4 + 49 +
		// 25) / 144 are divided by 3, giving 26/144, whose square root is √26 / 12.
		assertEquals(Math.sqrt(26) / 12, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 1e-9);
		// PM3 is the one empty PM. PM2 is the one full PM (16 of 16 GB) and also the one RAM-bound
		// PM (r 1 above c 0.5), while PM1 is the one CPU-bound PM (c 0.5 above r 0.25).
		assertEquals(1, NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 0);
		assertEquals(1, NumberOfFullPhysicalMachinesGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 0);
		assertEquals(1, NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 0);
		assertEquals(1, NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON.getScore(datacenter, configuration), 0);
		// two active PMs at half their cores: 2 * (idle + (max - idle) / 2), the empty one draws nothing
		double power = 2 * (CoarseGrainedPowerModel.IDLE_POWER + (CoarseGrainedPowerModel.MAX_POWER - CoarseGrainedPowerModel.IDLE_POWER) / 2);
		assertEquals(power, PowerUtilizationGlobalEvaluationFunction.getInstance(CoarseGrainedPowerModel.SINGLETON).getScore(datacenter, configuration), 1e-9);
	}
}
