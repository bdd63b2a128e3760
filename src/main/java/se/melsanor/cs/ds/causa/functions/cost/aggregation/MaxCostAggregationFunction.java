/*
 * Reports the highest local cost over the data center's physical machines, each cost computed by
 * the given local cost function from the VMs the configuration places on that machine.
 */
package se.melsanor.cs.ds.causa.functions.cost.aggregation;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Aggregated cost, using the <em>maximum</em> cost of all PMs.
 */
public class MaxCostAggregationFunction implements CostAggregationFunction {
    public static final MaxCostAggregationFunction SINGLETON = new MaxCostAggregationFunction();

    private MaxCostAggregationFunction() {}

    @Override
    public double getCost(
        DataCenter datacenter,
        DataCenter.Configuration configuration,
        LocalCostFunction localCostFunction)
    {
        // Starting from the most negative finite double lets any finite cost replace it; with no
        // machines this value is returned, and a NaN cost never wins the comparison.
        double max = -Double.MAX_VALUE;
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            double cost = localCostFunction.getCost(pm, vms);

            if (max < cost) max = cost;
        }
        return max;
    }
}
