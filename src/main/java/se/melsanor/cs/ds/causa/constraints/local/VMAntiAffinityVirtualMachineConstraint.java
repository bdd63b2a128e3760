/*
 * Anti-affinity rule over a group of VM ids: a physical machine satisfies it when it hosts at most
 * one member of the group. isSubject tells whether a VM belongs to the group, and satisfied looks
 * at the VMs on one host.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

public class VMAntiAffinityVirtualMachineConstraint implements VirtualMachineConstraint, Serializable {

	private static final long serialVersionUID = 1L;

	private final VirtualMachine.Id[] virtualMachines;

	private VMAntiAffinityVirtualMachineConstraint( final VirtualMachine.Id[] virtualMachines ) {
		// Copies the array so that later changes to the caller's array cannot alter the group.
		this.virtualMachines = virtualMachines.clone();
	}

	public boolean isSubject( final VirtualMachine virtualMachine ) {
		return Util.contains( virtualMachines, virtualMachine.getId() );
	}

	public boolean satisfied( final PhysicalMachine physicalMachine, final VirtualMachine[] virtualMachines ) {
		// Counts how many hosted VMs belong to this group. For group {A, B}, a host with A and C
		// gives 1 and passes, while a host with A and B gives 2 and fails.
		int member_count = Util.countMembers( virtualMachines, this.virtualMachines );
		if ( member_count < 2 ) { // at most one VM is hosted => anti-affinity is satisfied
			return true;
		}
		return false;
	}

	/**
	 * Pair form of the rule, which wraps the two ids in a new two-element array.
	 */
	public static VMAntiAffinityVirtualMachineConstraint getInstance( final VirtualMachine.Id vmA, final VirtualMachine.Id vmB ) {
		VirtualMachine.Id[] virtualMachines = new VirtualMachine.Id[]{ vmA, vmB };
		return new VMAntiAffinityVirtualMachineConstraint( virtualMachines );
	}

	public static VMAntiAffinityVirtualMachineConstraint getInstance( final VirtualMachine.Id[] virtualMachines ) {
		return new VMAntiAffinityVirtualMachineConstraint( virtualMachines );
	}

}
