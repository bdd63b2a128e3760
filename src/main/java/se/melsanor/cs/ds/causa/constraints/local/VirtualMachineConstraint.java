/*
 * A VM-bound local constraint: isSubject picks the VMs it applies to, and satisfied checks one PM
 * against a set of VMs.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public interface VirtualMachineConstraint extends Constraint {

	public boolean isSubject( VirtualMachine virtualMachine );

	public boolean satisfied( PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines );

}
