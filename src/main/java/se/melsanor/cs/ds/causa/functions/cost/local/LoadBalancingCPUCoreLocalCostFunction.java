/*
 * The per-PM cost is the PM's CPU core utilization ratio for its VMs, with no scaling. A single
 * shared instance is used because the class holds no state.
 */
package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Load-balancing cost: the CPU core utilization ratio of the PM.
 */
public class LoadBalancingCPUCoreLocalCostFunction implements LocalCostFunction {
    public static final LoadBalancingCPUCoreLocalCostFunction SINGLETON = new LoadBalancingCPUCoreLocalCostFunction();

    /**
     * Private so that SINGLETON is the only instance.
     */
    private LoadBalancingCPUCoreLocalCostFunction() {}

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        return pm.getCPUCoreUtilizationRatio(vms);
    }
}
