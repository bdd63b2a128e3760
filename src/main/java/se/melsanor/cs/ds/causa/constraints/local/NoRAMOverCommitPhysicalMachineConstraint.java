/*
 * Per-machine RAM rule bound to one physical machine id; the global RAM constraint creates one per
 * host, and satisfied tells whether a set of VMs fits that host's RAM.
 */
package se.melsanor.cs.ds.causa.constraints.local;

import java.io.Serializable;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class NoRAMOverCommitPhysicalMachineConstraint implements PhysicalMachineConstraint, Serializable {

    private static final long serialVersionUID = 1L;

    private final PhysicalMachine.Id physicalMachine;

    private NoRAMOverCommitPhysicalMachineConstraint( final PhysicalMachine.Id physicalMachine ) {
        this.physicalMachine = physicalMachine;
    }

    /**
     * Id equality decides whether the rule applies; satisfied does not check the id itself.
     */
    public boolean isSubject( final PhysicalMachine physicalMachine ) {
        return physicalMachine.getId().equals( this.physicalMachine );
    }

    /**
     * Total VM RAM may equal the host's RAM; only a larger sum fails.
     */
    public boolean satisfied( final PhysicalMachine physicalMachine, final VirtualMachine[] virtualMachines ) {
        int ram = VirtualMachine.getRAM( virtualMachines );
        if ( ram <= physicalMachine.getRAM() ) { // good!
            return true;
        }
        return false;
    }

    public static NoRAMOverCommitPhysicalMachineConstraint getInstance( final PhysicalMachine.Id physicalMachine ) {
        return new NoRAMOverCommitPhysicalMachineConstraint( physicalMachine );
    }

}
