package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Server-consolidation cost: 1 - c<sup>2</sup> for the CPU core utilization ratio c;<br/>
 * convex, so moving a VM from a lighter to a fuller PM lowers the sum.
 */
public class ServerConsolidationCPUCoreLocalCostFunction implements LocalCostFunction {
    public static final ServerConsolidationCPUCoreLocalCostFunction SINGLETON = new ServerConsolidationCPUCoreLocalCostFunction();

    private ServerConsolidationCPUCoreLocalCostFunction() {}

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        double c = pm.getCPUCoreUtilizationRatio(vms);
        return 1 - c * c;
    }
}
