package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * Acts on the infrastructure; each method returns false if the action was refused.
 */
public interface Actuator {
    public boolean placeVirtualMachine(String vm, String pm);
    public boolean migrateVirtualMachine(String vm, String srcPM, String dstPM);
    public boolean terminateVirtualMachine(String vm, String pm);
    public boolean powerUpPhysicalMachine(String pm);
    public boolean powerDownPhysicalMachine(String pm);
}
