/*
 * Computes a pooled CPU core utilization ratio by running one sum aggregation twice, once over
 * used cores and once over installed cores, and dividing the first by the second.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Used CPU cores over the CPU cores of the PMs that host VMs (0 when none does).
 */
public class CPUCoreUtilizationRatioGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final CPUCoreUtilizationRatioGlobalEvaluationFunction SINGLETON = new CPUCoreUtilizationRatioGlobalEvaluationFunction();

    private CPUCoreUtilizationRatioGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        SumActiveEvaluationAggregationFunction sum = SumActiveEvaluationAggregationFunction.SINGLETON;
        double used = sum.getScore(datacenter, configuration, (pm, vms) -> PhysicalMachine.getCPUCoreUtilization(vms));
        double total = sum.getScore(datacenter, configuration, (pm, vms) -> pm.getNrCPUCores());
        // Both sums cover the same PMs, so larger PMs weigh more: 6 of 8 cores plus 1 of 4 gives
        // 7/12 ≈ 0.58, not the mean 0.5. The guard returns 0 instead of dividing by zero.
        return (total > 0) ? used / total : 0;
    }
}
