package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * Reads the state of the infrastructure.
 */
public interface Sensor {
    public PM[] getPhysicalMachines();
    public VM[] getVirtualMachines();
}
