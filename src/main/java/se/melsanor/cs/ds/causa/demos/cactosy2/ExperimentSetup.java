package se.melsanor.cs.ds.causa.demos.cactosy2;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Experiment;

/**
 * Infrastructure generators and experiment setups for the Cactosy2 demo.
 */
public class ExperimentSetup {

    // Disallow instantiation
    private ExperimentSetup() { }

    /**
     * Create a PM by delegating to the simulator's experiment setup.
     * @param index the index of this PM
     */
    public static PhysicalMachine createPM(int index, int nrCPUs, int nrCoresPerCPU, int cpuFrequency, int ram) {
        return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.createPM(index, nrCPUs, nrCoresPerCPU, cpuFrequency, ram);
    }

    /**
     * Create a VM by delegating to the simulator's experiment setup.
     * @param index the index of this VM
     */
    public static VirtualMachine createVM(int index, int nrCPUs, int nrCoresPerCPU, int ram) {
        return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.createVM(index, nrCPUs, nrCoresPerCPU, ram);
    }

    /**
     * This special-purpose setup generates homogeneous physical machines with 2 CPUs,
     * 8 cores per CPU, 64 GB RAM, and CPU frequencies of 2600 MHz (2.6 GHz).
     * @param nrPMs the number of PMs to generate infrastructure for
     * @return the PMs needed
     * @see se.melsanor.cs.ds.causa.demos.cactosy2.ExperimentSetup#getHeterogeneousDemoPhysicalInfrastructure(int)
     */
    public static PhysicalMachine[] getHomogeneousDemoPhysicalInfrastructure(int nrPMs) {
        final int nrCPUs = 2;
        final int nrCoresPerCPU = 8;
        // In MHz, so 2600 is 2.6 GHz; ram below is in GB.
        final int cpuFrequency = 2600;
        final int ram = 64;

        // Unlike the VM generator, nrPMs is not checked: zero gives an empty array and a negative
        // value makes the array allocation throw NegativeArraySizeException.
        PhysicalMachine[] pms = new PhysicalMachine[nrPMs];
        for (int i = 0; i < pms.length; i++) {
            pms[i] = createPM(i, nrCPUs, nrCoresPerCPU, cpuFrequency, ram);
        }

        return pms;
    }

    /**
     * This special-purpose setup generates heterogeneous physical machines by delegating to
     * {@link se.melsanor.cs.ds.causa.simulator.ExperimentSetup#getHeterogeneousPhysicalInfrastructure(int)}.
     * @param nrPMs the number of PMs to generate infrastructure for
     * @return the PMs needed
     */
    public static PhysicalMachine[] getHeterogeneousDemoPhysicalInfrastructure(int nrPMs) {
        return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getHeterogeneousPhysicalInfrastructure(nrPMs);
    }

    /**
     * This special-purpose setup generates homogeneous VMs with 1 CPU, 1 core per CPU,
     * and the given amount of RAM.
     * @param ram the amount of RAM of each VM (must be positive)
     * @param nrVMs the number of VMs to create (must be positive)
     * @return the VMs requested
     */
    public static VirtualMachine[] getHomogeneousVirtualInfrastructure(int ram, int nrVMs) {
        // Zero or negative RAM is rejected before any VM is built.
        if (ram < 1) {
            throw new IllegalArgumentException();
        }
        // Zero is rejected too, so this method never returns an empty array.
        if (nrVMs < 1) {
            throw new IllegalArgumentException();
        }

        final int nrCPUs = 1;
        final int nrCoresPerCPU = 1;

        VirtualMachine[] vms = new VirtualMachine[nrVMs];
        for (int i = 0; i < vms.length; i++) {
            vms[i] = createVM(i, nrCPUs, nrCoresPerCPU, ram);
        }

        // ids are expected to be "VM1", "VM2", ... in array order
        for (int i = 0; i < vms.length; i++) {
            // Every slot was filled by the loop above, so a null can only come from createVM
            // returning null.
            if (vms[i] == null) {
                throw new IllegalStateException();
            }
            // createVM receives the zero-based index i but must yield the one-based id, so vms[0]
            // has to be "VM1" and vms[57] "VM58"; any other naming from the simulator fails here
            // rather than later in the experiment.
            if (!vms[i].getIdAsString().equals("VM" + (i + 1))) {
                throw new IllegalStateException("bad VM id: '" + vms[i].getIdAsString() + "' (should be 'VM"
                        + (i + 1) + "')");
            }
        }

        return vms;
    }

