/*
 * Per-machine form of the CPU core commit ratio limit. Each instance is bound to one physical
 * machine id and one maximum ratio, and tells whether a given set of VMs on that machine stays
 * within the limit. The global ratio constraint creates these through getInstance.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class MaxCPUCoreCommitRatioPhysicalMachineConstraint implements PhysicalMachineConstraint, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are public, while the global constraint keeps its own private copies of the same 0 to
     * 10 range.
     */
    public static final double MIN_MAXRATIO = 0f;
    public static final double MAX_MAXRATIO = 10f;

    private final PhysicalMachine.Id physicalMachine;
    private final double maxRatio;

    /**
     * Only the ratio is range-checked; the machine id is stored as given.
     */
    private MaxCPUCoreCommitRatioPhysicalMachineConstraint( final PhysicalMachine.Id physicalMachine, final double maxRatio ) {
        if ( maxRatio < MIN_MAXRATIO ) {
            throw new IllegalArgumentException();
        }
        if ( maxRatio > MAX_MAXRATIO ) {
            throw new IllegalArgumentException();
        }
        this.physicalMachine = physicalMachine;
        this.maxRatio = maxRatio;
    }

    /**
     * Matches by id equality rather than object identity, so any PhysicalMachine object carrying
     * the same id is a subject.
     */
    public boolean isSubject( final PhysicalMachine physicalMachine ) {
        return physicalMachine.getId().equals( this.physicalMachine );
    }

    /**
     * The bound is inclusive: a ratio equal to maxRatio is accepted. This method does not call
     * isSubject itself.
     */
    public boolean satisfied( final PhysicalMachine physicalMachine, final VirtualMachine[] virtualMachines ) {
        double ratio = physicalMachine.getCPUCoreUtilizationRatio( virtualMachines );
        if ( ratio <= maxRatio ) { // good!
            return true;
        }
        return false;
    }

    public static MaxCPUCoreCommitRatioPhysicalMachineConstraint getInstance( final PhysicalMachine.Id physicalMachine, final double maxRatio ) {
        return new MaxCPUCoreCommitRatioPhysicalMachineConstraint( physicalMachine, maxRatio );
    }

}
