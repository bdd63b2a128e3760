package se.melsanor.cs.ds.causa.functions.cost.aggregation;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Aggregates the local cost of all PMs into one cost.
 */
public interface CostAggregationFunction {
    public double getCost(
        DataCenter datacenter,
        DataCenter.Configuration configuration,
        LocalCostFunction localCostFunction);
}
