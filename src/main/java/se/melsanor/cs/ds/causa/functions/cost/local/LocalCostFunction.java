package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Cost of one PM hosting the given VMs; lower is better.
 */
public interface LocalCostFunction {
    public double getCost(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
}
