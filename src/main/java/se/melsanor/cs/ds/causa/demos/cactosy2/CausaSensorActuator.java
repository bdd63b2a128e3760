/*
 * Simulates a data center behind the SensorActuator interface by holding three pieces of state: a
 * full model of every PM and VM, an active model with only the powered-up PMs, and the current
 * VM-to-PM configuration. Each action method builds a candidate model or configuration, checks it
 * with membership tests or validate, and replaces the stored state only on success, so a false
 * return leaves everything unchanged. The getters list every PM and VM of the full model, taking
 * power state from the active model and the host from the configuration. The nested Factory picks
 * one of six demo experiments and starts with only the first PM powered up.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.SensorActuator;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Experiment;

public class CausaSensorActuator implements SensorActuator {

    /**
     * Source for power-up and for both getters; it is only assigned in the constructor.
     */
    private DataCenter fullDataCenterModel;
    /**
     * Powered-up PMs plus the known VMs; replaced by a new instance on power up, power down and
     * terminate.
     */
    private DataCenter activeDataCenterModel;
    /**
     * Current placements; every action that changes it validates the new value against the active
     * model first.
     */
    private DataCenter.Configuration activeConfiguration;

    private CausaSensorActuator(DataCenter fullDataCenterModel, DataCenter activeDataCenterModel,
            DataCenter.Configuration activeConfiguration) {
        this.fullDataCenterModel = fullDataCenterModel;
        this.activeDataCenterModel = activeDataCenterModel;
        this.activeConfiguration = activeConfiguration;
    }

    /**
     * Returns a new DataCenter with pm appended and the same VMs and constraints; it does not
     * check for duplicates, so powerUpPhysicalMachine tests hasPhysicalMachine before calling it.
     */
    private static DataCenter addPM(DataCenter datacenter, PhysicalMachine pm) {
        List<PhysicalMachine> list = new ArrayList<>();
        list.addAll(Arrays.asList(datacenter.getPhysicalMachines()));
        list.add(pm);
        PhysicalMachine[] pms = list.toArray(new PhysicalMachine[list.size()]);
        return new DataCenter(pms, datacenter.getVirtualMachines(), datacenter.getConstraints());
    }

    /**
     * List.remove matches by equals and removes only the first match; an absent PM gives
     * IllegalArgumentException instead of a silent copy.
     */
    private static DataCenter removePM(DataCenter datacenter, PhysicalMachine pm) {
        List<PhysicalMachine> list = new ArrayList<>();
        list.addAll(Arrays.asList(datacenter.getPhysicalMachines()));
        if (!list.remove(pm)) {
            throw new IllegalArgumentException();
        }
        PhysicalMachine[] pms = list.toArray(new PhysicalMachine[list.size()]);
        return new DataCenter(pms, datacenter.getVirtualMachines(), datacenter.getConstraints());
    }

    /**
     * Drops every VM whose id equals vmId; with no match the result has the same VMs as the input.
     */
    private static DataCenter removeVM(DataCenter datacenter, VirtualMachine.Id vmId) {
        List<VirtualMachine> list = new ArrayList<>();
        for (VirtualMachine vm : datacenter.getVirtualMachines()) {
            if (!vm.getId().equals(vmId)) {
                list.add(vm);
            }
        }
        VirtualMachine[] vms = list.toArray(new VirtualMachine[list.size()]);
        return new DataCenter(datacenter.getPhysicalMachines(), vms, datacenter.getConstraints());
    }

    /**
     * Configuration counterpart: drops every mapping for vmId, whatever PM it names.
     */
    private static DataCenter.Configuration removeVM(DataCenter.Configuration configuration, VirtualMachine.Id vmId) {
        List<DataCenter.Configuration.Mapping> list = new ArrayList<>();
        for (DataCenter.Configuration.Mapping mapping : configuration.getMappings()) {
            if (!mapping.getVirtualMachine().equals(vmId)) {
                list.add(mapping);
            }
        }
        DataCenter.Configuration.Mapping[] mappings = list.toArray(new DataCenter.Configuration.Mapping[list.size()]);
        return new DataCenter.Configuration(mappings);
    }

    @Override
    public boolean placeVirtualMachine(String _vmId, String _pmId) {
        System.out.println("ACTION: PLACE " + _vmId + " @ " + _pmId);
        VirtualMachine.Id vmId = new VirtualMachine.Id(_vmId);
        PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);
        OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vmId, pmId);
        OptimizationPlan plan = new OptimizationPlan(placement);
        // enact returns a new configuration, so activeConfiguration stays as it was if validation
        // rejects the candidate.
        DataCenter.Configuration c = DataCenter.Configuration.enact(activeConfiguration, plan);
        if (!activeDataCenterModel.validate(c)) {
            return false;
        }
        activeConfiguration = c;
        return true;
    }

    @Override
    public boolean migrateVirtualMachine(String _vmId, String _srcPMId, String _dstPMId) {
        System.out.println("ACTION: MIGRATE " + _vmId + " from " + _srcPMId + " -> " + _dstPMId);
        VirtualMachine.Id vmId = new VirtualMachine.Id(_vmId);
        PhysicalMachine.Id srcPMId = new PhysicalMachine.Id(_srcPMId);
        PhysicalMachine.Id dstPMId = new PhysicalMachine.Id(_dstPMId);
        OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vmId, srcPMId, dstPMId);
        OptimizationPlan plan = new OptimizationPlan(migration);
        // Same enact-then-validate pattern as placement, with a Migration naming both the source
        // and the destination PM.
        DataCenter.Configuration c = DataCenter.Configuration.enact(activeConfiguration, plan);
        if (!activeDataCenterModel.validate(c)) {
            return false;
        }
        activeConfiguration = c;
        return true;
    }

    @Override
    public boolean terminateVirtualMachine(String _vmId, String _pmId) {
        System.out.println("ACTION: TERMINATE "+ _vmId + " @ " + _pmId);
        VirtualMachine.Id vmId = new VirtualMachine.Id(_vmId);
        PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);
        // The PM and VM must both be known to the active model and the VM must currently sit on
        // that PM, else nothing is removed.
        if (!activeDataCenterModel.hasPhysicalMachine(pmId)) {
            return false;
        }
        if (!activeDataCenterModel.hasVirtualMachine(vmId)) {
            return false;
        }
        if (!activeConfiguration.isCurrentPlacement(vmId, pmId)) {
            return false;
        }
        // The VM goes from both the active model and the configuration; the full model keeps it,
        // so getVirtualMachines still lists it afterwards with an empty host.
        activeDataCenterModel = removeVM(activeDataCenterModel, vmId);
        activeConfiguration = removeVM(activeConfiguration, vmId);
        return true;
    }

    @Override
    public boolean powerUpPhysicalMachine(String _pmId) {
        System.out.println("ACTION: POWER UP " + _pmId);
        PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);
        // Rejects a PM that is already on, or one the full model does not know; the
        // PhysicalMachine object is taken from the full model because the active model does not
        // hold it.
        if (activeDataCenterModel.hasPhysicalMachine(pmId)) {
            return false;
        }
        if (!fullDataCenterModel.hasPhysicalMachine(pmId)) {
            return false;
        }
        PhysicalMachine pm = fullDataCenterModel.getPhysicalMachine(pmId);
        DataCenter dc = addPM(activeDataCenterModel, pm);
        // The enlarged model must still accept the current configuration before it replaces the
        // active one.
        if (!dc.validate(activeConfiguration)) {
            return false;
        }
        activeDataCenterModel = dc;
        return true;
    }

    @Override
    public boolean powerDownPhysicalMachine(String _pmId) {
        System.out.println("ACTION: POWER DOWN " + _pmId);
        PhysicalMachine.Id pmId = new PhysicalMachine.Id(_pmId);
        if (!activeDataCenterModel.hasPhysicalMachine(pmId)) {
            return false;
        }
        if (!fullDataCenterModel.hasPhysicalMachine(pmId)) {
            return false;
        }
        PhysicalMachine pm = activeDataCenterModel.getPhysicalMachine(pmId);
        // Only an empty PM may be powered down: any VM mapped to it in the current configuration
        // makes this return false.
        if (activeDataCenterModel.getVirtualMachines(pm, activeConfiguration).length > 0) {
            return false;
        }
        DataCenter dc = removePM(activeDataCenterModel, pm);
        if (!dc.validate(activeConfiguration)) {
            return false;
        }
        activeDataCenterModel = dc;
        return true;
    }

    /**
     * Lists every PM of the full model; power is true only for PMs present in the active model.
     */
    @Override
    public PM[] getPhysicalMachines() {
        List<PM> list = new ArrayList<>();
        for (PhysicalMachine pm : fullDataCenterModel.getPhysicalMachines()) {
            String id = pm.getIdAsString();
            int ram = pm.getRAM();
            boolean power = activeDataCenterModel.hasPhysicalMachine(pm.getId());
            list.add(new PM(id, ram, power));
        }
        return list.toArray(new PM[list.size()]);
    }

    @Override
    public VM[] getVirtualMachines() {
        List<VM> list = new ArrayList<>();
        for (VirtualMachine vm : fullDataCenterModel.getVirtualMachines()) {
            String id = vm.getIdAsString();
            int ram = vm.getRAM();
            PhysicalMachine.Id[] pmIds = activeConfiguration.getPhysicalMachines(vm.getId());
            // Reports the first mapped PM only; an unplaced VM gets an empty string, e.g. a VM
            // with no mapping yields VM(id, ram, "").
            String pm = (pmIds.length > 0) ? pmIds[0].toString() : "";
            list.add(new VM(id, ram, pm));
        }
        return list.toArray(new VM[list.size()]);
    }

    public static class Factory implements SensorActuator.Factory {

        /**
         * Index 1 to 6 selects the matching demo; any other value throws IllegalArgumentException
         * carrying the index.
         */
        private static Experiment getExperiment(int index) {
            switch (index) {
            case 1:
                return ExperimentSetup.getDemoExperiment1();
            case 2:
                return ExperimentSetup.getDemoExperiment2();
            case 3:
                return ExperimentSetup.getDemoExperiment3();
            case 4:
                return ExperimentSetup.getDemoExperiment4();
            case 5:
                return ExperimentSetup.getDemoExperiment5();
            case 6:
                return ExperimentSetup.getDemoExperiment6();
            default:
                throw new IllegalArgumentException(Integer.toString(index));
            }
        }

        /**
         * Keeps only pms[0] with all VMs and constraints, so a data center with no PMs makes this
         * throw ArrayIndexOutOfBoundsException.
         */
        private static DataCenter getMinimalStartDC(DataCenter datacenter) {
            PhysicalMachine[] pms = datacenter.getPhysicalMachines();
            VirtualMachine[] vms = datacenter.getVirtualMachines();
            Constraint[] constraints = datacenter.getConstraints();
            PhysicalMachine[] p = new PhysicalMachine[] {pms[0]};
            return new DataCenter(p, vms, constraints);
        }

        @Override
        public SensorActuator getInstance(String[] args) {
            // args[0] is the demo index, defaulting to 1; non-numeric text makes Integer.parseInt
            // throw NumberFormatException.
            int demoIndex = ((args.length > 0) ? Integer.parseInt(args[0]) : 1);
            Experiment experiment = getExperiment(demoIndex);
            System.out.println("CACTOS Y2 DEMO #" + demoIndex);
            System.out.println("  " + experiment.getDataCenter().getPhysicalMachines().length + " PMs");
            System.out.println("  " + experiment.getDataCenter().getVirtualMachines().length + " VMs");
            System.out.println();
            DataCenter fullDataCenterModel = experiment.getDataCenter();
            DataCenter activeDataCenterModel = getMinimalStartDC(fullDataCenterModel);
            // The experiment's configuration is used as is, although the active model starts with
            // a single PM.
            DataCenter.Configuration activeConfiguration = experiment.getConfiguration();
            return new CausaSensorActuator(fullDataCenterModel, activeDataCenterModel, activeConfiguration);
        }
    }

}
