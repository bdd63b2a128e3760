package se.melsanor.cs.ds.causa.analysis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfFullPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.PowerUtilizationGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.CoarseGrainedPowerModel;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.PowerModel;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.BenchmarkRunner;
import se.melsanor.cs.ds.causa.simulator.Trace;
import se.melsanor.cs.ds.causa.util.FileAccessor;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * Static helpers that turn trace archives into CSV summaries and assemble trace and benchmark
 * archives, driven from main.
 */
public class Analysis {

	/**
	 * Returns CPU core-RAM breakdown key for the specified machine.
	 * @param machine
	 * @return CPU core-RAM breakdown key for machine
	 */
	private static String getBreakdownKey(final Machine machine) {
		// The key has the form cores,frequency,ram, for example "4,2400,8192". Its commas let it
		// fill three CSV columns, and machines differing in any of the three values get separate
		// rows.
		final int nrCPUCores = machine.getNrCPUCores();
		final int maxCPUFrequency = machine.getMaxCPUFrequency();
		final int ram = machine.getRAM();
		return nrCPUCores + "," + maxCPUFrequency + "," + ram;
	}

	/**
	 * Calculates and returns the CPU core-RAM breakdown for the specified collection of machines.
	 * @param machines
	 * @return CPU core-RAM breakdown
	 */
	public static HashMap<String,Integer> getCPUCoreRAMBreakdown(final ArrayList<Machine> machines) {
		final HashMap<String,Integer> breakdown = new HashMap<String, Integer>();
		for (final Machine machine : machines) {
			final String key = getBreakdownKey(machine);
			if (!breakdown.containsKey(key)) {
				breakdown.put(key, 1);
			} else {
				breakdown.put(key, breakdown.get(key) + 1);
			}
		}
		return breakdown;
	}

	/**
	 * Calculates and returns the physical machine CPU core-RAM breakdown for the specified traces.
	 * @param traces
	 * @return physical machine CPU-core-RAM breakdown
	 */
	public static HashMap<String,Integer> getPMCPUCoreRAMBreakdown(final Trace[] traces) {
		final ArrayList<Machine> machines = new ArrayList<Machine>();
		for (final Trace trace : traces) {
			final DataCenter dataCenter = trace.getDataCenter();
			// Machines from all traces are pooled, so a machine that appears in several traces is
			// counted once per trace.
			machines.addAll(Arrays.asList(dataCenter.getPhysicalMachines()));
		}
		return getCPUCoreRAMBreakdown(machines);
	}

	/**
	 * Calculates and returns the virtual machine CPU core-RAM breakdown for the specified traces.
	 * @param traces
	 * @return virtual machine CPU-core-RAM breakdown
	 */
	public static HashMap<String,Integer> getVMCPUCoreRAMBreakdown(final Trace[] traces) {
		final ArrayList<Machine> machines = new ArrayList<Machine>();
		for (final Trace trace : traces) {
			final DataCenter dataCenter = trace.getDataCenter();
			machines.addAll(Arrays.asList(dataCenter.getVirtualMachines()));
		}
		return getCPUCoreRAMBreakdown(machines);
	}

