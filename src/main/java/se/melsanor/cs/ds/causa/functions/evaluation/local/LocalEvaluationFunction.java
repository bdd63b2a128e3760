package se.melsanor.cs.ds.causa.functions.evaluation.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Score of one PM hosting the given VMs.
 */
public interface LocalEvaluationFunction {
    public double getScore(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
}
