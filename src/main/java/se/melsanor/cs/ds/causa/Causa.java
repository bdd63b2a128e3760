/*
 * Serves as the command-line entry point that pairs numbered experiments with numbered
 * optimization algorithms and runs them through the simulator. getAlgorithm and getExperiment turn
 * integer indices into configured objects. Experiments 11 to 18 are read from files under data/
 * that are written on first use, so later runs see the same input. runExperiment chains these
 * steps: it builds one experiment and one algorithm, simulates them, writes the traces to a file
 * named from the indices, prints evaluation scores for some algorithms and merges the first
 * trace's plans into one. main either writes run scripts, loops over fixed index sets, or runs one
 * combination given by its arguments.
 */
package se.melsanor.cs.ds.causa;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import se.melsanor.cs.ds.causa.algorithms.BestFitPlacement;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingMigrationConsolidation;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingMigrationConsolidationMemory;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingMigrationLoadBalancing;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingMigrationLoadBalancingMemory;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingPlacementConsolidationMemory;
import se.melsanor.cs.ds.causa.algorithms.ConstraintProgrammingPlacementLoadBalancingMemory;
import se.melsanor.cs.ds.causa.algorithms.FirstFitPlacement;
import se.melsanor.cs.ds.causa.algorithms.GreatDelugeMigrationLoadBalancing;
import se.melsanor.cs.ds.causa.algorithms.HighToLowMigrationRAMLoadBalancing;
import se.melsanor.cs.ds.causa.algorithms.LinKernighanMigration;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.RandomPlacement;
import se.melsanor.cs.ds.causa.algorithms.RoundRobinPlacement;
import se.melsanor.cs.ds.causa.functions.cost.global.EnergyEfficiencyGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ResourceFragmentationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.EnergyEfficiencyLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingWeightedCPUCoreRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ResourceFragmentationCPUCoreRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationEmptyLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationWeightedCPUCoreRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.CoarseGrainedPowerModel;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PowerModel;
import se.melsanor.cs.ds.causa.simulator.BenchmarkRunner;
import se.melsanor.cs.ds.causa.simulator.Experiment;
import se.melsanor.cs.ds.causa.simulator.ExperimentRunner;
import se.melsanor.cs.ds.causa.simulator.Simulator;
import se.melsanor.cs.ds.causa.simulator.Trace;

public class Causa {
	// data
	public final static String DIR_DATA = "data/";

	public final static String SUFFIX_EXP = ".exp";

	/**
	 * Appended in runExperiments to the base name built by runExperiment to form the trace file
	 * name.
	 */
	public final static String SUFFIX_TRC = ".trc";
	public final static String SUFFIX_TRA = ".tra";

	public final static String SUFFIX_BMK = ".bmk";
	public final static String SUFFIX_BMA = ".bma";

	public final static String SUFFIX_CSV = ".csv";

	/**
	 * These paths back getExperiment cases 11 to 18, one file per generated experiment 1 to 8.
	 */
	private final static String EXPERIMENT_ULMPLACEMENT = DIR_DATA
			+ "ulm_placement" + SUFFIX_EXP;
	private final static String EXPERIMENT_ULMMIGRATION = DIR_DATA
			+ "ulm_migration" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM25PMPLACEMENT = DIR_DATA
			+ "random_25pm_placement" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM25PMMIGRATION = DIR_DATA
			+ "random_25pm_migration" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM50PMPLACEMENT = DIR_DATA
			+ "random_50pm_placement" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM50PMMIGRATION = DIR_DATA
			+ "random_50pm_migration" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM100PMPLACEMENT = DIR_DATA
			+ "random_100pm_placement" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM100PMMIGRATION = DIR_DATA
			+ "random_100pm_migration" + SUFFIX_EXP;

