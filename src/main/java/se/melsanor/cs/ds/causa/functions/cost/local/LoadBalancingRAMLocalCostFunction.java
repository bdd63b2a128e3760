/*
 * The per-PM cost is the PM's RAM utilization ratio for its VMs, with no scaling. A single shared
 * instance is used because the class holds no state.
 */
package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Load-balancing cost: the RAM utilization ratio of the PM.
 */
public class LoadBalancingRAMLocalCostFunction implements LocalCostFunction {
    public static final LoadBalancingRAMLocalCostFunction SINGLETON = new LoadBalancingRAMLocalCostFunction();

    /**
     * Private so that SINGLETON is the only instance.
     */
    private LoadBalancingRAMLocalCostFunction() {}

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        return pm.getRAMUtilizationRatio(vms);
    }
}
