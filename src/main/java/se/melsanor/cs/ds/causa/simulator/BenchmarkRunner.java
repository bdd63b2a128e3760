/*
 * Runs one benchmark per process and persists its result in a file whose name is built from the
 * experiment, algorithm, action and id numbers. runBenchmark checks for that file first, so a
 * batch that stops partway can be rerun and only the missing results are computed.
 * generateRunScript prints one shell command per combination, each passing the same four numbers
 * that main expects.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.algorithms.AbstractIterativeOptimizationAlgorithm;
import se.melsanor.cs.ds.causa.util.FileAccessor;

/**
 * A class for running independent benchmark processes.
 */
public class BenchmarkRunner {
	
	/**
	 * Prints experiments × algorithms × actions × nrBenchmarks lines, with ids from 0 to
	 * nrBenchmarks-1; for example, 2, 1 and 3 entries with nrBenchmarks 5 give 30 lines.
	 */
	public static void generateRunScript(int[] experiments, int[] algorithms, int[] actions, int nrBenchmarks) {
		for (int experiment : experiments) {
			for (int algorithm : algorithms) {
				for (int action : actions) {
					for (int benchmarkIndex = 0; benchmarkIndex < nrBenchmarks; benchmarkIndex++) {
						System.out.println("./runbenchmark.sh " + experiment + " " + algorithm + " " + action + " " + benchmarkIndex);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike getFilename, the name has no id part, so it covers every id of one experiment,
	 * algorithm and action combination.
	 */
	public static String getArchiveFilename(int experimentIndex, int algorithmIndex, int action) {
		return Causa.DIR_DATA + experimentIndex + "_" + algorithmIndex + "_" + action + Causa.SUFFIX_BMA;
	}
	
	/**
	 * For example, (1, 2, 0, 7) gives DIR_DATA + "1_2_0_7" + SUFFIX_BMK.
	 */
	public static String getFilename(int experimentIndex, int algorithmIndex, int action, int id) {
		return Causa.DIR_DATA + experimentIndex + "_" + algorithmIndex + "_" + action + "_" + id + Causa.SUFFIX_BMK;
	}
	
	public static File getFile(int experimentIndex, int algorithmIndex, int action, int id) {
		return new File(getFilename(experimentIndex, algorithmIndex, action, id));
	}
	
	public static boolean fileExists(int experimentIndex, int algorithmIndex, int action, int id) {
		final File file = getFile(experimentIndex, algorithmIndex, action, id);
		return file.exists();
	}
	
	public static void runBenchmark(int experimentIndex, int algorithmIndex, int action, int id) {
		try {
			System.out.println("experiment:  " + experimentIndex);
			System.out.println("algorithm:   " + algorithmIndex);
			System.out.println("action:      " + action);
			System.out.println("id:          " + id);
			
			// if result file exists, abort
			if (fileExists(experimentIndex, algorithmIndex, action, id)) {
				return;
			}
			
			final String filename = getFilename(experimentIndex, algorithmIndex, action, id);
			
			// run benchmark, store result
			final Experiment experiment = Causa.getExperiment(experimentIndex);
			// A ClassCastException here, like any other exception below, is printed and swallowed,
			// so no result file is written.
			final AbstractIterativeOptimizationAlgorithm algorithm = (AbstractIterativeOptimizationAlgorithm)Causa.getAlgorithm(algorithmIndex);
			final long duration = Simulator.runBenchmark(experiment, algorithm, action);
			System.out.println("benchmark(" + experimentIndex + "," + action + ") = " + duration);
			final File file = new File(filename);
			// The duration is stored as plain decimal text.
			FileAccessor.writeString(file, Long.toString(duration));
			System.out.println("benchmark run, results stored in '" + filename + "'");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		try {
			if (args.length < 4) {
				System.out.println("Usage:");
				System.out.println("  java BenchmarkRunner <experiment> <algorithm> <action> <id>");
				System.out.println();
				return;
			}
			// A non-numeric argument throws NumberFormatException, which the catch below prints.
			final int experiment = (args.length > 0 ? Integer.parseInt(args[0]) : 1);
			final int algorithm  = (args.length > 1 ? Integer.parseInt(args[1]) : 1);
			final int action     = (args.length > 2 ? Integer.parseInt(args[2]) : 0);
			final int id         = (args.length > 3 ? Integer.parseInt(args[3]) : 1);
			
			runBenchmark(experiment, algorithm, action, id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