	private final static String EXPERIMENT_ULMPLACEMENT10 = DIR_DATA
			+ "ulm_placement_10" + SUFFIX_EXP;
	private final static String EXPERIMENT_ULMMIGRATION10 = DIR_DATA
			+ "ulm_migration_10" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM25PMPLACEMENT10 = DIR_DATA
			+ "random_25pm_placement_10" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM25PMMIGRATION10 = DIR_DATA
			+ "random_25pm_migration_10" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM50PMPLACEMENT10 = DIR_DATA
			+ "random_50pm_placement_10" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM50PMMIGRATION10 = DIR_DATA
			+ "random_50pm_migration_10" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM100PMPLACEMENT10 = DIR_DATA
			+ "random_100pm_placement_10" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM100PMMIGRATION10 = DIR_DATA
			+ "random_100pm_migration_10" + SUFFIX_EXP;

	private final static String EXPERIMENT_ULMPLACEMENT100 = DIR_DATA
			+ "ulm_placement_100" + SUFFIX_EXP;
	private final static String EXPERIMENT_ULMMIGRATION100 = DIR_DATA
			+ "ulm_migration_100" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM25PMPLACEMENT100 = DIR_DATA
			+ "random_25pm_placement_100" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM25PMMIGRATION100 = DIR_DATA
			+ "random_25pm_migration_100" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM50PMPLACEMENT100 = DIR_DATA
			+ "random_50pm_placement_100" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM50PMMIGRATION100 = DIR_DATA
			+ "random_50pm_migration_100" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM100PMPLACEMENT100 = DIR_DATA
			+ "random_100pm_placement_100" + SUFFIX_EXP;
	private final static String EXPERIMENT_RANDOM100PMMIGRATION100 = DIR_DATA
			+ "random_100pm_migration_100" + SUFFIX_EXP;

	// HELPER METHODS -----------------------------------------------------

