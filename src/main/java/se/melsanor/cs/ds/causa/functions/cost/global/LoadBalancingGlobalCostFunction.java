/*
 * Wraps whichever local cost is passed to getInstance and hands it to the mean-delta-square
 * aggregator on each call. The same class therefore serves RAM, CPU-core or weighted balancing,
 * depending only on that argument. Each getInstance call creates a new instance with its own
 * stored local function.
 */
package se.melsanor.cs.ds.causa.functions.cost.global;

import se.melsanor.cs.ds.causa.functions.cost.aggregation.MeanDeltaSquareCostAggregationFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Load-balancing cost: how far the local costs of the PMs spread around their mean.
 */
public class LoadBalancingGlobalCostFunction implements GlobalCostFunction {
    private final LocalCostFunction localCostFunction;

    private LoadBalancingGlobalCostFunction(LocalCostFunction localCostFunction) {
        this.localCostFunction = localCostFunction;
    }

    @Override
    public double getCost(DataCenter datacenter, DataCenter.Configuration configuration) {
        return MeanDeltaSquareCostAggregationFunction.SINGLETON.getCost(datacenter, configuration, localCostFunction);
    }

    public static LoadBalancingGlobalCostFunction getInstance(LocalCostFunction localCostFunction) {
        return new LoadBalancingGlobalCostFunction(localCostFunction);
    }
}
