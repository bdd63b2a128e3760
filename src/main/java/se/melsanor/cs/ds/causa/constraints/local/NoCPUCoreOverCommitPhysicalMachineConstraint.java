/*
 * Per-machine no-CPU-overcommit rule tied to one physical machine id; the global CPU core
 * constraint produces one for each host, and satisfied checks that a set of VMs fits that host's
 * core count.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class NoCPUCoreOverCommitPhysicalMachineConstraint implements PhysicalMachineConstraint, Serializable {

	private static final long serialVersionUID = 1L;

	private final PhysicalMachine.Id physicalMachine;

	private NoCPUCoreOverCommitPhysicalMachineConstraint( final PhysicalMachine.Id physicalMachine ) {
		this.physicalMachine = physicalMachine;
	}

	/**
	 * The subject test compares ids with equals.
	 */
	public boolean isSubject( final PhysicalMachine physicalMachine ) {
		return physicalMachine.getId().equals( this.physicalMachine );
	}

	/**
	 * Sums the VMs' cores and accepts any total up to and including the host's count; for example,
	 * 4 VMs of 2 cores each on an 8-core host pass.
	 */
	public boolean satisfied( final PhysicalMachine physicalMachine, final VirtualMachine[] virtualMachines ) {
        // TODO: VM's CPU core commit ratio has not been taken into account here.
		int cpuCores = VirtualMachine.getNrCPUCores( virtualMachines );
		if ( cpuCores <= physicalMachine.getNrCPUCores() ) { // good!
			return true;
		}
		return false;
	}

	public static NoCPUCoreOverCommitPhysicalMachineConstraint getInstance( final PhysicalMachine.Id physicalMachine ) {
		return new NoCPUCoreOverCommitPhysicalMachineConstraint( physicalMachine );
	}

}
