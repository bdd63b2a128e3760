/*
 * Mixes the two utilization ratios with a fixed weight chosen at creation, with a new instance per
 * getInstance call.
 */
package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Load-balancing cost: w*c + (1-w)*r of the CPU core (c) and RAM (r) utilization ratios.
 */
public class LoadBalancingWeightedCPUCoreRAMLocalCostFunction implements LocalCostFunction {
    private final double weight;

    private LoadBalancingWeightedCPUCoreRAMLocalCostFunction(double weight) {
        this.weight = weight;
    }

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        double c = pm.getCPUCoreUtilizationRatio(vms);
        double r = pm.getRAMUtilizationRatio(vms);
        // E.g. weight 0.25 with c = 0.8 and r = 0.4 gives 0.2 + 0.3 = 0.5; weight 1 uses CPU alone
        // and weight 0 uses RAM alone.
        return weight * c + (1 - weight) * r;
    }

    public static LoadBalancingWeightedCPUCoreRAMLocalCostFunction getInstance(double weight) {
        return new LoadBalancingWeightedCPUCoreRAMLocalCostFunction(weight);
    }
}
