package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Server-consolidation cost: 1 - r<sup>2</sup> for the RAM utilization ratio r;<br/>
 * convex, so moving a VM from a lighter to a fuller PM lowers the sum.
 */
public class ServerConsolidationRAMLocalCostFunction implements LocalCostFunction {
    public static final ServerConsolidationRAMLocalCostFunction SINGLETON = new ServerConsolidationRAMLocalCostFunction();

    private ServerConsolidationRAMLocalCostFunction() {}

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        double r = pm.getRAMUtilizationRatio(vms);
        return 1 - r * r;
    }
}
