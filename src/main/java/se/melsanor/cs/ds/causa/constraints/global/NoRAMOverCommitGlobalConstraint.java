/*
 * Rejects any placement in which the RAM of the VMs assigned to a physical machine sums above that
 * machine's RAM, and derives per-machine local constraints with the same rule. The rule takes no
 * parameters, so callers share the single SINGLETON instance.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.constraints.local.NoRAMOverCommitPhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class NoRAMOverCommitGlobalConstraint implements GlobalConstraint, Serializable {

	private static final long serialVersionUID = 1L;

	public static final NoRAMOverCommitGlobalConstraint SINGLETON = new NoRAMOverCommitGlobalConstraint();

	private NoRAMOverCommitGlobalConstraint() {}

	/**
	 * Uses a strict greater-than, so a host filled exactly to its RAM is fine: VMs totalling 16 on
	 * a 16-unit host pass, and 17 fails. Returns at the first violation, and returns true when
	 * there are no machines.
	 */
	public boolean satisfied( final DataCenter datacenter, final DataCenter.Configuration configuration ) {
		PhysicalMachine[] physicalMachines = datacenter.getPhysicalMachines();
		for ( PhysicalMachine physicalMachine : physicalMachines ) {
			VirtualMachine[] virtualMachines = datacenter.getVirtualMachines( physicalMachine, configuration );
			int ram = VirtualMachine.getRAM( virtualMachines );
			if ( ram > physicalMachine.getRAM() ) { // violation!
				return false;
			}
		}
		return true;
	}

	/**
	 * Index i of the result constrains physicalMachines[i], identified by its id.
	 */
	public PhysicalMachineConstraint[] deriveLocalConstraints( final PhysicalMachine[] physicalMachines ) {
		PhysicalMachineConstraint[] localconstraints = new PhysicalMachineConstraint[physicalMachines.length];
		for ( int i = 0; i < localconstraints.length; i++ ) {
			localconstraints[i] = NoRAMOverCommitPhysicalMachineConstraint.getInstance( physicalMachines[i].getId() );
		}
		return localconstraints;
	}

	/**
	 * No VM-side constraints follow from this rule, so the result is an empty array.
	 */
	public VirtualMachineConstraint[] deriveLocalConstraints( final VirtualMachine[] virtualMachines ) {
		return new VirtualMachineConstraint[0];
	}

}