	/**
	 * This method asserts the uniqueness of the given experiments. It throws an
	 * {@link IllegalStateException} if not all experiments are unique.
	 */
	public static void assertUniqueness(Experiment[] experiments) {
		// The same comparator both sorts and decides equality, so two experiments count as
		// duplicates exactly when it returns 0 for them.
		Comparator<Experiment> comparator = Experiment._Comparator.SINGLETON;
		// Sorts the caller's array in place, so loadExperiments returns experiments in comparator
		// order and saveExperiments writes them in that order.
		Arrays.sort(experiments, comparator);

		// Sorting makes equal elements adjacent, so one pass over neighbours finds any duplicate:
		// [A, B, A] becomes [A, A, B] and the check at i = 1 throws. Arrays of length 0 or 1 skip
		// the loop and pass.
		for (int i = 1; i < experiments.length; i++) {
			if (comparator.compare(experiments[i - 1], experiments[i]) == 0) {
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * This method reads {@link Experiment}s from the given file name, asserts
	 * their uniqueness and returns the result.
	 */
	private static Experiment[] loadExperiments(String filename)
			throws IOException {
		File file = new File(filename);
		// Any IOException from reading propagates to the caller before the uniqueness check runs.
		Experiment[] experiments = Experiment.Accessor.readExperiments(file);
		assertUniqueness(experiments);

		return experiments;
	}

	/**
	 * This method writes the given {@link Experiment} to the given file name.
	 */
	private static void saveExperiment(Experiment experiment, String filename)
			throws IOException {
		File file = new File(filename);
		Experiment.Accessor.writeExperiment(experiment, file);
	}

	/**
	 * This method asserts the uniqueness of the given experiments, then writes
	 * the result to the given file name.
	 * 
	 * @throws IllegalArgumentException
	 *             if no experiments are given.
	 */
	private static void saveExperiments(Experiment[] experiments,
			String filename) throws IOException {
		// The empty array is rejected before the File is built, so no file is written for it.
		if (experiments.length < 1) {
			throw new IllegalArgumentException();
		}
		assertUniqueness(experiments);

		File file = new File(filename);
		Experiment.Accessor.writeExperiments(experiments, file);
	}

	/**
	 * This method takes an array of {@link Experiment}s, a
	 * {@link OptimizationAlgorithm} and a number of iterations. The
	 * {@link Experiment}s are each run using the {@link OptimizationAlgorithm}
	 * for the given number of iterations. This results in an array of
	 * {@link Trace}s (whose order matches that of the given
	 * {@link Experiment}s).
	 */
	private static Trace[] runExperiments(Experiment[] experiments,
			OptimizationAlgorithm algorithm, int nrIterations) {
		// traces[i] belongs to experiments[i], because each slot is filled in the same loop pass.
		Trace[] traces = new Trace[experiments.length];
		for (int i = 0; i < experiments.length; i++) {
			System.out.println("experiment " + (i + 1));
			System.out.println("-----------------");
			// Every experiment runs with the same algorithm instance and iteration count, one
			// after another.
			traces[i] = Simulator.runExperiment(experiments[i], algorithm,
					nrIterations, true);
		}

		return traces;
	}

	/**
	 * This method takes an array of {@link Experiment}s, a
	 * {@link OptimizationAlgorithm}, a number of iterations and a file name.
	 * The {@link Experiment}s are each run using the
	 * {@link OptimizationAlgorithm} for the given number of iterations. This
	 * results in an array of {@link Trace}s (whose order matches that of the
	 * given {@link Experiment}s). The {@link Trace}s are stored in a file
	 * identified by the file name (suffixed with {@code .trc}) and returned.
	 */
	private static Trace[] runExperiments(Experiment[] experiments,
			OptimizationAlgorithm algorithm, int nrIterations, String filename)
			throws IOException {
		Trace[] traces = runExperiments(experiments, algorithm, nrIterations);
		// The suffix is added here, so callers pass a base name without an extension. The traces
		// are written before they are returned, so a write failure means no traces reach the
		// caller.
		Trace.Accessor.writeTraces(traces, new File(filename + SUFFIX_TRC));
		return traces;
	}

	// MAIN ---------------------------------------------------------------

	public static OptimizationAlgorithm getAlgorithm(int index) {
		// Defaults to one placement per step; only cases 62 and 68 read that value.
		return getAlgorithm(index, 1);
	}

	/**
	 * This method documents all algorithms that can be used to optimize the
	 * allocation of VMs.
	 */
	public static OptimizationAlgorithm getAlgorithm(int index,
			int nrPlacementPerStep) {
		// Shared by the two weighted local cost functions built below, the load-balancing one and
		// the consolidation one.
		double weight = 0.5;
		PowerModel powerModel = CoarseGrainedPowerModel.SINGLETON;

		// machine selectors
		Machine.Selector selectorFCFS = AbstractMachine.FirstComeFirstServeSelector.SINGLETON;
		// Ranks machines by the RAM size metric, unlike the first-come and random selectors.
		Machine.Selector selectorSizeRAM = new AbstractMachine.SizeSelector(
				AbstractMachine.RAMSizeMetric.SINGLETON);
		Machine.Selector selectorRandom = AbstractMachine.RandomSelector.SINGLETON;

		// cost functions
		LocalCostFunction costLBCPUCores = LoadBalancingCPUCoreLocalCostFunction.SINGLETON;
		LocalCostFunction costLBRAM = LoadBalancingRAMLocalCostFunction.SINGLETON;
		LocalCostFunction costLBCPUCoresRAM = LoadBalancingWeightedCPUCoreRAMLocalCostFunction
				.getInstance(weight);
		LocalCostFunction costSCCPUCores = ServerConsolidationCPUCoreLocalCostFunction.SINGLETON;
		LocalCostFunction costSCRAM = ServerConsolidationRAMLocalCostFunction.SINGLETON;
		LocalCostFunction costSCEmpty = ServerConsolidationEmptyLocalCostFunction.SINGLETON;
		LocalCostFunction costSCCPUCoresRAM = ServerConsolidationWeightedCPUCoreRAMLocalCostFunction
				.getInstance(weight);
		LocalCostFunction costRFCPUCoresRAM = ResourceFragmentationCPUCoreRAMLocalCostFunction.SINGLETON;
		LocalCostFunction costP = EnergyEfficiencyLocalCostFunction
				.getInstance(powerModel);

		// The tens digit picks the family and the units digit mostly picks the cost: 1
		// load-balancing CPU cores, 2 load-balancing RAM, 3 weighted load-balancing, 4 to 6 the
		// same for consolidation, 7 fragmentation, 9 power. For example, 35 gives best-fit with
		// RAM-size selection and RAM consolidation cost. Indices not listed, such as 4, 28 or 58,
		// reach the default branch.
		switch (index) {
		// placement algorithms
		case 1:
			return RandomPlacement.SINGLETON;
		case 2:
			return FirstFitPlacement.SINGLETON;
		case 3:
			return RoundRobinPlacement.SINGLETON;

		// best-fit with FCFS
		case 11:
			return new BestFitPlacement(selectorFCFS, costLBCPUCores);
		case 12:
			return new BestFitPlacement(selectorFCFS, costLBRAM);
		case 13:
			return new BestFitPlacement(selectorFCFS, costLBCPUCoresRAM);
		case 14:
			return new BestFitPlacement(selectorFCFS, costSCCPUCores);
		case 15:
			return new BestFitPlacement(selectorFCFS, costSCRAM);
		case 16:
			return new BestFitPlacement(selectorFCFS, costSCCPUCoresRAM);
		case 17:
			return new BestFitPlacement(selectorFCFS, costRFCPUCoresRAM);
		case 18:
			// Index 18 is the only best-fit variant using the empty-machine consolidation cost; 28
			// and 38 have no counterpart.
			return new BestFitPlacement(selectorFCFS, costSCEmpty);
		case 19:
			return new BestFitPlacement(selectorFCFS, costP);

		// best-fit with random
		case 21:
			return new BestFitPlacement(selectorRandom, costLBCPUCores);
		case 22:
			return new BestFitPlacement(selectorRandom, costLBRAM);
		case 23:
			return new BestFitPlacement(selectorRandom, costLBCPUCoresRAM);
		case 24:
			return new BestFitPlacement(selectorRandom, costSCCPUCores);
		case 25:
			return new BestFitPlacement(selectorRandom, costSCRAM);
		case 26:
			return new BestFitPlacement(selectorRandom, costSCCPUCoresRAM);
		case 27:
			return new BestFitPlacement(selectorRandom, costRFCPUCoresRAM);
		case 29:
			return new BestFitPlacement(selectorRandom, costP);

		// best-fit with RAM size selection
		case 31:
			return new BestFitPlacement(selectorSizeRAM, costLBCPUCores);
		case 32:
			return new BestFitPlacement(selectorSizeRAM, costLBRAM);
		case 33:
			return new BestFitPlacement(selectorSizeRAM, costLBCPUCoresRAM);
		case 34:
			return new BestFitPlacement(selectorSizeRAM, costSCCPUCores);
		case 35:
			return new BestFitPlacement(selectorSizeRAM, costSCRAM);
		case 36:
			return new BestFitPlacement(selectorSizeRAM, costSCCPUCoresRAM);
		case 37:
			return new BestFitPlacement(selectorSizeRAM, costRFCPUCoresRAM);
		case 39:
			return new BestFitPlacement(selectorSizeRAM, costP);

		// migration algorithms
		case 41:
			return HighToLowMigrationRAMLoadBalancing.SINGLETON;

		// LKH
		case 51:
			// Each global cost function here wraps the matching local cost function defined above,
			// so 51 to 57 mirror the units-digit pattern of the best-fit families.
			return new LinKernighanMigration(
					LoadBalancingGlobalCostFunction.getInstance(costLBCPUCores));
		case 52:
			return new LinKernighanMigration(
					LoadBalancingGlobalCostFunction.getInstance(costLBRAM));
		case 53:
			return new LinKernighanMigration(
					LoadBalancingGlobalCostFunction.getInstance(costLBCPUCoresRAM));

		case 54:
			return new LinKernighanMigration(
					ServerConsolidationGlobalCostFunction
							.getInstance(costSCCPUCores));
		case 55:
			return new LinKernighanMigration(
					ServerConsolidationGlobalCostFunction.getInstance(costSCRAM));
		case 56:
			return new LinKernighanMigration(
					ServerConsolidationGlobalCostFunction
							.getInstance(costSCCPUCoresRAM));
		case 57:
			return new LinKernighanMigration(
					ResourceFragmentationGlobalCostFunction
							.getInstance(costRFCPUCoresRAM));
		case 59:
			// The power-based global cost is built from the power model directly rather than from
			// costP.
			return new LinKernighanMigration(EnergyEfficiencyGlobalCostFunction
					.getInstance(powerModel));

		// CP Placement
		case 62:
			// 62 and 68 share the first-come selector and the local RAM load-balancing cost. They
			// differ only in the global cost, and both get nrPlacementPerStep.
			return new ConstraintProgrammingPlacementLoadBalancingMemory(
					selectorFCFS, costLBRAM,
					LoadBalancingGlobalCostFunction.getInstance(costLBRAM),
					nrPlacementPerStep);
		case 68:
			return new ConstraintProgrammingPlacementConsolidationMemory(
					selectorFCFS, costLBRAM,
					ServerConsolidationGlobalCostFunction
							.getInstance(costSCEmpty),
					nrPlacementPerStep);
			
		// CP Migration
		case 71:
			return new ConstraintProgrammingMigrationLoadBalancing(
					LoadBalancingGlobalCostFunction.getInstance(costLBCPUCores));
		case 72:
			return new ConstraintProgrammingMigrationLoadBalancingMemory(
					LoadBalancingGlobalCostFunction.getInstance(costLBRAM));
		case 73:
			return new ConstraintProgrammingMigrationLoadBalancingMemory(
					LoadBalancingGlobalCostFunction.getInstance(costLBCPUCoresRAM));
		case 74:
			return new ConstraintProgrammingMigrationConsolidation(
					ServerConsolidationGlobalCostFunction
							.getInstance(costSCCPUCores));
		case 75:
			return new ConstraintProgrammingMigrationConsolidationMemory(
					ServerConsolidationGlobalCostFunction.getInstance(costSCRAM));
		case 76:
			return new ConstraintProgrammingMigrationConsolidationMemory(
					ServerConsolidationGlobalCostFunction.getInstance(costSCEmpty));
		case 77:
			return new ConstraintProgrammingMigrationConsolidationMemory(
					ResourceFragmentationGlobalCostFunction
							.getInstance(costRFCPUCoresRAM));
		// 78 pairs the fragmentation global cost with the load-balancing migration class, while 77
		// pairs the same cost with the consolidation class.
		case 78:
			return new ConstraintProgrammingMigrationLoadBalancingMemory(
					ResourceFragmentationGlobalCostFunction
							.getInstance(costRFCPUCoresRAM));

		case 79:
			return new ConstraintProgrammingMigrationConsolidationMemory(
					EnergyEfficiencyGlobalCostFunction.getInstance(powerModel));
		case 82:
			return new GreatDelugeMigrationLoadBalancing(
					LoadBalancingGlobalCostFunction.getInstance(costLBRAM));

		default:
			// Throws without a message; runExperiment catches it and prints the stack trace.
			throw new IllegalArgumentException();
		}
	}

	public static Experiment getExperiment(int index) throws IOException {
		// Cases 1 to 8 build a new experiment on every call. The random ones pass 25, 50 or 100 to
		// the generator, matching the pm counts in the stored file names.
		switch (index) {
		case 1:
			return Experiment.getUlmPlacementExperiment();
		case 2:
			return Experiment.getUlmMigrationExperiment();
		case 3:
			return Experiment.getRandomPlacementExperiment(25);
		case 4:
			return Experiment.getRandomMigrationExperiment(25);
		case 5:
			return Experiment.getRandomPlacementExperiment(50);
		case 6:
			return Experiment.getRandomMigrationExperiment(50);
		case 7:
			return Experiment.getRandomPlacementExperiment(100);
		case 8:
			return Experiment.getRandomMigrationExperiment(100);
		// stored counterparts of 1-8
		case 11:
			// Each stored case names its generated counterpart: 11 is backed by 1, 12 by 2, and so
			// on up to 18 and 8.
			return getStoredExperiment(1, EXPERIMENT_ULMPLACEMENT);
		case 12:
			return getStoredExperiment(2, EXPERIMENT_ULMMIGRATION);
		case 13:
			return getStoredExperiment(3, EXPERIMENT_RANDOM25PMPLACEMENT);
		case 14:
			return getStoredExperiment(4, EXPERIMENT_RANDOM25PMMIGRATION);
		case 15:
			return getStoredExperiment(5, EXPERIMENT_RANDOM50PMPLACEMENT);
		case 16:
			return getStoredExperiment(6, EXPERIMENT_RANDOM50PMMIGRATION);
		case 17:
			return getStoredExperiment(7, EXPERIMENT_RANDOM100PMPLACEMENT);
		case 18:
			return getStoredExperiment(8, EXPERIMENT_RANDOM100PMMIGRATION);
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * This method returns the first {@link Experiment} stored in the given
	 * file name. If there is no such file yet, the {@link Experiment} of the
	 * given index is stored there first, so that all runs meet the same one.
	 */
	private static Experiment getStoredExperiment(int index, String filename)
			throws IOException {
		// The generated experiment is written only when the file is absent. It is then read back,
		// so even the first call returns the loaded copy rather than the object just generated.
		if (!new File(filename).exists()) {
			saveExperiments(new Experiment[] { getExperiment(index) }, filename);
		}
		// Element 0 is returned. A file written here holds exactly one experiment, so that is the
		// one stored.
		return loadExperiments(filename)[0];
	}

	public static Experiment[] getExperiments(int index) throws IOException {
		// Makes 100 separate getExperiment calls. For indices 1 to 8 each is generated anew, while
		// for 11 to 18 each is read from the same file.
		int nrExperiments = 100;
		Experiment[] experiments = new Experiment[nrExperiments];
		for (int i = 0; i < experiments.length; i++) {
			experiments[i] = getExperiment(index);
		}
		return experiments;
	}

	private static OptimizationPlan runExperiment(int experimentIndex,
			int algorithmIndex, int nrIterations) {
		// Fills in one placement per step, as the command loops in main expect.
		return runExperiment(experimentIndex, algorithmIndex, nrIterations, 1);
	}

	private static OptimizationPlan runExperiment(int experimentIndex,
			int algorithmIndex, int nrIterations, int nrPlacementPerStep) {
		try {
			System.out.println("experiment:  " + experimentIndex);
			System.out.println("algorithm:   " + algorithmIndex);
			System.out.println("#iterations: " + nrIterations);
			System.out.println("#placementPerStep: " + nrPlacementPerStep);

			// A one-element array, so the helpers that take arrays can run a single experiment.
			Experiment[] experiments = new Experiment[1];
			experiments[0] = getExperiment(experimentIndex);
			OptimizationAlgorithm algorithm = getAlgorithm(algorithmIndex,
					nrPlacementPerStep);
			// For example, experiment 12, algorithm 52, 1000 iterations and 1 per step give
			// data/12_52_1000_1, and the traces go to data/12_52_1000_1.trc.
			String filename = DIR_DATA + experimentIndex + "_" + algorithmIndex
					+ "_" + nrIterations + "_" + nrPlacementPerStep;

			Trace[] traces = runExperiments(experiments, algorithm,
					nrIterations, filename);

			// MIGRATION
			double[] eval = null;
			// Only eight algorithm indices get a per-step evaluation, with each pair sharing one
			// function: 51/71 CPU-core balance, 54/74 CPU-core ratio, 52/72 RAM balance, 55/75 RAM
			// ratio. For any other index eval stays null.
			if (algorithmIndex == 51 || algorithmIndex == 71)
				eval = Trace
						.getEvaluationScoresByStep(
								traces[0],
								CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
			else if (algorithmIndex == 54 || algorithmIndex == 74)
				eval = Trace
						.getEvaluationScoresByStep(
								traces[0],
								CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON);
			
			else if (algorithmIndex == 52 || algorithmIndex == 72)
				eval = Trace
						.getEvaluationScoresByStep(
								traces[0],
								RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
			else if (algorithmIndex == 55 || algorithmIndex == 75)
				eval = Trace
						.getEvaluationScoresByStep(
								traces[0],
								RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON);
			
			if (eval != null) {
				// Prints the score of the first and last step, so the change over the run can be
				// read directly.
				System.out.println("first eval: " + eval[0]);
				System.out.println("last eval: " + eval[eval.length - 1]);
			}

			System.out.println(experiments.length + " experiments run, "
					+ traces.length + " traces stored in '" + filename + "'");

			// merge the optimization plans of the first trace
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (OptimizationPlan plan : traces[0].getOptimizationPlans()) {
				builder.addAll(plan.getActions());
			}
			return builder.constructOptimizationPlan();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void main(String[] args) {
		try {
			// With no arguments the command is empty, matches nothing below and reaches the usage
			// message.
			String command = (args.length > 0) ? args[0] : "";
			if (command.equals("genexpscript")) {
				// run script generation
				int[] paperExperiments = { 2, 4, 6, 8 };
				int[] paperAlgorithms = { 72, 75, 77, 79 };
				int paperIterations = 1000;
				int nrExperiments = 5;

				// Hands the experiment and algorithm index lists, the iteration count and the
				// count of 5 to the script generator; nothing runs here.
				ExperimentRunner.generateRunScript(paperExperiments,
						paperAlgorithms, paperIterations, nrExperiments);
				return;
			}
			if (command.equals("genbenscript")) {
				int[] experiments = { 2, 4, 6, 8 };
				int[] algorithms = { 52, 55, 57, 59 };
				int[] actions = {1, 2, 3, 4};
				int nrBenchmarks = 100;

				// Same idea for benchmarks: four experiments, four algorithms, four action values
				// and 100 benchmarks are passed on.
				BenchmarkRunner.generateRunScript(experiments, algorithms, actions, nrBenchmarks);
				return;
			}
			if (command.equals("runallexp")) {
				int nrIterations = 1000;
				// Tries 8 stored experiments against algorithm indices 1 to 60, or 480 runs.
				// Indices with no algorithm fail inside runExperiment and are skipped after their
				// stack trace.
				for (int e = 11; e <= 18; e++) {
					for (int a = 1; a <= 60; a++) {
						Causa.runExperiment(e, a, nrIterations);
					}
				}
				return;
			}
			if (command.equals("runpaper1migexp")) {
				// Uses the stored migration experiments with the 5x algorithms of RAM
				// load-balancing, RAM consolidation, fragmentation and power.
				int[] paperExperiments = { 12, 14 };
				int[] paperAlgorithms = { 52, 55, 57, 59 };
				int paperIterations = 1000;

				for (int e : paperExperiments)
					for (int a : paperAlgorithms)
						Causa.runExperiment(e, a, paperIterations);
				return;
			}
			if (command.equals("runpaper1placexp")) {
				// Uses the stored placement experiments with first-come best-fit for the same four
				// costs.
				int[] paperExperiments = { 11, 13, 15, 17 };
				int[] paperAlgorithms = { 12, 15, 17, 19 };
				int paperIterations = 1000;

				for (int e : paperExperiments)
					for (int a : paperAlgorithms)
						Causa.runExperiment(e, a, paperIterations);
				return;
			}
			// Any other first argument is treated as a numeric run, which needs at least
			// experiment, algorithm and iteration counts; with fewer the usage is printed.
			if (args.length < 3) {
				System.out.println("Usage:");
				System.out
						.println("  java Causa <experiment> <algorithm> <iterations>");
				System.out.println();
				return;
			}

			// A non-numeric argument makes Integer.parseInt throw NumberFormatException, which the
			// outer catch prints.
			int experimentIndex = (args.length > 0) ? Integer.parseInt(args[0]) : 1;
			int algorithmIndex = (args.length > 1) ? Integer.parseInt(args[1]) : 1;
			int nrIterations = (args.length > 2) ? Integer.parseInt(args[2])
					: 1000;
			// The optional fourth argument sets placements per step and defaults to 1 when absent.
			int nrPlacementPerStep = (args.length > 3) ? Integer
					.parseInt(args[3]) : 1;

			runExperiment(experimentIndex, algorithmIndex, nrIterations,
					nrPlacementPerStep);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
