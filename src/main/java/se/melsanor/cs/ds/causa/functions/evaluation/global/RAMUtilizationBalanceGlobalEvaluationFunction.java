package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.cost.aggregation.MeanDeltaSquareCostAggregationFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Standard deviation of the RAM utilization ratio over all PMs (0 = perfectly balanced).
 */
public class RAMUtilizationBalanceGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final RAMUtilizationBalanceGlobalEvaluationFunction SINGLETON = new RAMUtilizationBalanceGlobalEvaluationFunction();

    private RAMUtilizationBalanceGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        // the squared deltas around the mean ratio, summed over all PMs
        double sum = MeanDeltaSquareCostAggregationFunction.SINGLETON.getCost(datacenter, configuration,
            LoadBalancingRAMLocalCostFunction.SINGLETON);
        return Math.sqrt(sum / datacenter.getPhysicalMachines().length);
    }
}
