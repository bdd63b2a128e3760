/*
 * Measures how unevenly cost is spread by returning the gap between the largest and smallest local
 * cost over the physical machines, each computed from the VMs the configuration assigns; costs 3,
 * 7 and 5 give 7 − 3 = 4, equal costs give 0.
 */
package se.melsanor.cs.ds.causa.functions.cost.aggregation;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Aggregated cost, using the <b>delta</b><br/>
 * &nbsp; of the minimum and maximum cost of all PMs.
 */
public class MinMaxDeltaCostAggregationFunction implements CostAggregationFunction {
    public static final MinMaxDeltaCostAggregationFunction SINGLETON = new MinMaxDeltaCostAggregationFunction();

    private MinMaxDeltaCostAggregationFunction() {}

    @Override
    public double getCost(
        DataCenter datacenter,
        DataCenter.Configuration configuration,
        LocalCostFunction localCostFunction)
    {
        // The bounds start at opposite finite extremes so the first machine sets both; with no
        // machines max − min is −MAX − MAX, which overflows to negative infinity.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        for (PhysicalMachine pm : pms) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            double cost = localCostFunction.getCost(pm, vms);

            if (min > cost) min = cost;
            if (max < cost) max = cost;
        }
        return max - min;
    }
}
