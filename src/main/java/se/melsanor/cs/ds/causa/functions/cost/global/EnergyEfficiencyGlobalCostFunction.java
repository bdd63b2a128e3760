/*
 * Builds one local energy-efficiency cost from the power model at construction. Each getCost call
 * has the shared sum aggregator apply that local cost per PM. Instances come only from
 * getInstance, which creates a new one on every call.
 */
package se.melsanor.cs.ds.causa.functions.cost.global;

import se.melsanor.cs.ds.causa.functions.cost.aggregation.SumCostAggregationFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.EnergyEfficiencyLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PowerModel;

/**
 * Energy-efficiency cost: the sum of the power per unit of CPU core utilization of all PMs.
 */
public class EnergyEfficiencyGlobalCostFunction implements GlobalCostFunction {
    private final LocalCostFunction localCostFunction;

    private EnergyEfficiencyGlobalCostFunction(PowerModel powerModel) {
        this.localCostFunction = EnergyEfficiencyLocalCostFunction.getInstance(powerModel);
    }

    @Override
    public double getCost(DataCenter datacenter, DataCenter.Configuration configuration) {
        // An empty PM's local cost is 0, so moving every VM off a PM removes that PM's whole share
        // from this sum.
        return SumCostAggregationFunction.SINGLETON.getCost(datacenter, configuration, localCostFunction);
    }

    public static EnergyEfficiencyGlobalCostFunction getInstance(PowerModel powerModel) {
        return new EnergyEfficiencyGlobalCostFunction(powerModel);
    }
}