    /**
     * Create heterogeneous VMs by delegating to
     * {@link se.melsanor.cs.ds.causa.simulator.ExperimentSetup#getHeterogeneousVirtualInfrastructure(int)}.
     * @param nrVMs the number of VMs to generate
     * @return the VMs needed
     */
    public static VirtualMachine[] getHeterogeneousVirtualInfrastructure(int nrVMs) {
        return se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getHeterogeneousVirtualInfrastructure(nrVMs);
    }

    /**
     * This is a special-purpose method for the Cactosy2 demo experiments. The VM set consists of
     * 32 small VMs (1 CPU, 1 core, 4 GB RAM), followed by 16 medium VMs (1 CPU, 2 cores, 8 GB RAM),
     * followed by 10 large VMs (1 CPU, 4 cores, 16 GB RAM).
     * @return the VMs requested
     */
    public static VirtualMachine[] getDemoHeterogeneousVirtualInfrastructure() {
        final int nrCPUs        = 1;        // CPUs per VM - always 1 for the demo experiments
        final int nrCoresPerCPUS = 1;       // one core for the "small" VMs
        final int nrCoresPerCPUM = 2;       // two cores for the "medium" VMs
        final int nrCoresPerCPUL = 4;       // four cores for the "large" VMs

        final int ramS = 4;                 // GB of RAM for a small VM
        // Each size doubles the RAM of the one below: 4, 8 and 16 GB.
        final int ramM = ramS * 2;          // GB of RAM for a medium VM
        final int ramL = ramM * 2;          // GB of RAM for a large VM

        final int nrSmallVMs    = 32;
        final int nrMediumVMs   = 16;
        final int nrLargeVMs    = 10;

        // 32 + 16 + 10 = 58 slots, which the three loops fill exactly; changing a count here also
        // changes every later id.
        VirtualMachine[] vms = new VirtualMachine[nrSmallVMs + nrMediumVMs + nrLargeVMs];

        int offset = 0;

        // small VMs
        for (int i = 0; i < nrSmallVMs; i++) {
            // offset serves as both the createVM index and the array slot and is never reset, so
            // ids run on across the groups: small VMs are VM1 to VM32, medium VM33 to VM48, and
            // large VM49 to VM58.
            final VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUS, ramS);
            vms[offset++] = vm;
        }

