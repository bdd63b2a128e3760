/*
 * Blends the CPU core and RAM consolidation costs into one per-PM cost, using a weight that is
 * fixed when getInstance builds the function.
 */
package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Server-consolidation cost: w*(1-c<sup>2</sup>) + (1-w)*(1-r<sup>2</sup>)
 * of the CPU core (c) and RAM (r) utilization ratios.
 */
public class ServerConsolidationWeightedCPUCoreRAMLocalCostFunction implements LocalCostFunction {
    private final double weight;

    private ServerConsolidationWeightedCPUCoreRAMLocalCostFunction(double weight) {
        this.weight = weight;
    }

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        double c = pm.getCPUCoreUtilizationRatio(vms);
        double r = pm.getRAMUtilizationRatio(vms);
        // With w = 0.5, c = 0.5 and r = 1 the cost is 0.5*(1-0.25) + 0.5*(1-1) = 0.375; w = 1
        // gives the pure CPU core cost and w = 0 the pure RAM cost.
        return weight * (1 - c * c) + (1 - weight) * (1 - r * r);
    }

    /**
     * Builds a new object on every call, since each weight needs its own instance.
     */
    public static ServerConsolidationWeightedCPUCoreRAMLocalCostFunction getInstance(double weight) {
        return new ServerConsolidationWeightedCPUCoreRAMLocalCostFunction(weight);
    }
}
