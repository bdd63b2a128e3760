/*
 * Adds up a caller-supplied local cost over the PMs through the shared sum aggregator. The
 * consolidation meaning comes entirely from the local function given to getInstance, since this
 * class computes nothing itself. Each getInstance call builds a new wrapper.
 */
package se.melsanor.cs.ds.causa.functions.cost.global;

import se.melsanor.cs.ds.causa.functions.cost.aggregation.SumCostAggregationFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Server-consolidation cost: the sum of the local costs of all PMs.
 */
public class ServerConsolidationGlobalCostFunction implements GlobalCostFunction {
    private final LocalCostFunction localCostFunction;

    /**
     * Stored as given and reused for every getCost call.
     */
    private ServerConsolidationGlobalCostFunction(LocalCostFunction localCostFunction) {
        this.localCostFunction = localCostFunction;
    }

    @Override
    public double getCost(DataCenter datacenter, DataCenter.Configuration configuration) {
        return SumCostAggregationFunction.SINGLETON.getCost(datacenter, configuration, localCostFunction);
    }

    public static ServerConsolidationGlobalCostFunction getInstance(LocalCostFunction localCostFunction) {
        return new ServerConsolidationGlobalCostFunction(localCostFunction);
    }
}