	/**
	 * Returns string representation of breakdown as CSV (delimiter = ",").
	 * @param breakdown
	 * @return breakdown string representation in CSV format
	 */
	public static String getBreakdownCSV(final HashMap<String,Integer> breakdown) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// Sort keys
		final String[] keys = breakdown.keySet().toArray(new String[breakdown.size()]);
		// Keys sort as strings, not numbers, so "16,2400,8192" comes before "4,2400,8192".
		Arrays.sort(keys);
		for (final String key : keys) {
			pw.println(key + "," + breakdown.get(key));
		}
		pw.flush();
		return sw.toString();
	}

	/**
	 * Returns the string representation of the physical machine CPU core-RAM breakdown for the specified traces as CSV (delimiter = ",").
	 * @param traces
	 * @return physical machine CPU core-RAM breakdown string representation in CSV format
	 */
	public static String getPMCPUCoreRAMBreakdownCSV(final Trace[] traces) {
		return getBreakdownCSV(getPMCPUCoreRAMBreakdown(traces));
	}

	/**
	 * Returns the string representation of the virtual machine CPU core-RAM breakdown for the specified traces as CSV (delimiter = ",").
	 * @param traces
	 * @return virtual machine CPU core-RAM breakdown string representation in CSV format
	 */
	public static String getVMCPUCoreRAMBreakdownCSV(final Trace[] traces) {
		return getBreakdownCSV(getVMCPUCoreRAMBreakdown(traces));
	}

	/**
	 * Returns true if the specified set of traces consist of migration experiments.
	 * @param traces
	 * @return true iff traces are migration experiments
	 */
	private static boolean isMigrationExperiment(final Trace[] traces) {
		for (final Trace trace : traces) {
			for (final OptimizationPlan plan : trace.getOptimizationPlans()) {
				final OptimizationPlan.Action[] actions = plan.getActions();
				if (actions.length != 0) {
					// Check the first non-empty plan's first action only
					final OptimizationPlan.Action action = actions[0];
					// Only the first action of the first non-empty plan decides the analysis path
					// for every trace in the set. Traces are scanned in array order, and nothing
					// after that action is inspected.
					return action instanceof OptimizationPlan.Migration;
				}
			}
		}
		// With no traces, or with only empty plans, the set is analyzed as a placement experiment.
		return false;
	}

	public enum MigrationOptimizationStepType {
		// At most one virtual machine migration
		SingleMove,
		// Two virtual machine migrations between the same pair of physical machines
		DoubleMove,
		// Two virtual machine migrations from the same physical machine but to two different physical machines
		Split,
		// Two virtual machine migrations where the second starts at the destination of the first
		Shift,
		// Any other step
		ComplexMigration
	}

	/**
	 * Classifies and returns the type of a migration optimization step.
	 * @param plan
	 * @return type of migration optimization step
	 */
	private static MigrationOptimizationStepType classifyMigrationOptimizationStepType(final OptimizationPlan plan)  {
		final OptimizationPlan.Action[] actions = plan.getActions();
		// Every action must be a migration. One action of any other kind makes the whole
		// classification throw IllegalArgumentException, which stops the breakdown for the entire
		// set of traces.
		for (final OptimizationPlan.Action action : actions) {
			if (!(action instanceof OptimizationPlan.Migration)) {
				throw new IllegalArgumentException();
			}
		}
		// Zero or one action counts as a Single Move, so an empty plan is classified too. Three or
		// more actions always end as Complex Migration.
		if (actions.length < 2) {
			return MigrationOptimizationStepType.SingleMove;
		} else if (actions.length == 2) {
			final OptimizationPlan.Migration m1 = (OptimizationPlan.Migration) actions[0];
			final OptimizationPlan.Migration m2 = (OptimizationPlan.Migration) actions[1];
			final PhysicalMachine.Id src1 = m1.getSourcePhysicalMachine();
			final PhysicalMachine.Id src2 = m2.getSourcePhysicalMachine();
			final PhysicalMachine.Id dst1 = m1.getDestinationPhysicalMachine();
			final PhysicalMachine.Id dst2 = m2.getDestinationPhysicalMachine();
			// The checks run in this order, and each one applies only when the earlier ones
			// failed. A→B then A→B is a Double Move, A→B then A→C is a Split, and A→B then B→C is
			// a Shift. A→C then B→C (different sources, same destination) and A→B then C→D both
			// fall through to Complex Migration.
			if (src1.equals(src2) && dst1.equals(dst2)) {
				return MigrationOptimizationStepType.DoubleMove;
			} else if (src1.equals(src2) && !dst1.equals(dst2)) {
				return MigrationOptimizationStepType.Split;
			} else if (!src1.equals(src2) && !dst1.equals(dst2)) {
				if (src2.equals(dst1)) {
					return MigrationOptimizationStepType.Shift;
				}
			}
		}
		return MigrationOptimizationStepType.ComplexMigration;
	}

	/**
	 * Returns the durations of the specified type of migration optimization step in the specified trace.
	 * @param trace
	 * @param type
	 * @return durations of steps in trace
	 */
	private static ArrayList<Long> getMigrationOptimizationStepTypeExecutionTimes(final Trace trace, final MigrationOptimizationStepType type) {
		final OptimizationPlan[] plans = trace.getOptimizationPlans();
		final long[] timestamps = trace.getTimestamps();
		final ArrayList<Long> list = new ArrayList<Long>();
		for (int i = 0; i < plans.length; i++) {
			final OptimizationPlan plan = plans[i];
			if (type.equals(classifyMigrationOptimizationStepType(plan))) {
				// Add duration of step
				final long duration = (timestamps[i + 1] - timestamps[i]);
				// Step i spans timestamps[i] to timestamps[i + 1], so a trace needs at least
				// plans.length + 1 timestamps. For example, timestamps 0, 400 and 1500 give steps
				// of 400 and 1100. A decreasing timestamp is rejected rather than recorded.
				if (duration < 0) {
					throw new IllegalArgumentException("illegal duration: " + duration);
				}
				list.add(duration);
			}
		}
		return list;
	}

	/**
	 * Returns the string representation of the specified migration optimization step type.
	 * @param type
	 * @return string representation of type
	 */
	private static String toString(MigrationOptimizationStepType type) {
		switch (type) {
		case SingleMove:
			return "Single Move";
		case DoubleMove:
			return "Double Move";
		case Split:
			return "Split";
		case Shift:
			return "Shift";
		case ComplexMigration:
			return "Complex Migration";
		}
		throw new IllegalStateException(type.toString());
	}

	/**
	 * Calculates and returns the durations of migration optimization steps for each type of step for the specified traces.
	 * @param traces
	 * @return durations of migration optimization steps per type
	 */
	private static HashMap<MigrationOptimizationStepType,ArrayList<Long>> getMigrationOptimizationStepTypeExecutionTimeBreakdown(final Trace[] traces) {
		final HashMap<MigrationOptimizationStepType,ArrayList<Long>> map = new HashMap<MigrationOptimizationStepType, ArrayList<Long>>();
		// Every type gets a list, even an empty one, so map.get(type) in the CSV writers never
		// returns null. Durations are concatenated in trace order, and every plan is reclassified
		// once for each type.
		for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			final ArrayList<Long> list = new ArrayList<Long>();
			map.put(type, list);
			for (final Trace trace : traces) {
				list.addAll(getMigrationOptimizationStepTypeExecutionTimes(trace, type));
			}
		}
		return map;
	}

	/**
	 * Returns the string representation of the durations of migration optimization steps for each type of step for the specified traces as CSV (delimiter = ",").
	 * @param traces
	 * @return steps per type and their durations in CSV format
	 */
	public static String getMigrationOptimizationStepTypeExecutionTimeBreakdownCSV(final Trace[] traces) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		final HashMap<MigrationOptimizationStepType,ArrayList<Long>> map = getMigrationOptimizationStepTypeExecutionTimeBreakdown(traces);
		for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			pw.print(toString(type));
			// One row per type in enum order: the label, then each duration, such as
			// "Split,400,1100". A type with no steps prints its label alone.
			for (final long value : map.get(type)) {
				pw.print("," + value);
			}
			pw.println();
		}
		pw.flush();
		return sw.toString();
	}

	/**
	 * Calculates and returns the durations of migration optimization steps for each type of step for the specified traces as CSV (delimiter = ",").
	 * After removing outliers from the results {@link Util#filterOutliers(ArrayList)}.
	 * @param traces
	 * @return steps per type and their durations
	 */
	public static String getMigrationOptimizationStepTypeExecutionTimeSummaryCSV(final Trace[] traces) {
		final HashMap<MigrationOptimizationStepType,ArrayList<Long>> unfilteredMap = getMigrationOptimizationStepTypeExecutionTimeBreakdown(traces);
		// First filter out outliers
		int nrValues = 0;
		int nrOutliers = 0;
		final HashMap<MigrationOptimizationStepType,ArrayList<Long>> map = new HashMap<MigrationOptimizationStepType, ArrayList<Long>>();
		for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			final ArrayList<Long> values = unfilteredMap.get(type);
			final ArrayList<Long> filtered = Util.filterOutliers(values);
			// Outlier filtering may only drop values. A larger result means filterOutliers broke
			// that rule, and continuing would make nrOutliers negative.
			if (filtered.size() > values.size()) {
				throw new IllegalStateException();
			}
			map.put(type, filtered);
			// Update summary statistics
			nrValues += values.size();
			nrOutliers += values.size() - filtered.size();
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// Nr. steps with total
		{
			// This row counts every plan of every trace before outlier filtering, unlike the
			// per-type rows below, which use the filtered lists.
			int[] nrSteps = new int[traces.length];
			for (int i = 0; i < traces.length; i++) {
				nrSteps[i] = traces[i].getOptimizationPlans().length;
			}
			pw.print("#steps total");
			pw.print("," + Util.getMin(nrSteps));
			pw.print("," + Util.getMax(nrSteps));
			pw.print(String.format(",%.1f", Util.getMean(nrSteps)));
			pw.print("," + Util.getMedian(nrSteps));
			pw.println();
		}
		// Total duration of experiments
		{
			long[] amountTime = new long[traces.length];
			for (int i = 0; i < traces.length; i++) {
				amountTime[i] = traces[i].getDuration();
			}
			pw.print("#time total");
			// Durations are divided by 1000 and printed with one decimal, so 12345 prints as 12.3.
			// String.format uses the default locale, so the decimal separator printed here follows
			// that locale.
			pw.print(String.format(",%.1f", Util.getMin(amountTime) / 1000.0));
			pw.print(String.format(",%.1f", Util.getMax(amountTime) / 1000.0));
			pw.print(String.format(",%.1f", Util.getMean(amountTime) / 1000.0));
			pw.print(String.format(",%.1f", Util.getMedian(amountTime) / 1000.0));
			pw.println();
		}
		// Nr. steps per experiment on average
		pw.print("average #steps per type");
		for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			// The filtered step count is divided by the number of traces. For example, 250 Split
			// steps kept from 100 traces give 2.5.
			final double value = (double) map.get(type).size() / traces.length;
			pw.print(String.format(",%.1f", value));
		}
		pw.println();
		// Percentage of steps
		{
			int nrStepsTotal = 0;
			for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
				nrStepsTotal += map.get(type).size();
			}
			pw.print("%steps per type");
			for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
				// These are shares of the kept steps, and the columns sum to about 100 apart from
				// rounding. If no steps remain, the division is 0/0 and prints NaN.
				final double value = 100.0 * map.get(type).size() / nrStepsTotal;
				pw.print(String.format(",%.1f", value));
			}
			pw.println();
		}
		// Total time of steps
		{
			long amountTimeTotal = 0;
			for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
				amountTimeTotal += Util.getSum(map.get(type));
			}
			// Time per experiment on average
			pw.print("average #time per type");
			for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
				// Kept time per trace in units of 1000. For example, a sum of 50000 over 10 traces
				// gives 5.0.
				final double value = Util.getSum(map.get(type)) / (traces.length * 1000.0);
				pw.print(String.format(",%.1f", value));
			}
			pw.println();
			// Steps median time
			pw.print("median #time per type");
			for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
				final double value = Util.getMedian(map.get(type)) / 1000.0;
				pw.print(String.format(",%.1f", value));
			}
			pw.println();
			// Percentage of time
			pw.print("average %time per type");
			for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
				// Each type's share of the total kept time. amountTimeTotal covers all types, so
				// the columns sum to about 100.
				final double value = 100.0 * Util.getSum(map.get(type)) / amountTimeTotal;
				pw.print(String.format(",%.1f", value));
			}
			pw.println();
			// Percentage of time based on median
			{
				double medianSum = 0.0;
				for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
					// Each type's median as a share of the sum of all medians, regardless of how
					// many steps each type has. For example, medians 2000 and 6000 give 25.0 and
					// 75.0.
					medianSum += Util.getMedian(map.get(type));
				}
				pw.print("median %time per type");
				for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
					final long median = Util.getMedian(map.get(type));
					final double value = 100.0 * median / medianSum;
					pw.print(String.format(",%.1f", value));
				}
				pw.println();
			}
		}
		// Count, min, max, mean
		for (final MigrationOptimizationStepType type : MigrationOptimizationStepType.values()) {
			pw.print(toString(type));
			final ArrayList<Long> list = map.get(type);
			pw.print("," + list.size());
			pw.print("," + Util.getMin(list));
			pw.print("," + Util.getMax(list));
			pw.print(String.format(",%.1f", Util.getMean(list)));
			pw.println();
		}
		// The last row holds the number of durations before filtering and the number removed as
		// outliers.
		pw.print("#values");
		pw.print("," + nrValues);
		pw.print("," + nrOutliers);
		pw.println();
		pw.flush();
		return sw.toString();
	}

	/**
	 * Returns the durations of placement optimization steps in the specified trace.
	 * @param trace
	 * @return durations of placement steps
	 */
	private static ArrayList<Long> getPlacementOptimizationStepTypeExecutionTimes(final Trace trace) {
		final OptimizationPlan[] plans = trace.getOptimizationPlans();
		final long[] timestamps = trace.getTimestamps();
		final ArrayList<Long> list = new ArrayList<Long>();
		for (int i = 0; i < plans.length; i++) {
			final long duration = (timestamps[i + 1] - timestamps[i]);
			// Same span rule as for migration steps: step i needs timestamps[i + 1], and a
			// negative duration throws.
			if (duration < 0) {
				throw new IllegalArgumentException("illegal duration: " + duration);
			}
			list.add(duration);
		}
		return list;
	}

	/**
	 * Calculates and returns the durations of placement optimization steps for the specified traces.
	 * @param traces
	 * @return durations of placement optimization steps
	 */
	private static ArrayList<Long> getPlacementOptimizationStepExecutionTimeBreakdown(final Trace[] traces) {
		final ArrayList<Long> list = new ArrayList<Long>();
		for (final Trace trace : traces) {
			list.addAll(getPlacementOptimizationStepTypeExecutionTimes(trace));
		}
		return list;
	}

	/**
	 * Calculates and returns the string representation of the durations of placement optimization steps for the specified traces as CSV (delimiter = ",").
	 * @param traces
	 * @return durations of placement optimization steps in CSV format
	 */
	public static String getPlacementOptimizationStepExecutionTimeBreakdownCSV(final Trace[] traces) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		final ArrayList<Long> list = getPlacementOptimizationStepExecutionTimeBreakdown(traces);
		for (final long value : list) {
			// A single line with a comma after every value, including the last, such as
			// "400,1100,". With no steps the output is an empty line.
			pw.print(value + ",");
		}
		pw.println();
		pw.flush();
		return sw.toString();
	}

	/**
	 * Calculates and returns a summary of the durations of placement optimization steps for the specified traces as CSV (delimiter = ",").
	 * After removing outliers from the results {@link Util#filterOutliers(ArrayList)}.
	 * @param traces
	 * @return summary of placement step durations
	 */
	public static String getPlacementOptimizationStepExecutionTimeSummaryCSV(final Trace[] traces) {
		// Durations are pooled over all traces into one list before filtering.
		final ArrayList<Long> values = getPlacementOptimizationStepExecutionTimeBreakdown(traces);
		// First filter out outliers
		int nrValues = 0;
		int nrOutliers = 0;
		final ArrayList<Long> list = new ArrayList<Long>();
		final ArrayList<Long> filtered = Util.filterOutliers(values);
		if (filtered.size() > values.size()) {
			throw new IllegalStateException();
		}
		list.addAll(filtered);
		// Update summary statistics
		nrValues += values.size();
		nrOutliers += values.size() - filtered.size();
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// Nr. steps with total
		{
			int[] nrSteps = new int[traces.length];
			for (int i = 0; i < traces.length; i++) {
				nrSteps[i] = traces[i].getOptimizationPlans().length;
			}
			pw.print("#steps total");
			pw.print("," + Util.getMin(nrSteps));
			pw.print("," + Util.getMax(nrSteps));
			pw.print(String.format(",%.1f", Util.getMean(nrSteps)));
			pw.print("," + Util.getMedian(nrSteps));
			pw.println();
		}
		// Total duration of experiments
		{
			long[] amountTime = new long[traces.length];
			for (int i = 0; i < traces.length; i++) {
				amountTime[i] = traces[i].getDuration();
			}
			pw.print("#time total");
			pw.print(String.format(",%.1f", Util.getMin(amountTime) / 1000.0));
			pw.print(String.format(",%.1f", Util.getMax(amountTime) / 1000.0));
			pw.print(String.format(",%.1f", Util.getMean(amountTime) / 1000.0));
			pw.print(String.format(",%.1f", Util.getMedian(amountTime) / 1000.0));
			pw.println();
		}
		// Nr. steps per experiment on average
		pw.print("average #steps");
		{
			final double value = (double) list.size() / traces.length;
			pw.print(String.format(",%.1f", value));
			pw.println();
		}
		// Percentage of steps
		{
			int nrStepsTotal = 0;
			nrStepsTotal += list.size();
			pw.print("%steps");
			{
				final double value = 100.0 * list.size() / nrStepsTotal;
				pw.print(String.format(",%.1f", value));
				pw.println();
			}
		}
		// Total time of steps
		{
			long amountTimeTotal = 0;
			amountTimeTotal += Util.getSum(list);
			// Time per experiment on average
			pw.print("average #time");
			{
				final double value = Util.getSum(list) / (traces.length * 1000.0);
				pw.print(String.format(",%.1f", value));
				pw.println();
			}
			// Steps median time
			pw.print("median #time");
			{
				final double value = Util.getMedian(list) / 1000.0;
				pw.print(String.format(",%.1f", value));
				pw.println();
			}
			// Percentage of time
			pw.print("average %time");
			{
				final double value = 100.0 * Util.getSum(list) / amountTimeTotal;
				pw.print(String.format(",%.1f", value));
				pw.println();
			}
			// Percentage of time based on median
			{
				double medianSum = 0.0;
				medianSum += Util.getMedian(list);
				pw.print("median %time");
				{
					final long median = Util.getMedian(list);
					final double value = 100.0 * median / medianSum;
					pw.print(String.format(",%.1f", value));
					pw.println();
				}
			}
		}
		// Count, min, max, mean
		{
			pw.print("," + list.size());
			pw.print("," + Util.getMin(list));
			pw.print("," + Util.getMax(list));
			pw.print(String.format(",%.1f", Util.getMean(list)));
			pw.println();
		}
		pw.print("#values");
		pw.print("," + nrValues);
		pw.print("," + nrOutliers);
		pw.println();
		pw.flush();
		return sw.toString();
	}

	/**
	 * Generates CSV visualization of the specified configuration of the specified datacenter.
	 * @param datacenter
	 * @param configuration
	 * @return configuration visualization
	 */
	public static String getConfigurationVisualizationCSV(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		{
			for (int i = 0; i < pms.length; i++) {
				final PhysicalMachine pm = pms[i];
				final VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
				// Three rows with one column per physical machine in datacenter order: VM count,
				// CPU core utilization ratio and RAM utilization ratio. A comma precedes every
				// column but the first, so rows have no trailing comma.
				final String delimiter = i > 0 ? "," : "";
				pw.print(String.format("%s%d", delimiter, vms.length));
			}
			pw.println();
		}
		{
			for (int i = 0; i < pms.length; i++) {
				final PhysicalMachine pm = pms[i];
				final VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
				final String delimiter = i > 0 ? "," : "";
				pw.print(String.format("%s%.2f", delimiter, pm.getCPUCoreUtilizationRatio(vms)));
			}
			pw.println();
		}
		{
			for (int i = 0; i < pms.length; i++) {
				final PhysicalMachine pm = pms[i];
				final VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
				final String delimiter = i > 0 ? "," : "";
				pw.print(String.format("%s%.2f", delimiter, pm.getRAMUtilizationRatio(vms)));
			}
			pw.println();
		}
		pw.flush();
		return sw.toString();
	}

	/**
	 * Generates CSV visualization of the final configuration of the specified dynamic placement trace.
	 * @param trace dynamic placement experiment trace
	 * @return final configuration visualization of trace
	 */
	public static String getConfigurationVisualizationCSV(final Trace trace) {
		// Only the last configuration of the trace is shown.
		return getConfigurationVisualizationCSV(trace.getDataCenter(), trace.getLastConfiguration());
	}

	/**
	 * Writes the results of the analysis to a CSV file.
	 * @param csv
	 * @param filename
	 * @throws IOException if unable to write results
	 */
	public static void writeCSV(final String csv, final String filename)
			throws IOException {
		FileOutputStream stream = null;
		PrintWriter pw = null;
		try {
			// The CSV suffix is appended here, so callers pass names without it. An existing file
			// of that name is overwritten.
			stream = new FileOutputStream(filename + Causa.SUFFIX_CSV);
			pw = new PrintWriter(stream);
			pw.print(csv);
			// PrintWriter never throws on write failures. checkError flushes and reports them, and
			// it is the only signal that the text did not reach the file.
			if (pw.checkError()) {
				throw new IOException("unable to write '" + filename + Causa.SUFFIX_CSV + "'");
			}
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			throw new IOException();
		} finally {
			// Closing the PrintWriter also closes the stream, and closing an already closed
			// FileOutputStream does nothing. Failures on either close are ignored.
			try {
				if (pw != null) {
					pw.close();
				}
			} catch (final Exception ignore) {}
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (final Exception ignore) {}
		}
	}

	/**
	 * Reads specified dynamic placement experiments (many algorithm-experiment-iteration experiments per algorithm per experiment)
	 * from data directory and writes them to ".tra" archive at data directory.
	 * If fail to access experiment data then {@link IOException}.
	 * @param experiment
	 * @param algorithm
	 * @param nrIterations
	 * @param nrPlacementPerStep amount of configurations to consider per placement step
	 * @param nrExperiments
	 * @throws IOException if unable to read experiments
	 */
	public static void assembleTraceArchive(final int experiment, final int algorithm, final int nrIterations,
			final int nrPlacementPerStep, final int nrExperiments)
					throws IOException {
		// For example, experiment 2, algorithm 71, 1000 iterations and 5 per step give
		// Causa.DIR_DATA + "2_71_1000_5" + Causa.SUFFIX_TRA.
		final String filename = Causa.DIR_DATA + experiment + "_" + algorithm + "_" + nrIterations + "_" + nrPlacementPerStep + Causa.SUFFIX_TRA;
		final Trace[] traces = Trace.Accessor.readTraces(experiment, algorithm, nrIterations, nrPlacementPerStep, nrExperiments);
		Trace.Accessor.writeTraces(traces, new File(filename));
		System.out.println("assembled trace archive '" + filename + "'");
	}

	/**
	 * Reads specified dynamic placement experiments (many algorithm-experiment-iteration experiments per algorithm per experiment)
	 * from data directory and writes them to ".tra" archive at data directory.
	 * If fail to access experiment data then throws {@link IOException}.
	 * @param experiment
	 * @param algorithm
	 * @param nrIterations
	 * @param nrExperiments
	 * @throws IOException if unable to read experiments
	 */
	public static void assembleTraceArchive(final int experiment, final int algorithm, final int nrIterations,
			final int nrExperiments)
					throws IOException {
		// Same naming without the per-step count, for example "2_71_1000".
		final String filename = Causa.DIR_DATA + experiment + "_" + algorithm + "_" + nrIterations + Causa.SUFFIX_TRA;
		final Trace[] traces = Trace.Accessor.readTraces(experiment, algorithm, nrIterations, nrExperiments);
		Trace.Accessor.writeTraces(traces, new File(filename));
		System.out.println("assembled trace archive '" + filename + "'");
	}

	/**
	 * Reads specified dynamic placement experiment (single algorithm per experiment) from data directory
	 * and writes them to ".tra" archive at data directory.
	 * If fail to access experiment data then {@link IOException}.
	 * @param experiment
	 * @param algorithm
	 * @param nrIterations
	 * @throws IOException if unable to read experiments
	 */
	public static void assembleSingleTraceArchive(final int experiment, final int algorithm, final int nrIterations)
			throws IOException {
		final String filename = Causa.DIR_DATA + experiment + "_" + algorithm + "_" + nrIterations;
		// Only the trace file with the "_1" suffix is read, and the archive name drops that
		// suffix. For example, "6_52_1000_1" plus the trace suffix becomes "6_52_1000" plus the
		// archive suffix.
		final String filenameTrace = filename + "_1" + Causa.SUFFIX_TRC;
		final String filenameTraceArchive = filename + Causa.SUFFIX_TRA;
		final Trace[] traces = Trace.Accessor.readTraces(new File(filenameTrace));
		Trace.Accessor.writeTraces(traces, new File(filenameTraceArchive));
		// The message shows the base name without the archive suffix.
		System.out.println("assembled trace archive '" + filename + "'");
	}

	/**
	 * Assembles benchmark run results into a single comma delimited file.
	 * The results of the runs are read, parsed as longs, and written to the file in the order in which they were read.
	 * If the results of a run cannot be parsed as long a {@link NumberFormatException} is thrown.
	 * @param experiment
	 * @param algorithm
	 * @param action
	 * @param nrBenchmarks
	 * @throws IOException if unable to access benchmark results
	 */
	public static void assembleBenchmarkArchive(final int experiment, final int algorithm, final int action, final int nrBenchmarks)
			throws IOException {
		final long[] values = new long[nrBenchmarks];
		// Result files are read for indices 0 to nrBenchmarks - 1 and kept in that order.
		for (int i = 0; i < values.length; i++) {
			final File file = BenchmarkRunner.getFile(experiment, algorithm, action, i);
			final String s = FileAccessor.readFile(file).trim();
			// Throws NumberFormatException
			values[i] = Long.parseLong(s);
		}
		final StringWriter sw = new StringWriter();
		// values[0] is written unconditionally, so nrBenchmarks must be at least 1; with 0 this
		// throws ArrayIndexOutOfBoundsException. The output looks like "120,98,143", with no
		// trailing comma or newline, which parseLongs reads back.
		sw.write(Long.toString(values[0]));
		for (int i = 1; i < values.length; i++) {
			sw.write("," + values[i]);
		}
		final String filename = BenchmarkRunner.getArchiveFilename(experiment, algorithm, action);
		final File file = new File(filename);
		FileAccessor.writeString(file, sw.toString());
		System.out.println("assembled benchmark archive '" + filename + "'");
	}

	/**
	 * Parses and returns comma separated list of longs as array of longs.
	 * @param value comma separated list of longs
	 * @return array of longs in comma separated list
	 */
	private static long[] parseLongs(final String value) {
		// StringTokenizer skips empty tokens, so "1,,2" gives [1, 2] and an empty string gives an
		// empty array. Tokens are not trimmed, so "1, 2" throws NumberFormatException.
		final StringTokenizer tokenizer = new StringTokenizer(value, ",");
		final int nrTokens = tokenizer.countTokens();
		final long[] values = new long[nrTokens];
		for (int i = 0; i < values.length; i++) {
			// Throws NumberFormatException on malformed tokens
			values[i] = Long.parseLong(tokenizer.nextToken());
		}
		return values;
	}

	/**
	 * Reads assembled benchmark results as an array of longs.
	 * @param experiment
	 * @param algorithm
	 * @param action
	 * @param nrBenchmarks
	 * @return assembled benchmark result array
	 * @throws IOException if unable to access assembled benchmark results
	 */
	public static long[] readBenchmarkArchive(final int experiment, final int algorithm, final int action, final int nrBenchmarks)
			throws IOException {
		final String filename = BenchmarkRunner.getArchiveFilename(experiment, algorithm, action);
		final File file = new File(filename);
		final String s = FileAccessor.readFile(file);
		// Trimming strips surrounding whitespace and newlines from the whole list, not from single
		// values.
		return parseLongs(s.trim());
	}

	/**
	 * Analyzes data of specified experiment and writes results to CSV files.
	 * May throw {@link IOException}.
	 * @param filename path of the trace archive
	 * @throws IOException if unable to read experiment data
	 */
	public static void analyze(final String filename)
			throws IOException {
		System.out.println("analyzing trace(s) '" + filename + "'");
		// Read traces
		final Trace[] traces = Trace.Accessor.readTraces(new File(filename));
		final long maxDuration = Trace.getLongestDuration(traces);
		// For time series
		final int nrTimesteps = 100;
		// Time series use 100 steps of maxDuration / 100. The integer division drops the
		// remainder, and the floor of 1 keeps the step positive for a zero-length or very short
		// trace. For example, 12345 gives 123 and 50 gives 1.
		final long timestep = Math.max(maxDuration / nrTimesteps, 1);
		// Setup
		final PowerModel powerModel = CoarseGrainedPowerModel.SINGLETON;
		// Generate CSV representation of analysis
		final String pmBreakdownCSV = getPMCPUCoreRAMBreakdownCSV(traces);
		final String vmBreakdownCSV = getVMCPUCoreRAMBreakdownCSV(traces);
		final String relativeTimestampCSV = Trace.getRelativeTimestampCSV(traces);

		final String cpuCoreUtilizationEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON);
		final String ramUtilizationEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON);
		final String powerUtilizationEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, PowerUtilizationGlobalEvaluationFunction.getInstance(powerModel));
		final String cpuCoreUtilizationEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		final String ramUtilizationEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, RAMUtilizationRatioGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		final String powerUtilizationEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, PowerUtilizationGlobalEvaluationFunction.getInstance(powerModel), nrTimesteps, timestep);

		final String cpuCoreUtilizationBalanceEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
		final String cpuCoreUtilizationBalanceEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		final String ramUtilizationBalanceEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
		final String ramUtilizationBalanceEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);

		final String emptyPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		final String emptyPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		final String fullPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfFullPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		final String fullPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfFullPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		final String CPUBoundedPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		final String CPUBoundedPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);
		final String RAMBoundedPhysicalMachinesEvaluationScoreByStepCSV = Trace.getEvaluationScoreByStepCSV(traces, NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON);
		final String RAMBoundedPhysicalMachinesEvaluationScoreByTimeCSV = Trace.getEvaluationScoreByTimeCSV(traces, NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction.SINGLETON, nrTimesteps, timestep);

		// Write CSV
		writeCSV(pmBreakdownCSV, filename + "_pmbreakdown");
		writeCSV(vmBreakdownCSV, filename + "_vmbreakdown");
		writeCSV(relativeTimestampCSV, filename + "_relativetimestamps");
		writeCSV(cpuCoreUtilizationEvaluationScoreByStepCSV, filename + "_cpucoreutilizationbystep");
		writeCSV(ramUtilizationEvaluationScoreByStepCSV, filename + "_ramutilizationbystep");
		writeCSV(powerUtilizationEvaluationScoreByStepCSV, filename + "_powerutilizationbystep");
		writeCSV(cpuCoreUtilizationEvaluationScoreByTimeCSV, filename + "_cpucoreutilizationbytime");
		writeCSV(ramUtilizationEvaluationScoreByTimeCSV, filename + "_ramutilizationbytime");
		writeCSV(powerUtilizationEvaluationScoreByTimeCSV, filename + "_powerutilizationbytime");
		writeCSV(cpuCoreUtilizationBalanceEvaluationScoreByStepCSV, filename + "_cpuutilizationbalancebystep");
		writeCSV(cpuCoreUtilizationBalanceEvaluationScoreByTimeCSV, filename + "_cpuutilizationbalancebytime");
		writeCSV(ramUtilizationBalanceEvaluationScoreByStepCSV, filename + "_ramutilizationbalancebystep");
		writeCSV(ramUtilizationBalanceEvaluationScoreByTimeCSV, filename + "_ramutilizationbalancebytime");
		writeCSV(emptyPhysicalMachinesEvaluationScoreByStepCSV, filename + "_emptymachinesbystep");
		writeCSV(emptyPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_emptymachinesbytime");
		writeCSV(fullPhysicalMachinesEvaluationScoreByStepCSV, filename + "_fullmachinesbystep");
		writeCSV(fullPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_fullmachinesbytime");
		writeCSV(CPUBoundedPhysicalMachinesEvaluationScoreByStepCSV, filename + "_cpuboundedmachinesbystep");
		writeCSV(CPUBoundedPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_cpuboundedmachinesbytime");
		writeCSV(RAMBoundedPhysicalMachinesEvaluationScoreByStepCSV, filename + "_ramboundedmachinesbystep");
		writeCSV(RAMBoundedPhysicalMachinesEvaluationScoreByTimeCSV, filename + "_ramboundedmachinesbytime");

		// The whole set takes one path. Both paths write to the same two file names.
		if (isMigrationExperiment(traces)) {
			// Migration step type analysis
			final String executionTimeByOptimizationStepTypeBreakdownCSV = getMigrationOptimizationStepTypeExecutionTimeBreakdownCSV(traces);
			final String executionTimeByOptimizationStepTypeSummaryCSV = getMigrationOptimizationStepTypeExecutionTimeSummaryCSV(traces);
			writeCSV(executionTimeByOptimizationStepTypeBreakdownCSV, filename + "_executiontimebreakdown");
			writeCSV(executionTimeByOptimizationStepTypeSummaryCSV, filename + "_executiontimesummary");
		} else {
			// Placement step type analysis
			final String executionTimeByOptimizationStepTypeBreakdownCSV = getPlacementOptimizationStepExecutionTimeBreakdownCSV(traces);
			final String executionTimeByOptimizationStepTypeSummaryCSV = getPlacementOptimizationStepExecutionTimeSummaryCSV(traces);
			writeCSV(executionTimeByOptimizationStepTypeBreakdownCSV, filename + "_executiontimebreakdown");
			writeCSV(executionTimeByOptimizationStepTypeSummaryCSV, filename + "_executiontimesummary");
		}
		// Visualize final configuration for each trace
		for (int i = 0; i < traces.length; i++) {
			final Trace trace = traces[i];
			final String vis = getConfigurationVisualizationCSV(trace);
			writeCSV(vis, filename + "_configurationvisualization_" + i);
		}
	}

	/**
	 * Main method for running all or specific analysis or assembly tasks.
	 * The first argument may specify what assembly task to run, followed by the parameters to pass,
	 * or a trace archive to analyze; without arguments all archives in the data directory are analyzed.
	 * @param args
	 */
	public static void main(final String[] args) {
		try {
			// Known modes return before any analysis. Any other first argument is taken as the
			// path of a trace archive.
			if (args.length > 0) {
				final String mode = args[0];
				if (mode.equals("asstrace")) {
					// Five arguments select the overload without the per-step count, and six add
					// nrPlacementPerStep. Any other count ignores the given values and runs the
					// built-in experiment and algorithm lists.
					if ((args.length == 5) || (args.length == 6)) {
						final int experiment = Integer.parseInt(args[1]);
						final int algorithm = Integer.parseInt(args[2]);
						final int nrIterations = Integer.parseInt(args[3]);
						if (args.length == 5) {
							final int nrExperiments = Integer.parseInt(args[4]);
							assembleTraceArchive(experiment, algorithm, nrIterations, nrExperiments);
						} else if (args.length == 6) {
							final int nrPlacementPerStep = Integer.parseInt(args[4]);
							final int nrExperiments = Integer.parseInt(args[5]);
							assembleTraceArchive(experiment, algorithm, nrIterations, nrPlacementPerStep, nrExperiments);
						}
					} else {
						final int[] experiments = new int[] {2, 4, 6};
						final int[] algorithms = new int[] {71};
						final int nrIterations = 1000;
						final int nrExperiments = 100;
						for (final int experiment : experiments) {
							for (final int algorithm : algorithms) {
								assembleTraceArchive(experiment, algorithm, nrIterations, nrExperiments);
							}
						}
					}
					return;
				} else if (mode.equals("asssingletrace")) {
					// Extra arguments are ignored. This mode and "assbench" always use the
					// built-in lists.
					final int[] experiments = new int[] {6};
					final int[] algorithms = new int[] {52, 55, 57, 59, 72, 75, 77, 79};
					final int nrIterations = 1000;
					for (final int experiment : experiments) {
						for (final int algorithm : algorithms) {
							assembleSingleTraceArchive(experiment, algorithm, nrIterations);
						}
					}
					return;
				} else if (mode.equals("assbench")) {
					final int[] experiments = new int[] {2};
					final int[] algorithms = new int[] {52};
					final int[] actions = new int[] {1, 2, 3, 4};
					final int nrBenchmarks = 2;
					for (final int experiment : experiments) {
						for (final int algorithm : algorithms) {
							for (final int action : actions) {
								assembleBenchmarkArchive(experiment, algorithm, action, nrBenchmarks);
							}
						}
					}
					return;
				}
			}
			// Otherwise args[0], if present, is the filename
			final String filename = args.length > 0 ? args[0] : "";
			// An empty first argument behaves like no argument and scans the data directory.
			if (!filename.isEmpty()) {
				analyze(filename);
			} else {
				final File dir = new File(Causa.DIR_DATA);
				if (dir.isDirectory()) {
					// Only files ending in Causa.SUFFIX_TRA are analyzed, so CSV files written by
					// earlier runs are skipped. A failing archive is printed and the scan moves
					// on. listFiles gives no fixed order.
					for (final File file : dir.listFiles()) {
						final String f = file.getAbsolutePath();
						// Analyze the archives only
						if (f.endsWith(Causa.SUFFIX_TRA)) {
							try {
								analyze(f);
							} catch (final Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					System.out.println("unable to locate directory 'data/'");
				}
			}
		} catch (final Exception e) {
			// Malformed numeric arguments and I/O failures end up here. They are printed, and main
			// then returns normally.
			e.printStackTrace();
		}
	}

}
