/*
 * Checks a whole data-center placement against an upper bound on each physical machine's CPU core
 * commit ratio, and splits that bound into one local constraint per physical machine so the same
 * limit can be tested machine by machine. Instances come only from getInstance, which validates
 * the bound once; after that the bound is fixed. No virtual-machine-side constraints are produced.
 */
package se.melsanor.cs.ds.causa.constraints.global;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.constraints.local.MaxCPUCoreCommitRatioPhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class MaxCPUCoreCommitRatioGlobalConstraint implements GlobalConstraint, Serializable {

	private static final long serialVersionUID = 1L;

    private static final double MIN_MAXRATIO = 0f;
    private static final double MAX_MAXRATIO = 10f;

	/**
	 * The bound is inclusive: a ratio equal to it passes.
	 */
	private final double maxRatio;

	private MaxCPUCoreCommitRatioGlobalConstraint( final double maxRatio ) {
		// The accepted range is 0 to 10 inclusive, so for example 10.5 or -0.1 throws.
		if ( maxRatio < MIN_MAXRATIO ) {
			throw new IllegalArgumentException();
		}
		if ( maxRatio > MAX_MAXRATIO ) {
			throw new IllegalArgumentException();
		}
		this.maxRatio = maxRatio;
	}

	/**
	 * Scans physical machines in the order the data center returns them and stops at the first
	 * whose hosted VMs under this configuration give a ratio above maxRatio; with no machines it
	 * returns true. For example, with maxRatio 1.5 a ratio of 1.5 passes and 1.6 fails.
	 */
	public boolean satisfied( final DataCenter datacenter, final DataCenter.Configuration configuration ) {
		PhysicalMachine[] physicalMachines = datacenter.getPhysicalMachines();
		for ( PhysicalMachine physicalMachine : physicalMachines ) {
			VirtualMachine[] virtualMachines = datacenter.getVirtualMachines( physicalMachine, configuration );
			double ratio = physicalMachine.getCPUCoreUtilizationRatio( virtualMachines );
			if ( ratio > maxRatio ) { // violation!
				return false;
			}
		}
		return true;
	}

	/**
	 * The result lines up by index with the input, and each entry is bound to that machine's id
	 * and the same maxRatio.
	 */
	public PhysicalMachineConstraint[] deriveLocalConstraints( final PhysicalMachine[] physicalMachines ) {
		PhysicalMachineConstraint[] localconstraints = new PhysicalMachineConstraint[physicalMachines.length];
		for ( int i = 0; i < localconstraints.length; i++ ) {
			localconstraints[i] = MaxCPUCoreCommitRatioPhysicalMachineConstraint.getInstance( physicalMachines[i].getId(), maxRatio );
		}
		return localconstraints;
	}

	/**
	 * This rule only limits physical machines, so the VM side gets an empty array rather than
	 * null.
	 */
	public VirtualMachineConstraint[] deriveLocalConstraints( final VirtualMachine[] virtualMachines ) {
		return new VirtualMachineConstraint[0];
	}

	public static MaxCPUCoreCommitRatioGlobalConstraint getInstance( final double maxRatio ) {
		return new MaxCPUCoreCommitRatioGlobalConstraint( maxRatio );
	}

}
