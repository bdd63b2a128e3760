/*
 * Checks the LaTeX tables that TableGenerator prints from the summaries Analysis writes. The class
 * setup simulates one trace, writes it into its own archive for each of the 3 × 4 = 12 experiment
 * and algorithm pairs, and analyzes each archive, so every table reads the same three-step data.
 * The tests search the printed output of the profile table for experiment 2 and of the outlier
 * counts. They also check a benchmark table built from benchmark files that the assbench mode of
 * Analysis.main assembles.
 */
package se.melsanor.cs.ds.causa.analysis;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.simulator.BenchmarkRunner;
import se.melsanor.cs.ds.causa.simulator.Simulator;
import se.melsanor.cs.ds.causa.simulator.Trace;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class TableGeneratorTest {

	// the paper's experiments and algorithms, each analyzed from one three-step migration trace
	@BeforeClass
	public static void analyzePaperArchives() throws Exception {
		Fixtures.run(() -> {
			Trace trace = Simulator.runExperiment(Causa.getExperiment(2), Causa.getAlgorithm(52), 3, false);
			for (int experiment : new int[] { 2, 4, 6 }) {
				for (int algorithm : new int[] { 52, 55, 57, 59 }) {
					String archive = "data/" + experiment + "_" + algorithm + "_1000.tra";
					Trace.Accessor.writeTraces(new Trace[] { trace }, new File(archive));
					Analysis.analyze(archive);
				}
			}
		});
	}

	@Test
	public void profileTableIsPrintedFromTheSummaries() throws Exception {
		String output = Fixtures.run(() -> TableGenerator.main(new String[] { "2" }));
		// Every step count is 3, so each row's min - max (mean) reads '3 - 3 (3.0)'.
		assertTrue(output, output.contains("\nLB & 3 - 3 (3.0) & "));
		assertTrue(output, output.contains("\nEE & 3 - 3 (3.0) & "));
		assertTrue(output, output.contains("\\end{table*}"));
	}

	@Test
	public void outliersAreCountedFromTheValuesRow() throws Exception {
		String output = Fixtures.run(() -> TableGenerator.main(new String[] { "outliers" }));
		// Each archive holds one trace of three steps, so each pair has 3 samples and the 12 pairs
		// give 3 × 12 = 36; the outlier total only has to be a whole number.
		assertTrue(output, output.contains("#samples(6,59)  = 3\n"));
		assertTrue(output, output.contains("total #samples  = 36\n"));
		assertTrue(output, output.matches("(?s).*total #outliers = \\d+\n.*"));
	}

	@Test
	public void benchmarkTableIsPrintedFromAssembledBenchmarks() throws Exception {
		for (int action = 1; action <= 4; action++) {
			// For actions 1 to 4, the benchmark files for ids 0 and 1 hold 10 × action + id, so
			// action 1 gives 10 and 11 and action 4 gives 40 and 41.
			Fixtures.fresh("2_52_" + action + ".bma");
			for (int id = 0; id < 2; id++) {
				FileAccessor.writeString(BenchmarkRunner.getFile(2, 52, action, id), Long.toString(10 * action + id));
			}
		}
		Fixtures.run(() -> Analysis.main(new String[] { "assbench" }));
		String output = Fixtures.run(() -> TableGenerator.main(new String[] { "bench", "2" }));
		// Rows read min - max (mean): action 1 gives 10 - 11 (10.5) under Single Move, and action
		// 4 gives 40 - 41 (40.5) under Shift.
		assertTrue(output, output.contains("\nSingle Move & 10 - 11 (10.5) \\\\"));
		assertTrue(output, output.contains("\nShift & 40 - 41 (40.5) \\\\"));
	}
}