        // medium VMs
        for (int i = 0; i < nrMediumVMs; i++) {
            final VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUM, ramM);
            vms[offset++] = vm;
        }

        // large VMs
        for (int i = 0; i < nrLargeVMs; i++) {
            final VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUL, ramL);
            vms[offset++] = vm;
        }

        // ids are expected to be "VM1", "VM2", ... in array order
        for (int i = 0; i < vms.length; i++) {
            if (vms[i] == null) {
                throw new IllegalStateException();
            }
            if (!vms[i].getIdAsString().equals("VM" + (i + 1))) {
                throw new IllegalStateException("bad VM id: '" + vms[i].getIdAsString() + "' (should be 'VM"
                        + (i + 1) + "')");
            }
        }

        return vms;
    }

    /**
     * Return an array of the constraints that we use in our simulations.
     * @return the constraints needed
     */
    public static Constraint[] getConstraints() {
        // A new array is built on each call, so a caller that changes it does not affect other
        // experiments; the constraint inside it is the same shared SINGLETON each time.
        return new Constraint[]{
                    NoRAMOverCommitGlobalConstraint.SINGLETON
                };
    }

    /**
     * DemoExperiment 1: 2 homogeneous PMs, 32 heterogeneous VMs per PM.
     */
    public static Experiment getDemoExperiment1() {
        final PhysicalMachine[] pms = getHomogeneousDemoPhysicalInfrastructure(2);
        // The VM count scales with the PMs, 32 per PM, so 2 PMs give 64 VMs. These come from the
        // simulator's heterogeneous generator, not from the 58-VM demo set.
        final VirtualMachine[] vms = getHeterogeneousVirtualInfrastructure(pms.length * 32);
        final Constraint[] constraints = getConstraints();

        // Each experiment builds its own PMs, VMs and data center, so running one experiment
        // leaves the others unchanged.
        final DataCenter datacenter = new DataCenter(pms, vms, constraints);
        final DataCenter.Configuration configuration = new DataCenter.Configuration();
        return new Experiment(datacenter, configuration);
    }

    /**
     * DemoExperiment 2: 4 homogeneous PMs, 32 heterogeneous VMs per PM.
     */
    public static Experiment getDemoExperiment2() {
        final PhysicalMachine[] pms = getHomogeneousDemoPhysicalInfrastructure(4);
        final VirtualMachine[] vms = getHeterogeneousVirtualInfrastructure(pms.length * 32);
        final Constraint[] constraints = getConstraints();

        final DataCenter datacenter = new DataCenter(pms, vms, constraints);
        final DataCenter.Configuration configuration = new DataCenter.Configuration();
        return new Experiment(datacenter, configuration);
    }

    /**
     * DemoExperiment 3: 4 heterogeneous PMs, 32 heterogeneous VMs per PM.
     */
    public static Experiment getDemoExperiment3() {
        final PhysicalMachine[] pms = getHeterogeneousDemoPhysicalInfrastructure(4);
        final VirtualMachine[] vms = getHeterogeneousVirtualInfrastructure(pms.length * 32);
        final Constraint[] constraints = getConstraints();

        final DataCenter datacenter = new DataCenter(pms, vms, constraints);
        final DataCenter.Configuration configuration = new DataCenter.Configuration();
        return new Experiment(datacenter, configuration);
    }

    /**
     * DemoExperiment 4: 8 heterogeneous PMs, 32 heterogeneous VMs per PM.
     */
    public static Experiment getDemoExperiment4() {
        final PhysicalMachine[] pms = getHeterogeneousDemoPhysicalInfrastructure(8);
        final VirtualMachine[] vms = getHeterogeneousVirtualInfrastructure(pms.length * 32);
        final Constraint[] constraints = getConstraints();

        final DataCenter datacenter = new DataCenter(pms, vms, constraints);
        final DataCenter.Configuration configuration = new DataCenter.Configuration();
        return new Experiment(datacenter, configuration);
    }

    /**
     * DemoExperiment 5: Ulm infrastructure, 32 heterogeneous VMs per PM.
     */
    public static Experiment getDemoExperiment5() {
        final PhysicalMachine[] pms = se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getUlmPhysicalInfrastructure();
        // The VM count follows however many PMs the Ulm infrastructure returns, at 32 per PM.
        final VirtualMachine[] vms = getHeterogeneousVirtualInfrastructure(pms.length * 32);
        final Constraint[] constraints = getConstraints();

        final DataCenter datacenter = new DataCenter(pms, vms, constraints);
        final DataCenter.Configuration configuration = new DataCenter.Configuration();
        return new Experiment(datacenter, configuration);
    }

    /**
     * This is the main demo experiment. It uses a miniature Ulm PM set and a VM set comprised
     * of small, medium, and large VMs, as described in the method-comment of
     * {@link ExperimentSetup#getDemoHeterogeneousVirtualInfrastructure()}.
     */
    public static Experiment getDemoExperiment6() {
        final PhysicalMachine[] pms = se.melsanor.cs.ds.causa.simulator.ExperimentSetup.getMiniatureUlmPhysicalInfrastructure();
        // The 58 VMs here are fixed and do not depend on how many PMs the miniature Ulm set
        // contains.
        final VirtualMachine[] vms = getDemoHeterogeneousVirtualInfrastructure();
        final Constraint[] constraints = getConstraints();

        final DataCenter datacenter = new DataCenter(pms, vms, constraints);
        final DataCenter.Configuration configuration = new DataCenter.Configuration();
        return new Experiment(datacenter, configuration);
    }

}
