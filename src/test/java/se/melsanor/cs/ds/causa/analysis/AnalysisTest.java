/*
 * Checks the analysis entry point end to end on traces that are simulated once for the class.
 * runExperiments fills the two shared static traces before any test runs. analyze writes one trace
 * twice into an archive, runs Analysis.main on that archive and returns its execution time summary
 * CSV, which the first test inspects along with other CSV outputs. The second test drives
 * ExperimentRunner, then the asstrace and asssingletrace modes of Analysis.main, and checks how
 * many traces each resulting archive holds.
 */
package se.melsanor.cs.ds.causa.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.simulator.ExperimentRunner;
import se.melsanor.cs.ds.causa.simulator.Simulator;
import se.melsanor.cs.ds.causa.simulator.Trace;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class AnalysisTest {

	/**
	 * Filled once by runExperiments and shared by both tests: a three-step run of experiment 2
	 * with algorithm 52, which the assertions below treat as a migration trace.
	 */
	private static Trace migration;
	private static Trace placement;

	@BeforeClass
	public static void runExperiments() throws Exception {
		Fixtures.run(() -> {
			migration = Simulator.runExperiment(Causa.getExperiment(2), Causa.getAlgorithm(52), 3, false);
			placement = Simulator.runExperiment(Causa.getExperiment(1), Causa.getAlgorithm(12), 3, false);
		});
	}

	/**
	 * Writing the same trace twice gives the archive two traces, so a summary over three steps
	 * each holds 2 × 3 = 6 values, which the '#values,6,' check relies on.
	 */
	private static String analyze(String archive, Trace trace) throws Exception {
		Trace.Accessor.writeTraces(new Trace[] { trace, trace }, Fixtures.fresh(archive));
		Fixtures.run(() -> Analysis.main(new String[] { "data/" + archive }));
		return FileAccessor.readFile(new File("data/" + archive + "_executiontimesummary.csv"));
	}

	@Test
	public void archiveIsTurnedIntoCSVFilesWithASummaryOfItsKind() throws Exception {
		String summary = analyze("migration.tra", migration);
		assertTrue(summary, summary.contains("\nSingle Move,"));
		assertTrue(summary, summary.contains("\n#values,6,"));
		// After trimming, the RAM-utilization-by-step file must hold exactly two lines.
		assertEquals(2, FileAccessor.readFile(new File("data/migration.tra_ramutilizationbystep.csv")).trim().split("\n").length);

		summary = analyze("placement.tra", placement);
		assertTrue(summary, summary.contains("\naverage #steps,"));
		// The placement archive's summary must lack the migration row 'Single Move' but still
		// carry an average step count.
		assertFalse(summary, summary.contains("Single Move"));
		assertTrue(new File("data/placement.tra_configurationvisualization_1.csv").exists());
	}

	@Test
	public void runnerTracesAreAssembledIntoArchives() throws Exception {
		// Arguments 2, 52, 4, 1 and an id give the file 2_52_4_id_1.trc, with the id before the
		// fourth argument; asstrace with a trailing 2 then gathers both ids into 2_52_4.tra.
		for (String id : new String[] { "0", "1" }) {
			Fixtures.fresh("2_52_4_" + id + "_1.trc");
			Fixtures.run(() -> ExperimentRunner.main(new String[] { "2", "52", "4", "1", id }));
		}
		File archive = Fixtures.fresh("2_52_4.tra");
		Fixtures.run(() -> Analysis.main(new String[] { "asstrace", "2", "52", "4", "2" }));
		assertEquals(2, Trace.Accessor.readTraces(archive).length);

		// what Causa 6 A 1000 writes, for each algorithm asssingletrace assembles
		for (int algorithm : new int[] { 52, 55, 57, 59, 72, 75, 77, 79 }) {
			Trace.Accessor.writeTraces(new Trace[] { migration }, new File("data/6_" + algorithm + "_1000_1.trc"));
		}
		// Only the algorithm-79 archive is checked, and it must hold the single trace written for
		// that algorithm.
		archive = Fixtures.fresh("6_79_1000.tra");
		Fixtures.run(() -> Analysis.main(new String[] { "asssingletrace" }));
		assertEquals(1, Trace.Accessor.readTraces(archive).length);
	}
}
