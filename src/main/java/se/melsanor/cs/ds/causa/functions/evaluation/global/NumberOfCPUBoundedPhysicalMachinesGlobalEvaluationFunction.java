/*
 * Counts CPU-bound PMs by summing a 0/1 indicator per PM through the sum aggregation.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Number of active PMs whose CPU core utilization ratio exceeds their RAM utilization ratio.
 */
public class NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction SINGLETON = new NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfCPUBoundedPhysicalMachinesGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        // The comparison is strict, so a PM with equal ratios, such as c = r = 0.5, adds 0 here
        // and 0 to the RAM-bound count; the two counts together need not cover every active PM.
        return SumActiveEvaluationAggregationFunction.SINGLETON.getScore(datacenter, configuration,
            (pm, vms) -> (pm.getCPUCoreUtilizationRatio(vms) > pm.getRAMUtilizationRatio(vms)) ? 1 : 0);
    }
}
