package se.melsanor.cs.ds.causa.functions.cost.aggregation;

import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Aggregated cost, using the <em>mean delta square</em>
 * difference of the cost of all PMs.
 */
public class MeanDeltaSquareCostAggregationFunction
implements CostAggregationFunction {
    public static final MeanDeltaSquareCostAggregationFunction SINGLETON
        = new MeanDeltaSquareCostAggregationFunction();

    private MeanDeltaSquareCostAggregationFunction() {}

    @Override
    public double getCost(
        DataCenter datacenter,
        DataCenter.Configuration configuration,
        LocalCostFunction localCostFunction)
    {
        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        double costs[]
            = new double[pms.length];

        // calculate mean cost of all PMs
        double sum = 0;
        for (int ii = 0; ii < pms.length; ii++) {
            PhysicalMachine pm = pms[ii];
            VirtualMachine[] vms
                = datacenter.getVirtualMachines(pm, configuration);
            double cost = localCostFunction.getCost(pm, vms);
            costs[ii] = cost;
            sum += cost;
        }
        double mean = sum / pms.length;

        // sum the squared deltas between the mean and each PM's cost
        sum = 0;
        for (double cost : costs) {
            double dd = mean - cost;
            sum += dd * dd;
        }

        return sum;
    }
}
