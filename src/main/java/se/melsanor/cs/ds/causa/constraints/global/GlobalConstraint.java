/*
 * Contract for a constraint judged over a whole configuration. It can also be broken down into
 * per-PM and per-VM local constraints, and the two deriveLocalConstraints overloads differ only in
 * the array type passed.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public interface GlobalConstraint extends Constraint {

	public boolean satisfied( DataCenter datacenter, DataCenter.Configuration configuration );

	public PhysicalMachineConstraint[] deriveLocalConstraints( PhysicalMachine[] physicalMachines );

	public VirtualMachineConstraint[] deriveLocalConstraints( VirtualMachine[] virtualMachines );

}
