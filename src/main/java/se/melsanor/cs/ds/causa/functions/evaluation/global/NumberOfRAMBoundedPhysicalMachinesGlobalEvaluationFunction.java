/*
 * Counts RAM-bound PMs by summing a 0/1 indicator per PM through the sum aggregation.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Number of active PMs whose RAM utilization ratio exceeds their CPU core utilization ratio.
 */
public class NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction SINGLETON = new NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfRAMBoundedPhysicalMachinesGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        // The comparison is strict, so a PM with r = c, such as 0.3 and 0.3, adds 0 here and 0 to
        // the CPU-bound count; r = 0.6 with c = 0.3 adds 1.
        return SumActiveEvaluationAggregationFunction.SINGLETON.getScore(datacenter, configuration,
            (pm, vms) -> (pm.getRAMUtilizationRatio(vms) > pm.getCPUCoreUtilizationRatio(vms)) ? 1 : 0);
    }
}
