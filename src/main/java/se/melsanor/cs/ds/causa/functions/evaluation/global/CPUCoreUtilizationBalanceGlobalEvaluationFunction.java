package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.cost.aggregation.MeanDeltaSquareCostAggregationFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Standard deviation of the CPU core utilization ratio over all PMs (0 = perfectly balanced).
 */
public class CPUCoreUtilizationBalanceGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final CPUCoreUtilizationBalanceGlobalEvaluationFunction SINGLETON = new CPUCoreUtilizationBalanceGlobalEvaluationFunction();

    private CPUCoreUtilizationBalanceGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        // the squared deltas around the mean ratio, summed over all PMs
        double sum = MeanDeltaSquareCostAggregationFunction.SINGLETON.getCost(datacenter, configuration,
            LoadBalancingCPUCoreLocalCostFunction.SINGLETON);
        return Math.sqrt(sum / datacenter.getPhysicalMachines().length);
    }
}
