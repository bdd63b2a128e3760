/*
 * Runs the three simulator command-line tools on small inputs and checks the files they leave.
 * ExperimentRunner must store one trace and, when run again with the same arguments, leave that
 * file untouched. BenchmarkRunner must write a non-negative duration for each algorithm.
 * ExperimentSetup must write an experiment archive, report its size in test mode and load it back
 * through loadExperimentArchive.
 */
package se.melsanor.cs.ds.causa.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.util.FileAccessor;

public class RunnersTest {

	@Test
	public void experimentRunnerWritesOneTraceAndSkipsAnExistingOne() throws Exception {
		// Arguments 2, 52, 1, 1, 7 name the file 2_52_1_7_1.trc, with the id 7 placed before the
		// fourth argument.
		File file = Fixtures.fresh("2_52_1_7_1.trc");
		String output = Fixtures.run(() -> ExperimentRunner.main(new String[] { "2", "52", "1", "1", "7" }));
		assertTrue(output, output.contains("trace stored in 'data/2_52_1_7_1.trc'"));
		assertEquals(1, Trace.Accessor.readTrace(file).getOptimizationPlans().length);
		// The second run must neither print the stored message nor change the file's modification
		// time.
		long written = file.lastModified();
		output = Fixtures.run(() -> ExperimentRunner.main(new String[] { "2", "52", "1", "1", "7" }));
		assertFalse(output.contains("trace stored"));
		assertEquals(written, file.lastModified());
	}

	@Test
	public void benchmarkRunnerWritesTheDurationOfOneActionPerAlgorithm() throws Exception {
		File file = Fixtures.fresh("2_52_1_9.bmk");
		Fixtures.run(() -> BenchmarkRunner.main(new String[] { "2", "52", "1", "9" }));
		// The file holds one duration, which must parse as a long that is not negative.
		assertTrue(Long.parseLong(FileAccessor.readFile(file)) >= 0);
		// the same experiment, action and id with another algorithm is benchmarked too
		File other = Fixtures.fresh("2_55_1_9.bmk");
		Fixtures.run(() -> BenchmarkRunner.main(new String[] { "2", "55", "1", "9" }));
		assertTrue(other.exists());
	}

	@Test
	public void experimentSetupWritesAnArchiveThatItReadsBack() throws Exception {
		// Arguments hom, 4, 25, 2 name hom_4_25_2.exa, and adding a fifth argument, test, reads
		// the archive back and reports 2 experiments.
		File file = Fixtures.fresh("hom_4_25_2.exa");
		Fixtures.run(() -> ExperimentSetup.main(new String[] { "hom", "4", "25", "2" }));
		assertTrue(file.exists());
		String output = Fixtures.run(() -> ExperimentSetup.main(new String[] { "hom", "4", "25", "2", "test" }));
		assertTrue(output, output.contains("#experiments: 2"));
		// 4 VMs per PM, a quarter of them placed
		assertEquals(4, ExperimentSetup.loadExperimentArchive("hom", 4, 25, 2)[0].getConfiguration().getMappings().length);
	}
}
