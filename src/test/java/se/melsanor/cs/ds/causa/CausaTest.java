/*
 * Tests that drive Causa's command-line entry point with its output captured, then check what it
 * prints and stores under the data folder. runAndRead is the shared path: it clears the expected
 * trace file, runs three steps, and reads the single stored trace back. Other tests check that
 * out-of-range algorithm and experiment numbers are refused, that a stored experiment reads back
 * equal to the first one made, and what the generated script lines contain. The script test needs
 * the basedir system property and both scripts to exit with 0.
 */
package se.melsanor.cs.ds.causa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import se.melsanor.cs.ds.causa.simulator.Experiment;
import se.melsanor.cs.ds.causa.simulator.Trace;

public class CausaTest {

	/**
	 * Returns the number printed after "label: ", failing with the label as message when it is
	 * absent; for example, "last eval: 0.25" gives 0.25.
	 */
	private static double value(String output, String label) {
		Matcher m = Pattern.compile(label + ": (\\S+)").matcher(output);
		assertTrue(label, m.find());
		return Double.parseDouble(m.group(1));
	}

	private static Trace runAndRead(String experiment, String algorithm) throws Exception {
		File file = Fixtures.fresh(experiment + "_" + algorithm + "_3_1.trc");
		// The arguments are experiment, algorithm and a step count of 3, so the stored trace must
		// hold three plans.
		String output = Fixtures.run(() -> Causa.main(new String[] { experiment, algorithm, "3" }));
		assertTrue(output, output.contains("1 traces stored in 'data/" + experiment + "_" + algorithm + "_3_1'"));
		Trace[] traces = Trace.Accessor.readTraces(file);
		assertEquals(1, traces.length);
		assertEquals(3, traces[0].getOptimizationPlans().length);
		// Only for algorithm 52 must the last evaluation be lower than the first.
		if (algorithm.equals("52")) {
			assertTrue(value(output, "last eval") < value(output, "first eval"));
		}
		return traces[0];
	}

	@Test
	public void migrationRunWritesATraceThatBalancesRAM() throws Exception {
		assertEquals(3, Trace.getNrMigrations(runAndRead("2", "52")));
	}

	@Test
	public void placementRunWritesATraceOfPlacements() throws Exception {
		assertEquals(3, Trace.getNrPlacements(runAndRead("1", "12")));
	}

	@Test
	public void unknownAlgorithmOrExperimentIsRefused() throws Exception {
		// Each number must throw IllegalArgumentException; fail is reached only if the call
		// returns normally.
		for (int index : new int[] { 0, 28, 60 }) {
			try {
				Causa.getAlgorithm(index);
				fail("algorithm " + index);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (int index : new int[] { 9, 19 }) {
			try {
				Causa.getExperiment(index);
				fail("experiment " + index);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void storedExperimentIsMadeOnceAndReadBack() throws Exception {
		Fixtures.fresh("ulm_migration.exp");
		Experiment first = Causa.getExperiment(12);
		assertTrue(new File("data/ulm_migration.exp").exists());
		// By now the file exists, so the second call must give an experiment that the comparator
		// finds equal to the first.
		assertEquals(0, Experiment._Comparator.SINGLETON.compare(first, Causa.getExperiment(12)));
		assertEquals(64, first.getConfiguration().getMappings().length);
	}

	private static void runScript(String... command) throws Exception {
		// Script paths are resolved against basedir, and stderr is merged so that a nonzero exit
		// reports the whole output.
		command[0] = System.getProperty("basedir") + "/" + command[0];
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
	}

	@Test
	public void generatedScriptLinesStartTheRunners() throws Exception {
		String experiments = Fixtures.run(() -> Causa.main(new String[] { "genexpscript" }));
		assertTrue(experiments.startsWith("./runexperiment.sh 2 72 1000 0\n"));
		// Splitting on newlines must give 4 * 4 * 5 = 80 lines.
		assertEquals(4 * 4 * 5, experiments.split("\n").length);
		String benchmarks = Fixtures.run(() -> Causa.main(new String[] { "genbenscript" }));
		assertTrue(benchmarks.startsWith("./runbenchmark.sh 2 52 1 0\n"));

		File trace = Fixtures.fresh("2_52_2_0_1.trc");
		runScript("runexperiment.sh", "2", "52", "2", "0");
		assertTrue(trace.exists());
		File benchmark = Fixtures.fresh("2_52_1_8.bmk");
		runScript("runbenchmark.sh", "2", "52", "1", "8");
		assertTrue(benchmark.exists());
	}
}
