package se.melsanor.cs.ds.causa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoCPUCoreOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.ExperimentSetup;

/**
 * Test helpers: the programs run in surefire's working folder (target/test-work), whose data/ this makes;
 * small data centers are built with the simulator's own machine factories.
 */
public final class Fixtures {

	static {
		// Runs on class load, so the data folder exists before any test writes into it.
		new File(Causa.DIR_DATA).mkdirs();
	}

	private Fixtures() {
	}

	public interface Program {
		void run() throws Exception;
	}

	/** Runs the program and returns what it printed on stdout and stderr. */
	public static String run(Program program) throws Exception {
		// The originals are restored in finally, so a program that throws does not leave later
		// output captured.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes printed lines reach the buffer before it is read.
		PrintStream capture = new PrintStream(buffer, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			program.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	/** A file in the data folder, deleted first so that a test sees only what it writes. */
	public static File fresh(String name) {
		// Plain concatenation: DIR_DATA must end with a separator, as the "data/" paths in the
		// tests assume.
		File file = new File(Causa.DIR_DATA + name);
		// The result is ignored, so a file that does not exist yet is fine.
		file.delete();
		return file;
	}

	/** PMs PM1.. with the given number of cores (one CPU) and RAM each. */
	public static PhysicalMachine[] pms(int nr, int cores, int ram) {
		PhysicalMachine[] pms = new PhysicalMachine[nr];
		for (int i = 0; i < nr; i++) {
			// Index 0 becomes PM1. Each machine has one CPU with the given cores and RAM.
			pms[i] = ExperimentSetup.createPM(i, 1, cores, 2000, ram);
		}
		return pms;
	}

	/** VMs VM1.., each given as {cores, RAM}. */
	public static VirtualMachine[] vms(int[]... sizes) {
		VirtualMachine[] vms = new VirtualMachine[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			// Each size must hold at least two entries, cores first and RAM second.
			vms[i] = ExperimentSetup.createVM(i, 1, sizes[i][0], sizes[i][1]);
		}
		return vms;
	}

	public static DataCenter datacenter(PhysicalMachine[] pms, VirtualMachine[] vms) {
		// Only core and RAM overcommit are enforced. Tests that need other constraints build their
		// DataCenter themselves.
		Constraint[] constraints = { NoCPUCoreOverCommitGlobalConstraint.SINGLETON, NoRAMOverCommitGlobalConstraint.SINGLETON };
		return new DataCenter(pms, vms, constraints);
	}

	/** A configuration from "VMi@PMj" pairs. */
	public static DataCenter.Configuration configuration(String... placements) {
		DataCenter.Configuration.Mapping[] mappings = new DataCenter.Configuration.Mapping[placements.length];
		for (int i = 0; i < placements.length; i++) {
			// An entry without '@' fails with ArrayIndexOutOfBoundsException on pair[1].
			String[] pair = placements[i].split("@");
			mappings[i] = new DataCenter.Configuration.Mapping(new VirtualMachine.Id(pair[0]), new PhysicalMachine.Id(pair[1]));
		}
		// VMs that are not listed stay unplaced.
		return new DataCenter.Configuration(mappings);
	}
}
