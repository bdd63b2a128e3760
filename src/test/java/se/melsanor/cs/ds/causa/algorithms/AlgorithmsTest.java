package se.melsanor.cs.ds.causa.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.datacenter;
import static se.melsanor.cs.ds.causa.Fixtures.pms;
import static se.melsanor.cs.ds.causa.Fixtures.vms;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VMAntiAffinityVirtualMachineConstraint;
import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Experiment;

public class AlgorithmsTest {

	/**
	 * The RAM load-balancing cost used to judge whether a migration plan improves a configuration.
	 */
	private static final GlobalCostFunction LB_RAM = LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON);

	// PM1 full (4 of 4 cores), PM2 and PM3 free; VM3 unplaced
	private final DataCenter placement = datacenter(pms(3, 4, 16), vms(new int[] { 4, 4 }, new int[] { 1, 4 }, new int[] { 1, 4 }));
	/**
	 * VM1 uses all 4 cores of PM1, so VM2 and VM3 are unplaced and the first host with room is
	 * PM2.
	 */
	private final DataCenter.Configuration pm1Full = configuration("VM1@PM1");

	// three VMs of 1 core, 4 GB on two PMs (4 cores, 16 GB)
	private final DataCenter two = datacenter(pms(2, 4, 16), vms(new int[] { 1, 4 }, new int[] { 1, 4 }, new int[] { 1, 4 }));
	/**
	 * PM1 holds 12 of 16 GB and PM2 holds nothing.
	 */
	private final DataCenter.Configuration unbalanced = configuration("VM1@PM1", "VM2@PM1", "VM3@PM1");
	/**
	 * VM3 is unplaced; PM1 holds 8 GB and PM2 holds 4. Moving either VM only swaps the imbalance,
	 * so no migration helps.
	 */
	private final DataCenter.Configuration balanced = configuration("VM1@PM1", "VM2@PM2");

	/**
	 * Requires exactly one action. An action of another kind fails with ClassCastException.
	 */
	private static OptimizationPlan.Placement placement(OptimizationPlan plan) {
		assertEquals(1, plan.getActions().length);
		return (OptimizationPlan.Placement) plan.getActions()[0];
	}

	private static OptimizationPlan.Migration migration(OptimizationPlan plan) {
		assertEquals(1, plan.getActions().length);
		return (OptimizationPlan.Migration) plan.getActions()[0];
	}

	// VMi of the given {cores, RAM} on PMi, each PM of 8 cores and 16 GB
	private static DataCenter onePerPM(int[]... sizes) {
		return datacenter(pms(sizes.length, 8, 16), vms(sizes));
	}

	/**
	 * Maps VMi to PMi for i from 1 to nr.
	 */
	private static DataCenter.Configuration onePerPM(int nr) {
		String[] placements = new String[nr];
		for (int i = 0; i < nr; i++) {
			placements[i] = "VM" + (i + 1) + "@PM" + (i + 1);
		}
		return configuration(placements);
	}

	@Test
	public void firstFitTakesTheFirstMachineThatCanHost() {
		OptimizationPlan.Placement p = placement(FirstFitPlacement.SINGLETON.getOptimizationPlan(placement, pm1Full));
		assertEquals("VM2", p.getVirtualMachine().toString());
		assertEquals("PM2", p.getPhysicalMachine().toString());
	}

	@Test
	public void roundRobinMovesOnAndSkipsAFullMachine() {
		// PM2 full instead; the singleton remembers the PM used last, so follow it from its first answer
		DataCenter.Configuration pm2Full = configuration("VM1@PM2");
		// The singleton keeps state between calls, so the first answer depends on earlier tests.
		// Only the order relative to it is checked.
		OptimizationPlan plan = RoundRobinPlacement.SINGLETON.getOptimizationPlan(placement, pm2Full);
		String first = placement(plan).getPhysicalMachine().toString();
		assertTrue(!first.equals("PM2"));
		String second = placement(RoundRobinPlacement.SINGLETON.getOptimizationPlan(placement,
				DataCenter.Configuration.enact(pm2Full, plan))).getPhysicalMachine().toString();
		// With PM2 full, the second answer must be whichever of PM1 and PM3 was not used first.
		assertEquals(first.equals("PM1") ? "PM3" : "PM1", second);
	}

	@Test
	public void highToLowMovesFromHighestToLowestRAMRatioOrNothing() {
		OptimizationPlan.Migration m = migration(HighToLowMigrationRAMLoadBalancing.SINGLETON.getOptimizationPlan(two, unbalanced));
		assertEquals("PM1", m.getSourcePhysicalMachine().toString());
		assertEquals("PM2", m.getDestinationPhysicalMachine().toString());
		assertTrue(HighToLowMigrationRAMLoadBalancing.SINGLETON.getOptimizationPlan(two, balanced).isEmpty());
	}

	@Test
	public void singleMigrationLinKernighanReturnsOneImprovingMigrationOrNothing() {
		OptimizationAlgorithm lk = new SingleMigrationLinKernighanMigration(LB_RAM);
		// Enacts the single migration and requires the cost to fall strictly.
		DataCenter.Configuration after = DataCenter.Configuration.enact(unbalanced, new OptimizationPlan(migration(lk.getOptimizationPlan(two, unbalanced))));
		assertTrue(LB_RAM.getCost(two, after) < LB_RAM.getCost(two, unbalanced));
		assertTrue(lk.getOptimizationPlan(two, balanced).isEmpty());
	}

	@Test
	public void linKernighanKeepsAntiAffineVMsApart() {
		Constraint[] constraints = { NoRAMOverCommitGlobalConstraint.SINGLETON,
				VMAntiAffinityVirtualMachineConstraint.getInstance(new VirtualMachine.Id("VM1"), new VirtualMachine.Id("VM2")) };
		// Each VM needs 4 GB, so both PMs have room for every move.
		DataCenter apart = new DataCenter(pms(2, 4, 16), vms(new int[] { 1, 4 }, new int[] { 1, 4 }, new int[] { 1, 4 }, new int[] { 1, 4 }), constraints);
		// PM2 holds 12 GB and PM1 4: one of VM2-VM4 should move to PM1, but VM2 may not join VM1
		OptimizationPlan.Migration m = migration(new SingleMigrationLinKernighanMigration(LB_RAM)
				.getOptimizationPlan(apart, configuration("VM1@PM1", "VM2@PM2", "VM3@PM2", "VM4@PM2")));
		assertEquals("PM1", m.getDestinationPhysicalMachine().toString());
		assertTrue(!m.getVirtualMachine().toString().equals("VM2"));
	}

	@Test
	public void greatDelugeNeverRaisesTheCostNorBreaksAConstraint() {
		Experiment experiment = Experiment.getUlmMigrationExperiment();
		DataCenter datacenter = experiment.getDataCenter();
		OptimizationPlan plan = Causa.getAlgorithm(82).getOptimizationPlan(datacenter, experiment.getConfiguration());
		DataCenter.Configuration after = DataCenter.Configuration.enact(experiment.getConfiguration(), plan);
		assertTrue(datacenter.validate(after));
		// An empty plan passes. Any other plan must lower the cost strictly.
		assertTrue(plan.isEmpty() || LB_RAM.getCost(datacenter, after) < LB_RAM.getCost(datacenter, experiment.getConfiguration()));
		assertTrue(new GreatDelugeMigrationLoadBalancing(LB_RAM).getOptimizationPlan(two, balanced).isEmpty());
	}

	@Test
	public void powerControlPowersUpAboveItsThresholdAndDownBelowIt() {
		PhysicalMachine[] pms = pms(2, 4, 16);
		ThresholdPowerControl control = new ThresholdPowerControl(new PhysicalMachine.Id[] { pms[0].getId(), pms[1].getId() });
		// only PM1 is powered up, at half its RAM
		DataCenter one = datacenter(new PhysicalMachine[] { pms[0] }, vms(new int[] { 1, 8 }));
		// With PM1 at 8 of 16 GB the default threshold triggers a power-up of PM2; at 0.6 the same
		// load does not.
		OptimizationPlan up = control.getOptimizationPlan(one, configuration("VM1@PM1"));
		assertEquals("PM2", ((OptimizationPlan.PowerUp) up.getActions()[0]).getPhysicalMachine().toString());
		control.setThreshold(0.6);
		assertTrue(control.getOptimizationPlan(one, configuration("VM1@PM1")).isEmpty());
		// both powered up, PM2 idle, PM1 below the threshold
		OptimizationPlan down = control.getOptimizationPlan(datacenter(pms, vms(new int[] { 1, 8 })), configuration("VM1@PM1"));
		assertEquals("PM2", ((OptimizationPlan.PowerDown) down.getActions()[0]).getPhysicalMachine().toString());
		// both idle: nothing is loaded, so one powers down
		down = control.getOptimizationPlan(datacenter(pms, vms(new int[] { 1, 8 })), configuration());
		assertEquals("PM2", ((OptimizationPlan.PowerDown) down.getActions()[0]).getPhysicalMachine().toString());
	}

	@Test
	public void constraintProgrammingPlacementNumbersMachinesFromZeroAndUsesEmptyOnesWhenNeeded() {
		OptimizationAlgorithm cp = Causa.getAlgorithm(68);
		// PM1 is empty and in no domain; PM2 and PM3 have room for VM3 and VM4
		DataCenter roomy = datacenter(pms(3, 16, 64), vms(new int[] { 1, 1 }, new int[] { 1, 1 }, new int[] { 1, 1 }, new int[] { 1, 1 }));
		// Both unplaced VMs, VM3 and VM4, must be placed, giving two actions.
		assertEquals(2, cp.getOptimizationPlan(roomy, configuration("VM1@PM2", "VM2@PM3")).getActions().length);
		// PM2, the only active PM, is too full for VM2: it goes to an empty one
		DataCenter full = datacenter(pms(3, 16, 64), vms(new int[] { 1, 60 }, new int[] { 1, 8 }));
		OptimizationPlan.Placement p = placement(cp.getOptimizationPlan(full, configuration("VM1@PM2")));
		assertTrue(!p.getPhysicalMachine().toString().equals("PM2"));
	}

	@Test
	public void constraintProgrammingPlacementLoadBalancingNeverOvercommitsRAM() {
		// PM2 is CPU bound, so VM3-VM5 (6, 5 and 4 GB) can only go to PM1, which has room for two of them
		DataCenter bound = datacenter(pms(2, 8, 16), vms(new int[] { 1, 2 }, new int[] { 8, 1 }, new int[] { 1, 6 }, new int[] { 1, 5 }, new int[] { 1, 4 }));
		DataCenter.Configuration placed = configuration("VM1@PM1", "VM2@PM2");
		OptimizationPlan plan = Causa.getAlgorithm(62, 3).getOptimizationPlan(bound, placed);
		assertEquals(2, plan.getActions().length);
		assertTrue(bound.validate(DataCenter.Configuration.enact(placed, plan)));
		// 12 of 16 GB used on both PMs: an 8 GB VM fits on neither
		DataCenter full = datacenter(pms(2, 4, 16), vms(new int[] { 1, 12 }, new int[] { 1, 12 }, new int[] { 1, 8 }));
		assertTrue(Causa.getAlgorithm(62).getOptimizationPlan(full, configuration("VM1@PM1", "VM2@PM2")).isEmpty());
	}

	@Test
	public void constraintProgrammingConsolidationMovesVMsOnlyToTheMostUtilizedMachines() {
		// by cores PM1-PM4 are the most utilized (7, 6, 5, 4 of 8), PM6 and PM7 the least (1, 2), PM5 lies between
		int[][] sizes = { { 7, 15 }, { 6, 14 }, { 5, 13 }, { 4, 12 }, { 3, 2 }, { 1, 1 }, { 2, 1 } };
		// A shallow copy, but row 5 is replaced rather than changed, so sizes keeps its original
		// values.
		int[][] large = sizes.clone();
		large[5] = new int[] { 1, 5 };
		GlobalCostFunction sc = ServerConsolidationGlobalCostFunction.getInstance(ServerConsolidationCPUCoreLocalCostFunction.SINGLETON);
		for (OptimizationAlgorithm cp : new OptimizationAlgorithm[] { Causa.getAlgorithm(74), new ConstraintProgrammingMigration(sc) }) {
			OptimizationPlan plan = cp.getOptimizationPlan(onePerPM(sizes), onePerPM(7));
			assertEquals(2, plan.getActions().length);
			for (OptimizationPlan.Action action : plan.getActions()) {
				// substring(2) strips the "PM" prefix so the machine number can be compared.
				assertTrue(Integer.parseInt(((OptimizationPlan.Migration) action).getDestinationPhysicalMachine().toString().substring(2)) <= 4);
			}
			// a 5 GB VM6 fits in none of them, and PM5 is no target
			assertTrue(cp.getOptimizationPlan(onePerPM(large), onePerPM(7)).isEmpty());
		}
	}

	@Test
	public void constraintProgrammingMemoryConsolidationTargetsTheFourMostUtilizedByRAMThatAreNotCPUBound() {
		OptimizationAlgorithm cp = Causa.getAlgorithm(75);
		// by RAM PM1-PM4 are the most utilized (15, 14, 13, 12 of 16 GB), PM6 the least (7), PM5 lies between (8)
		assertTrue(cp.getOptimizationPlan(onePerPM(new int[] { 1, 15 }, new int[] { 1, 14 }, new int[] { 1, 13 }, new int[] { 1, 12 },
				new int[] { 1, 8 }, new int[] { 1, 7 }), onePerPM(6)).isEmpty());
		// PM1 CPU bound: PM5 is the fourth, and VM6 moves there
		OptimizationPlan.Migration m = migration(cp.getOptimizationPlan(onePerPM(new int[] { 8, 15 }, new int[] { 1, 14 }, new int[] { 1, 13 },
				new int[] { 1, 12 }, new int[] { 1, 8 }, new int[] { 1, 7 }), onePerPM(6)));
		assertEquals("PM5", m.getDestinationPhysicalMachine().toString());
	}

	@Test
	public void constraintProgrammingAlgorithmsReturnNoPlanWhenNoMachineCanTakeAVM() {
		// the only PM is full (4 of 4 cores, 16 of 16 GB) and VM2 waits
		DataCenter full = datacenter(pms(1, 4, 16), vms(new int[] { 4, 16 }, new int[] { 1, 1 }));
		for (int algorithm : new int[] { 62, 68, 75 }) {
			assertTrue(Causa.getAlgorithm(algorithm).getOptimizationPlan(full, configuration("VM1@PM1")).isEmpty());
		}
		// fewer than four machines: none counts as most utilized
		assertTrue(Causa.getAlgorithm(74).getOptimizationPlan(onePerPM(new int[] { 1, 1 }, new int[] { 2, 1 }), onePerPM(2)).isEmpty());
	}
}
