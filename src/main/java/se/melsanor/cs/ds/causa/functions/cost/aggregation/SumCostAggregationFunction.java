/*
 * Computes a data center's total cost for one configuration by summing a local cost function over
 * every physical machine. Each PM is paired with the VMs the configuration places on it.
 */
package se.melsanor.cs.ds.causa.functions.cost.aggregation;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Aggregated cost, using the <em>sum of cost</em>
 * of all PMs.
 */
public class SumCostAggregationFunction implements CostAggregationFunction {
    /**
     * The object holds no state, so one shared instance serves all callers, and the private
     * constructor prevents others.
     */
    public static final SumCostAggregationFunction SINGLETON = new SumCostAggregationFunction();

    private SumCostAggregationFunction() {}

    @Override
    public double getCost(
        DataCenter datacenter,
        DataCenter.Configuration configuration,
        LocalCostFunction localCostFunction)
    {
        double sum = 0;    // sum of the cost of all PMs

        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        for (PhysicalMachine pm : pms) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            // Every PM is costed, including one hosting no VMs, so idle machines still add to the
            // total; with no PMs the sum stays 0.
            sum += localCostFunction.getCost(pm, vms);
        }
        return sum;
    }
}
