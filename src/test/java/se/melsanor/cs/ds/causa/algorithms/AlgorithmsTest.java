package se.melsanor.cs.ds.causa.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.melsanor.cs.ds.causa.Fixtures.configuration;
import static se.melsanor.cs.ds.causa.Fixtures.datacenter;
import static se.melsanor.cs.ds.causa.Fixtures.pms;
import static se.melsanor.cs.ds.causa.Fixtures.vms;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.simulator.Experiment;

public class AlgorithmsTest {

	private static final GlobalCostFunction LB_RAM = LoadBalancingGlobalCostFunction.getInstance(LoadBalancingRAMLocalCostFunction.SINGLETON);

	// PM1 full (4 of 4 cores), PM2 and PM3 free; VM3 unplaced
	private final DataCenter placement = datacenter(pms(3, 4, 16), vms(new int[] { 4, 4 }, new int[] { 1, 4 }, new int[] { 1, 4 }));
	private final DataCenter.Configuration pm1Full = configuration("VM1@PM1");

	// three VMs of 1 core, 4 GB on two PMs (4 cores, 16 GB)
	private final DataCenter two = datacenter(pms(2, 4, 16), vms(new int[] { 1, 4 }, new int[] { 1, 4 }, new int[] { 1, 4 }));
	private final DataCenter.Configuration unbalanced = configuration("VM1@PM1", "VM2@PM1", "VM3@PM1");
	private final DataCenter.Configuration balanced = configuration("VM1@PM1", "VM2@PM2");

	private static OptimizationPlan.Placement placement(OptimizationPlan plan) {
		assertEquals(1, plan.getActions().length);
		return (OptimizationPlan.Placement) plan.getActions()[0];
	}

	private static OptimizationPlan.Migration migration(OptimizationPlan plan) {
		assertEquals(1, plan.getActions().length);
		return (OptimizationPlan.Migration) plan.getActions()[0];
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
		OptimizationPlan plan = RoundRobinPlacement.SINGLETON.getOptimizationPlan(placement, pm2Full);
		String first = placement(plan).getPhysicalMachine().toString();
		assertTrue(!first.equals("PM2"));
		String second = placement(RoundRobinPlacement.SINGLETON.getOptimizationPlan(placement,
				DataCenter.Configuration.enact(pm2Full, plan))).getPhysicalMachine().toString();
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
		DataCenter.Configuration after = DataCenter.Configuration.enact(unbalanced, new OptimizationPlan(migration(lk.getOptimizationPlan(two, unbalanced))));
		assertTrue(LB_RAM.getCost(two, after) < LB_RAM.getCost(two, unbalanced));
		assertTrue(lk.getOptimizationPlan(two, balanced).isEmpty());
	}

	@Test
	public void greatDelugeNeverRaisesTheCostNorBreaksAConstraint() {
		Experiment experiment = Experiment.getUlmMigrationExperiment();
		DataCenter datacenter = experiment.getDataCenter();
		OptimizationPlan plan = Causa.getAlgorithm(82).getOptimizationPlan(datacenter, experiment.getConfiguration());
		DataCenter.Configuration after = DataCenter.Configuration.enact(experiment.getConfiguration(), plan);
		assertTrue(datacenter.validate(after));
		assertTrue(plan.isEmpty() || LB_RAM.getCost(datacenter, after) < LB_RAM.getCost(datacenter, experiment.getConfiguration()));
		assertTrue(new GreatDelugeMigrationLoadBalancing(LB_RAM).getOptimizationPlan(two, balanced).isEmpty());
	}

	@Test
	public void powerControlPowersUpAboveItsThresholdAndDownBelowIt() {
		PhysicalMachine[] pms = pms(2, 4, 16);
		ThresholdPowerControl control = new ThresholdPowerControl(new PhysicalMachine.Id[] { pms[0].getId(), pms[1].getId() });
		// only PM1 is powered up, at half its RAM
		DataCenter one = datacenter(new PhysicalMachine[] { pms[0] }, vms(new int[] { 1, 8 }));
		OptimizationPlan up = control.getOptimizationPlan(one, configuration("VM1@PM1"));
		assertEquals("PM2", ((OptimizationPlan.PowerUp) up.getActions()[0]).getPhysicalMachine().toString());
		control.setThreshold(0.6);
		assertTrue(control.getOptimizationPlan(one, configuration("VM1@PM1")).isEmpty());
		// both powered up, PM2 idle, PM1 below the threshold
		OptimizationPlan down = control.getOptimizationPlan(datacenter(pms, vms(new int[] { 1, 8 })), configuration("VM1@PM1"));
		assertEquals("PM2", ((OptimizationPlan.PowerDown) down.getActions()[0]).getPhysicalMachine().toString());
	}

	@Test
	public void constraintProgrammingPlacementNumbersMachinesFromZeroAndUsesEmptyOnesWhenNeeded() {
		OptimizationAlgorithm cp = Causa.getAlgorithm(68);
		// PM1 is empty and in no domain; PM2 and PM3 have room for VM3 and VM4
		DataCenter roomy = datacenter(pms(3, 16, 64), vms(new int[] { 1, 1 }, new int[] { 1, 1 }, new int[] { 1, 1 }, new int[] { 1, 1 }));
		assertEquals(2, cp.getOptimizationPlan(roomy, configuration("VM1@PM2", "VM2@PM3")).getActions().length);
		// PM2, the only active PM, is too full for VM2: it goes to an empty one
		DataCenter full = datacenter(pms(3, 16, 64), vms(new int[] { 1, 60 }, new int[] { 1, 8 }));
		OptimizationPlan.Placement p = placement(cp.getOptimizationPlan(full, configuration("VM1@PM2")));
		assertTrue(!p.getPhysicalMachine().toString().equals("PM2"));
	}
}
