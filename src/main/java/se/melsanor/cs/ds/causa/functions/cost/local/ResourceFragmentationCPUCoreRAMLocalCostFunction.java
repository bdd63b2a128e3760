package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Resource-fragmentation cost: |c - r|, the gap between the CPU core and RAM utilization ratios.
 */
public class ResourceFragmentationCPUCoreRAMLocalCostFunction implements LocalCostFunction {
    public static final ResourceFragmentationCPUCoreRAMLocalCostFunction SINGLETON = new ResourceFragmentationCPUCoreRAMLocalCostFunction();

    private ResourceFragmentationCPUCoreRAMLocalCostFunction() {}

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        return Math.abs(pm.getCPUCoreUtilizationRatio(vms) - pm.getRAMUtilizationRatio(vms));
    }
}
