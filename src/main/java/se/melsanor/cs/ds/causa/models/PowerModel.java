package se.melsanor.cs.ds.causa.models;

/**
 * Power (W) that a physical machine draws while hosting the given virtual machines.
 */
public interface PowerModel {

	public double getPower(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
}
