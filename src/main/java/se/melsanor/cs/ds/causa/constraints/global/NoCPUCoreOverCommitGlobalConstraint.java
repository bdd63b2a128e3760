/*
 * Rejects any placement in which the VMs assigned to a physical machine together ask for more CPU
 * cores than that machine has, and breaks the rule into per-machine local constraints. The private
 * constructor blocks other instances, so callers use the shared SINGLETON; the rule takes no
 * parameters.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.constraints.local.NoCPUCoreOverCommitPhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class NoCPUCoreOverCommitGlobalConstraint implements GlobalConstraint, Serializable {

	private static final long serialVersionUID = 1L;

	public static final NoCPUCoreOverCommitGlobalConstraint SINGLETON = new NoCPUCoreOverCommitGlobalConstraint();

	private NoCPUCoreOverCommitGlobalConstraint() {}

	/**
	 * Equal counts pass; the check fails at the first machine where the summed VM cores exceed its
	 * own, for example 8 requested on a 4-core host. An empty machine list yields true.
	 */
	public boolean satisfied( final DataCenter datacenter, final DataCenter.Configuration configuration ) {
		PhysicalMachine[] physicalMachines = datacenter.getPhysicalMachines();
		for ( PhysicalMachine physicalMachine : physicalMachines ) {
			VirtualMachine[] virtualMachines = datacenter.getVirtualMachines( physicalMachine, configuration );
            // TODO: Should we consider VM's cpu core commit ratio here?
			int cpuCores = VirtualMachine.getNrCPUCores( virtualMachines );
            if ( cpuCores > physicalMachine.getNrCPUCores() ) { // violation!
                return false;
            }
		}
		return true;
	}

	/**
	 * Builds one local constraint per machine at the same index as the input, keyed by the
	 * machine's id.
	 */
	public PhysicalMachineConstraint[] deriveLocalConstraints( final PhysicalMachine[] physicalMachines ) {
		PhysicalMachineConstraint[] localconstraints = new PhysicalMachineConstraint[physicalMachines.length];
		for ( int i = 0; i < localconstraints.length; i++ ) {
			localconstraints[i] = NoCPUCoreOverCommitPhysicalMachineConstraint.getInstance( physicalMachines[i].getId() );
		}
		return localconstraints;
	}

	/**
	 * Returns an empty array, not null, since no VM-side rule derives from this one.
	 */
	public VirtualMachineConstraint[] deriveLocalConstraints( final VirtualMachine[] virtualMachines ) {
		return new VirtualMachineConstraint[0];
	}

}
