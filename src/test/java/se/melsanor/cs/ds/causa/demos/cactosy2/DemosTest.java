/*
 * Runs both placement and migration demos against the simulated infrastructure and checks what the
 * sensor-actuator refuses. The class setup names the sensor-actuator factory in a system property
 * before any demo runs. runDemo1 runs a demo, requires its closing message and the header of its
 * first configuration file, and returns the console output for the phase checks. The last test
 * places VMs one by one on PM1 while adding up their RAM, so each placement must succeed exactly
 * when the VM still fits.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.SensorActuator;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class DemosTest {

	@BeforeClass
	public static void useTheSimulatedInfrastructure() {
		// The demos find CausaSensorActuator.Factory through this property by class name, and both
		// demo tests depend on it being set first.
		System.setProperty(PlacementMigrationDemo.PROPERTY_DEMOSENSORACTUATORFACTORY, CausaSensorActuator.Factory.class.getName());
	}

	private static String runDemo1(Fixtures.Program demo) throws Exception {
		// The first configuration file must open with the bootstrap step header and then the PM
		// list PM1,PM2.
		File first = Fixtures.fresh("demo1_0000.csv");
		String output = Fixtures.run(demo);
		assertTrue(output, output.endsWith("done, configuration files stored in data/demo1_XX.csv\n"));
		assertTrue(FileAccessor.readFile(first).startsWith("step 0: simulation initialization (PHASE 0 - BOOTSTRAP)\nPM1,PM2\n"));
		return output;
	}

	@Test
	public void placementMigrationDemoRunsAllPhases() throws Exception {
		String output = runDemo1(() -> PlacementMigrationDemo.main(new String[] { "1" }));
		assertTrue(output.contains("ACTION: POWER UP PM2"));
		assertTrue(output.contains("\nPHASE 4 - CONSOLIDATION\n"));
	}

	@Test
	public void placementMigrationDemo2RunsAllPhases() throws Exception {
		String output = runDemo1(() -> PlacementMigrationDemo2.main(new String[] { "1" }));
		assertTrue(output.contains("\nPHASE 6 - LOAD BALANCE\n"));
	}

	@Test
	public void sensorActuatorRefusesWhatTheInfrastructureCannotDo() throws Exception {
		SensorActuator infrastructure = new CausaSensorActuator.Factory().getInstance(new String[] { "1" });
		int ram = infrastructure.getPhysicalMachines()[0].getRAM();
		// This is the RAM already placed on PM1. A refused VM adds nothing to it, so a later,
		// smaller VM can still be expected to fit.
		int used = 0;
		for (VM vm : infrastructure.getVirtualMachines()) {
			boolean fits = used + vm.getRAM() <= ram;
			assertEquals(vm.getId(), fits, infrastructure.placeVirtualMachine(vm.getId(), "PM1"));
			used += fits ? vm.getRAM() : 0;
		}
		// With the VMs placed above, powering down PM1 must be refused, and so must placing VM64
		// on PM2.
		assertFalse(infrastructure.powerDownPhysicalMachine("PM1"));
		assertFalse(infrastructure.placeVirtualMachine("VM64", "PM2"));
	}
}
