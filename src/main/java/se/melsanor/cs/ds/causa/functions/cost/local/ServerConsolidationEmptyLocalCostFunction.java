package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Server-consolidation cost: 0 for an empty PM, else 1 (the sum counts the active PMs).
 */
public class ServerConsolidationEmptyLocalCostFunction implements LocalCostFunction {
    public static final ServerConsolidationEmptyLocalCostFunction SINGLETON = new ServerConsolidationEmptyLocalCostFunction();

    private ServerConsolidationEmptyLocalCostFunction() {}

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        return (vms.length > 0) ? 1 : 0;
    }
}
