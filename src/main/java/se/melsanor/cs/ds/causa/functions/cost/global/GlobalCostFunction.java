package se.melsanor.cs.ds.causa.functions.cost.global;

import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Cost of a whole configuration; lower is better.
 */
public interface GlobalCostFunction {
    /**
     * Callers compare this value between configurations of the same data center.
     */
    public double getCost(DataCenter datacenter, DataCenter.Configuration configuration);
}
