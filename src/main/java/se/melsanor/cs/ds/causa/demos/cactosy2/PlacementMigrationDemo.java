/*
 * Runs a scripted placement and migration experiment against a machine pool reached through a
 * sensor and an actuator, then writes every recorded state to CSV files. After every actuator
 * call, update() rebuilds the DataCenter model and its configuration from the sensor, and Log
 * records the new pair together with a step description and phase. run() goes through bootstrap,
 * placement up to two RAM load thresholds, load balancing by killing VMs and migrating, and
 * consolidation. After each enacted step, AutoScaler may power one machine up or down. Log then
 * becomes a Trace, which dumpCSV turns into one file per recorded step.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;

import se.melsanor.cs.ds.causa.algorithms.BestFitPlacement;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.SingleMigrationLinKernighanMigration;
import se.melsanor.cs.ds.causa.analysis.Analysis;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.Actuator;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.PM;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.Sensor;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.SensorActuator;
import se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.VM;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.ServerConsolidationGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.ServerConsolidationRAMLocalCostFunction;
import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Simulator;

public class PlacementMigrationDemo
{
    /**
     * This system property defines, which {@link SensorActuator.Factory} class should be used
     * for the demo. It has to implement the {@link SensorActuator.Factory} interface and be
     * part of the demo classpath. The demo sensors and actuators are then instantiated via
     * this factory.
     *
     * It is expected to be of the following form: <tt>java -DDemoSensorActuatorFactory="MySensorActuatorFactory" ...</tt>
     *
     */
    public static final String PROPERTY_DEMOSENSORACTUATORFACTORY = "DemoSensorActuatorFactory";

    /**
     * Phase labels are printed as section headers by run() and are also attached in parentheses to
     * every log entry made during that phase.
     */
    private static final String PHASE0 = "PHASE 0 - BOOTSTRAP";
    private static final String  PHASE1 = "PHASE 1 - POWER UP";
    private static final String PHASE2 = "PHASE 2 - LOAD";
    private static final String PHASE3 = "PHASE 3 - LOAD BALANCING";
    private static final String PHASE4 = "PHASE 4 - CONSOLIDATION";

    /**
     * Simple data holder class.
     */
    private static class Trace
    {
        /**
         * Orders ids by the integer after a two-character prefix, so PM9 sorts before PM10, where
         * plain string order would put PM10 first; an id without digits after its first two
         * characters makes parseInt throw NumberFormatException.
         */
        private static class IdComparator implements Comparator<PhysicalMachine.Id> {
            public static final IdComparator SINGLETON = new IdComparator();

            // PM ids are expected to be like PM0, PM1, PM2, ...
            @Override
            public int compare(PhysicalMachine.Id lhs, PhysicalMachine.Id rhs) {
                final int offset = "PM".length();
                final int l = Integer.parseInt(lhs.toString().substring(offset));
                final int r = Integer.parseInt(rhs.toString().substring(offset));
                // Comparing with < instead of returning l - r cannot overflow for ids with large
                // numbers.
                if (l != r) {
                    return l < r ? -1 : 1;
                }

                return 0;
            }
        }

        /**
         * The three arrays are parallel: index i holds the description, model and VM-to-PM mapping
         * of the same logged step.
         */
        private final String[] descriptions;
        private final DataCenter[] datacenters;
        private final DataCenter.Configuration[] configurations;

        public Trace(String[] descriptions, DataCenter[] datacenters, DataCenter.Configuration[] configurations)
        {
            // Both checks together guarantee all three arrays have equal length, which dumpCSV
            // relies on when it indexes them with one counter.
            if (descriptions.length != datacenters.length) throw new IllegalArgumentException(descriptions.length + " != " + datacenters.length);
            if (datacenters.length != configurations.length) throw new IllegalArgumentException(datacenters.length + " != " + configurations.length);

            // Array clone is a shallow copy, so later changes to the caller's arrays do not affect
            // the trace, but the elements themselves are shared.
            this.descriptions = descriptions.clone();
            this.datacenters = datacenters.clone();
            this.configurations = configurations.clone();
        }

        /**
         * Collects the union of PM ids over all snapshots, with the HashSet dropping duplicates,
         * so machines powered up or down during the run still get a column in every file. It
         * returns them in numeric order.
         */
        private static PhysicalMachine.Id[] getAllPMIds(DataCenter[] datacenters)
        {
            final HashSet<PhysicalMachine.Id> set = new HashSet<>();

            for (DataCenter datacenter : datacenters) {
                for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
                    set.add(pm.getId());
                }
            }

            final PhysicalMachine.Id[] ids = set.toArray(new PhysicalMachine.Id[set.size()]);
            Arrays.sort(ids, IdComparator.SINGLETON);

            return ids;
        }

        /**
         * Builds six lines: the description, the PM id header, VMs per PM, RAM utilization ratio,
         * RAM used by the hosted VMs, and PM RAM capacity. Every row after the description has one
         * column per entry in pmIds, in the same order.
         */
        public static String getConfigurationVisualizationCSV(PhysicalMachine.Id[] pmIds, String description, DataCenter datacenter, DataCenter.Configuration configuration)
        {
            final StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            pw.println(description);

            for (int i = 0; i < pmIds.length; ++i) {
                // The delimiter goes only before the second and later values, so no row starts or
                // ends with a comma; for ids PM0 and PM1 the header is "PM0,PM1".
                final String delimiter = (i > 0) ? "," : "";
                pw.print(String.format("%s%s", delimiter, pmIds[i]));
            }
            pw.println();

            for (int i = 0; i < pmIds.length; ++i) {
                final PhysicalMachine.Id pmId = pmIds[i];
                final int nrVMs;
                // A PM missing from this snapshot was not powered up when it was taken; it gets -1
                // here so it can be told apart from a running PM with zero VMs.
                if (datacenter.hasPhysicalMachine(pmId)) {
                    PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
                    VirtualMachine[] vms = datacenter.getVirtualMachines(pm.getId(), configuration);
                    nrVMs = vms.length;
                }
                else {
                    nrVMs = -1;
                }

                final String delimiter = (i > 0) ? "," : "";
                pw.print(String.format("%s%d", delimiter, nrVMs));
            }
            pw.println();

            for (int i = 0; i < pmIds.length; ++i) {
                final PhysicalMachine.Id pmId = pmIds[i];
                final double ramUtil;
                if (datacenter.hasPhysicalMachine(pmId)) {
                    PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
                    VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
                    // The ratio is printed with two decimals, so 0.5 appears as 0.50; missing PMs
                    // print 0.00.
                    ramUtil = pm.getRAMUtilizationRatio(vms);
                }
                else {
                    ramUtil = 0;
                }

                final String delimiter = (i > 0) ? "," : "";
                pw.print(String.format("%s%.2f", delimiter, ramUtil));
            }
            pw.println();

            for (int i = 0; i < pmIds.length; ++i) {
                final PhysicalMachine.Id pmId = pmIds[i];
                final int ramUtil;
                if (datacenter.hasPhysicalMachine(pmId)) {
                    PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
                    VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
                    // An integer total taken from the VMs alone, unlike the ratio row, which also
                    // depends on the PM; missing PMs print 0.
                    ramUtil = PhysicalMachine.getRAMUtilization(vms);
                }
                else {
                    ramUtil = 0;
                }

                final String delimiter = (i > 0) ? "," : "";
                pw.print(String.format("%s%d", delimiter, ramUtil));
            }
            pw.println();

            for (int i = 0; i < pmIds.length; ++i) {
                final PhysicalMachine.Id pmId = pmIds[i];
                final int ram;
                if (datacenter.hasPhysicalMachine(pmId)) {
                    PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
                    // Capacity comes from the PM's own RAM value, which update() copies from the
                    // sensor.
                    ram = pm.getRAM();
                }
                else {
                    ram = 0;
                }

                final String delimiter = (i > 0) ? "," : "";
                pw.print(String.format("%s%d", delimiter, ram));
            }
            pw.println();

            pw.flush();
            return sw.toString();
        }

        /**
         * Writes one file per logged step, named from demoId and the step index padded to four
         * digits; for demoId "demo1" and step 7 the name is data/demo1_0007.
         */
        public void dumpCSV(String demoId) throws IOException
        {
            // Computed once over all snapshots so that every file has the same columns in the same
            // order.
            final PhysicalMachine.Id[] pmIds = getAllPMIds(this.datacenters);

            for (int i = 0; i < this.configurations.length; ++i) {
                final String description = this.descriptions[i];
                final DataCenter datacenter = this.datacenters[i];
                final DataCenter.Configuration configuration = this.configurations[i];

                // process the state
                final String csv = getConfigurationVisualizationCSV(pmIds, description, datacenter, configuration);

                // dump
                Analysis.writeCSV(csv, String.format("data/%s_%04d", demoId, i));
            }
        }
    }

    /**
     * Unseeded, so which VM gets killed, and therefore the whole trace, can differ from one run to
     * the next.
     */
    private static final Random random = new Random();

    /**
     * main passes the same SensorActuator object as actuator and sensor, so actions taken through
     * one are read back through the other.
     */
    private final Actuator actuator;
    private final Sensor sensor;
    private final AutoScaler autoscaler;
    /**
     * datacenter and configuration are only ever replaced by update(), never changed in place, so
     * objects already handed to the log keep describing their own step.
     */
    private DataCenter datacenter;
    private DataCenter.Configuration configuration;
    private Log log;

    /**
     * The AutoScaler is given the ids of every PM the sensor reports at construction, powered down
     * ones included. The closing update() makes sure datacenter and configuration are not null
     * before run() reads them.
     */
    public PlacementMigrationDemo(Actuator actuator, Sensor sensor)
    {
        this.actuator = actuator;
        this.sensor = sensor;
        this.autoscaler = new AutoScaler(getIds(this.sensor.getPhysicalMachines()));
        this.datacenter = null;
        this.configuration = null;
        this.log = new Log();

        // make initial value consistent
        update();
    }

    /**
     * Rebuilds the model from the sensor. It keeps only powered-up PMs but every VM, placed or
     * not. Every machine shares one single-core CPU of 1000 and zeros for its other four numeric
     * values, so RAM is the only resource that differs between machines.
     */
    private void update()
    {
        // TODO this could go into ManagedDataCenter/ManagedPhysicalMachine/ManagedVirtualMachine :)

        final Constraint[] constraints = ExperimentSetup.getConstraints();

        final AbstractMachine.CPU[] cpus = new AbstractMachine.CPU[] {
                new AbstractMachine.CPU(
                        new AbstractMachine.CPU.Core[] { new AbstractMachine.CPU.Core(1000) }
                )
        };

        final ArrayList<PhysicalMachine> pmList = new ArrayList<>();
        for (PM pm : this.sensor.getPhysicalMachines()) {
            // Powered-down PMs are left out, so datacenter.getPhysicalMachines().length counts
            // only running machines; run() relies on that count in phase 4.
            if (pm.getPoweredUp()) {
                final PhysicalMachine.Id id = new PhysicalMachine.Id(pm.getId());
                pmList.add(new PhysicalMachine(id, cpus, pm.getRAM(), 0, 0, 0, 0));
            }
        }
        final PhysicalMachine[] pms = pmList.toArray(new PhysicalMachine[pmList.size()]);

        // Unplaced VMs are added too, so placement algorithms and getUnplacedVirtualMachines can
        // see them.
        final ArrayList<VirtualMachine> vmList = new ArrayList<>();
        for (VM vm : this.sensor.getVirtualMachines()) {
            final VirtualMachine.Id id = new VirtualMachine.Id(vm.getId());
            vmList.add(new VirtualMachine(id, cpus, vm.getRAM(), 0, 0, 0, 0));
        }
        final VirtualMachine[] vms = vmList.toArray(new VirtualMachine[vmList.size()]);

        this.datacenter = new DataCenter(pms, vms, constraints);

        final ArrayList<DataCenter.Configuration.Mapping> mappingList = new ArrayList<>();
        for (VM vm : this.sensor.getVirtualMachines()) {
            final String pm = vm.getPM();
            // An empty PM string marks an unplaced VM, so no mapping is created for it.
            if (pm.isEmpty()) {
                continue;
            }

            final VirtualMachine.Id vmId = new VirtualMachine.Id(vm.getId());
            final PhysicalMachine.Id pmId = new PhysicalMachine.Id(pm);
            mappingList.add(new DataCenter.Configuration.Mapping(vmId, pmId));
        }
        final DataCenter.Configuration.Mapping[] mappings = mappingList.toArray(new DataCenter.Configuration.Mapping[mappingList.size()]);

        this.configuration = new DataCenter.Configuration(mappings);
    }

    /**
     * Draws a random PM and returns its first VM. A PM without VMs is dropped from the candidates,
     * so each PM is tried at most once. With A empty and B hosting two VMs, drawing A removes it,
     * and drawing B next returns B's first VM.
     */
    private static VirtualMachine selectVMToKill(DataCenter datacenter, DataCenter.Configuration configuration)
    {
        final ArrayList<PhysicalMachine> pmList = new ArrayList<>();
        pmList.addAll(Arrays.asList(datacenter.getPhysicalMachines()));

        while (pmList.size() > 0) {
            final int index = random.nextInt(pmList.size());
            final PhysicalMachine pm = pmList.get(index);
            final VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            if (vms.length > 0) {
                return vms[0];
            }

            pmList.remove(index);
        }

        // Reached only when no running PM hosts a VM; a killing loop in run() that empties the
        // data center before its threshold is met ends here.
        throw new IllegalStateException("unable to find a VM to kill");
    }

    /**
     * Execute/enact an optimization plan.
     *
     * @param plan optimization plan
     * @param phase phase the actions are logged under
     */
    private void enact(OptimizationPlan plan, String phase)
    {
        // Phases 2 to 4 check isEmpty before calling, but phase 1 does not, so a placement
        // algorithm that returns nothing there ends the run with this exception.
        if (plan.isEmpty()) {
            throw new IllegalArgumentException("optimization plan empty");
        }

        // Only Placement and Migration actions are carried out; actions of any other type pass
        // through silently and are not logged.
        for (OptimizationPlan.Action action : plan.getActions()) {
            if (action instanceof OptimizationPlan.Placement) {
                final OptimizationPlan.Placement placement = (OptimizationPlan.Placement) action;

                final VirtualMachine.Id vmId = placement.getVirtualMachine();
                final PhysicalMachine.Id pmId = placement.getPhysicalMachine();

                // The actuator reports failure by returning false, which turns into an exception
                // and stops the experiment.
                if (!this.actuator.placeVirtualMachine(vmId.toString(), pmId.toString())) {
                    throw new IllegalArgumentException("unable to place VM " + vmId + " @ " + pmId);
                }

                // make sure everything is consistent
                update();
                // Each action gets its own log entry, so a plan with three migrations adds three
                // steps.
                this.log.add(action.toString(), phase, this.datacenter, this.configuration);
            }

            if (action instanceof OptimizationPlan.Migration) {
                final OptimizationPlan.Migration migration = (OptimizationPlan.Migration) action;

                final VirtualMachine.Id vmId = migration.getVirtualMachine();
                final PhysicalMachine.Id srcPMId = migration.getSourcePhysicalMachine();
                final PhysicalMachine.Id dstPMId = migration.getDestinationPhysicalMachine();

                if (!this.actuator.migrateVirtualMachine(vmId.toString(), srcPMId.toString(), dstPMId.toString())) {
                    throw new IllegalArgumentException("unable to migate VM " + vmId + " @ " + srcPMId + " -> " + dstPMId);
                }

                // make sure everything is consistent
                update();
                this.log.add(action.toString(), phase, this.datacenter, this.configuration);
            }
        }
    }

    /**
     * Lowers load by terminating one random placed VM; the host PM is looked up from the
     * configuration so the actuator gets both ids.
     */
    private void killVM(String phase)
    {
        final VirtualMachine vm = selectVMToKill(this.datacenter, this.configuration);
        final PhysicalMachine pm = this.datacenter.getPhysicalMachines(vm, this.configuration)[0];

        if (!this.actuator.terminateVirtualMachine(vm.getIdAsString(), pm.getIdAsString())) {
            throw new IllegalStateException("unable to terminate VM " + vm.getId() + " @ " + pm.getId());
        }

        // make sure everything is consistent
        update();
        this.log.add("TERMINATE " + vm.getId() + " @ " + pm.getId(), phase, this.datacenter, this.configuration);
    }

    /**
     * Asks the AutoScaler for a plan against the current snapshot. Because only the first action
     * is carried out, at most one PM is powered up or down per call, and an empty plan changes
     * nothing and logs nothing.
     */
    private void autoscale(String phase)
    {
        // only the first action of the autoscaler plan is enacted
        final OptimizationPlan plan = this.autoscaler.scale(this.datacenter, this.configuration);
        if (plan.isEmpty()) {
            return;
        }

        final OptimizationPlan.Action action = plan.getActions()[0];
        if (action instanceof OptimizationPlan.PowerUp) {
            final PhysicalMachine.Id pmId = ((OptimizationPlan.PowerUp) action).getPhysicalMachine();
            if (!this.actuator.powerUpPhysicalMachine(pmId.toString())) {
                throw new IllegalStateException("unable to power up PM");
            }

            // make sure everything is consistent
            update();
            this.log.add(action.toString(), phase, this.datacenter, this.configuration);
        }
        else if (action instanceof OptimizationPlan.PowerDown) {
            final PhysicalMachine.Id pmId = ((OptimizationPlan.PowerDown) action).getPhysicalMachine();
            if (!this.actuator.powerDownPhysicalMachine(pmId.toString())) {
                throw new IllegalStateException("unable to power down PM");
            }

            // make sure everything is consistent
            update();
            this.log.add(action.toString(), phase, this.datacenter, this.configuration);
        }
        else {
            // Any first action other than PowerUp or PowerDown stops the experiment.
            throw new IllegalStateException("unknown autoscaler action " + action);
        }
    }

    /**
     * Runs the four phases in order on the shared model and returns everything logged. Each
     * placement, migration or kill is followed by one autoscale() call, so the power state can
     * react after every step.
     */
    public Trace run()
    {
        // setup cost functions, constraints, algorithms, etc.
        final Machine.Selector selector = new AbstractMachine.SizeSelector(AbstractMachine.RAMSizeMetric.SINGLETON);
        final LocalCostFunction lbRAMLocalCostFunction = LoadBalancingRAMLocalCostFunction.SINGLETON;
        final LocalCostFunction scRAMLocalCostFunction = ServerConsolidationRAMLocalCostFunction.SINGLETON;
        final OptimizationAlgorithm lbRAMPlacement = new BestFitPlacement(selector, lbRAMLocalCostFunction);
        // Both migration algorithms are the same single-migration search; the load-balancing and
        // consolidation ones differ only in the global cost function built from the matching RAM
        // local cost function.
        final OptimizationAlgorithm lbRAMMigration = new SingleMigrationLinKernighanMigration(LoadBalancingGlobalCostFunction.getInstance(lbRAMLocalCostFunction));
        final OptimizationAlgorithm scRAMMigration = new SingleMigrationLinKernighanMigration(ServerConsolidationGlobalCostFunction.getInstance(scRAMLocalCostFunction));

        // near load stressing thresholds
        final double ramLowerThreshold = 0.40;
        final double ramUpperThreshold = 0.80;
        final double ramBalancedThreshold = 0.60;

        // Taken after the constructor's update(), so it is the number of PMs powered up at the
        // start; phase 4 runs until the count is back to this value.
        final int initialNrPMs = this.datacenter.getPhysicalMachines().length;
        final int nrKillsPerIteration = 1;
        final int maxNrOptimizationsPerIteration = 10;

        // bootstrap
        System.out.println();
        System.out.println(PHASE0);
        System.out.println("--------------------------------------");
        System.out.println();
        // The Log counter starts at zero, so this initial state becomes step 0.
        this.log.add("simulation initialization", PHASE0, this.datacenter, this.configuration);

        System.out.println();
        System.out.println(PHASE1);
        System.out.println("--------------------------------------");
        System.out.println();

        // place VMs, power up/power down PMs as needed
        while (AutoScaler.getLoadOfLeastLoadedPM(this.datacenter, this.configuration) < ramLowerThreshold) {
            // TODO wait/check for real system snapshot ...
            final OptimizationPlan plan = lbRAMPlacement.getOptimizationPlan(this.datacenter, this.configuration);
            enact(plan, PHASE1);
            autoscale(PHASE1);
        }

        System.out.println();
        System.out.println(PHASE2);
        System.out.println("--------------------------------------");
        System.out.println();

        // Phase 2 keeps placing until the least-loaded PM reaches 0.80 or no VM is left to place.
        while (AutoScaler.getLoadOfLeastLoadedPM(this.datacenter, this.configuration) < ramUpperThreshold) {
            // TODO wait/check for real system snapshot ...
            final OptimizationPlan plan = lbRAMPlacement.getOptimizationPlan(this.datacenter, this.configuration);
            if (!plan.isEmpty()) {
                enact(plan, PHASE2);
                autoscale(PHASE2);
            }
            else {
                // An empty plan while VMs are still unplaced means none of them fits anywhere,
                // which ends the run; with none left, the loop simply stops.
                if (this.datacenter.getUnplacedVirtualMachines(this.configuration).length >= 1) {
                    throw new IllegalStateException("unable to place VM");
                }

                // no more VMs left
                break;
            }
        }

        System.out.println();
        System.out.println(PHASE3);
        System.out.println("--------------------------------------");
        System.out.println();

        // Phase 3 repeatedly kills one VM and rebalances, until the most-loaded PM is at 0.60 or
        // below. With a reading of 0.75, at least one more round of killing and migrating happens.
        while (AutoScaler.getLoadOfMostLoadedPM(this.datacenter, this.configuration) > ramBalancedThreshold) {
            for (int i = 0; i < nrKillsPerIteration; ++i) {
                killVM(PHASE3);
                autoscale(PHASE3);
            }
            // At most 10 migration plans run per round, and the inner loop stops early once the
            // algorithm returns an empty plan.
            for (int i = 0; i < maxNrOptimizationsPerIteration; ++i) {
                final OptimizationPlan plan = lbRAMMigration.getOptimizationPlan(this.datacenter, this.configuration);
                if (!plan.isEmpty()) {
                    enact(plan, PHASE3);
                    autoscale(PHASE3);
                }
                else {
                    break;
                }
            }
        }

        System.out.println();
        System.out.println(PHASE4);
        System.out.println("--------------------------------------");
        System.out.println();

        // core consolidation
        while (this.datacenter.getPhysicalMachines().length > initialNrPMs) {
            for (int i = 0; i < nrKillsPerIteration; ++i) {
                killVM(PHASE4);
                autoscale(PHASE4);
            }
            for (int i = 0; i < maxNrOptimizationsPerIteration; ++i) {
                final OptimizationPlan plan = scRAMMigration.getOptimizationPlan(this.datacenter, this.configuration);
                if (!plan.isEmpty()) {
                    enact(plan, PHASE4);
                    autoscale(PHASE4);
                }
                else {
                    break;
                }
            }
        }

        // wrap exhaustive log of the experiment
        return this.log.getTrace();
    }

    /**
     * Simple helper class that extracts snapshots during runtime.
     */
    public static class Log
    {
        private final ArrayList<String> descriptionList;
        private final ArrayList<DataCenter> datacenterList;
        private final ArrayList<DataCenter.Configuration> configurationList;
        /**
         * Numbers the entries from 0 up; it is not reset, so step numbers keep rising across
         * phases.
         */
        private int counter;

        public Log()
        {
            this.descriptionList = new ArrayList<>();
            this.datacenterList = new ArrayList<>();
            this.configurationList = new ArrayList<>();
            this.counter = 0;
        }

        /**
         * Add datacenter configuration. This should be the only method used by the tracees.
         */
        public void add(String description, String phase, DataCenter datacenter, DataCenter.Configuration configuration)
        {
            // The post-increment uses the current value before raising it; the first call gives
            // "step 0: simulation initialization (PHASE 0 - BOOTSTRAP)".
            final String step = "step " + (this.counter++);
            final String annotation = String.format("%s: %s (%s)", step, description, phase);
            this.descriptionList.add(annotation);
            this.datacenterList.add(datacenter);
            this.configurationList.add(configuration);

            // update stdout
            Simulator.print(datacenter, configuration, step);
        }

        /**
         * Each getter returns a new array, so later add() calls do not change arrays already
         * returned.
         */
        public String[] getDescriptions()
        {
            return this.descriptionList.toArray(new String[this.descriptionList.size()]);
        }

        public DataCenter[] getDataCenters()
        {
            return this.datacenterList.toArray(new DataCenter[this.datacenterList.size()]);
        }

        public DataCenter.Configuration[] getConfigurations()
        {
            return this.configurationList.toArray(new DataCenter.Configuration[this.configurationList.size()]);
        }

        public Trace getTrace()
        {
            return new Trace(this.getDescriptions(), this.getDataCenters(), this.getConfigurations());
        }
    }

    /**
     * Turns the sensor's PM list into model ids one by one, keeping the sensor's order.
     */
    private static PhysicalMachine.Id[] getIds(PM[] pms)
    {
        final PhysicalMachine.Id[] ids = new PhysicalMachine.Id[pms.length];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = new PhysicalMachine.Id(pms[i].getId());
        }
        return ids;
    }

    /**
     * This method instantiates a {@link se.melsanor.cs.ds.causa.demos.cactosy2.interfaces.SensorActuator.Factory} class
     * used for demo abstractions. The type of said factory has to be defined by the system property set with
     * {@link #PROPERTY_DEMOSENSORACTUATORFACTORY}.
     *
     * @return factory instance
     */
    private static SensorActuator.Factory getSensorActuatorFactory()
    {
        final String value = System.getProperty(PROPERTY_DEMOSENSORACTUATORFACTORY);
        if (value == null) {
            System.err.println("ERROR: property '" + PROPERTY_DEMOSENSORACTUATORFACTORY + "' not set");
            System.exit(-1);
        }

        try {
            // Any exception from loading, instantiating or casting lands in the catch below.
            return (SensorActuator.Factory) Class.forName(value).newInstance();
        }
        catch (Exception e) {
            System.err.println("ERROR: unable to instantiate factory '" + value +  "'");
            e.printStackTrace();
            System.exit(-1);
        }

        // Java requires a return or throw on this path because System.exit is an ordinary method
        // call; after exit it is never reached.
        throw new IllegalStateException();
    }

    /**
     * The optional first argument only chooses the demo number used in file names, with 1 as the
     * default. The whole argument array, including that first value, goes to the factory. Any
     * exception, such as a non-numeric first argument, is printed and main returns normally.
     */
    public static void main(String[] args)
    {
        try {
            final int demoIndex;
            if (args.length > 0) {
                demoIndex = Integer.parseInt(args[0]);
            }
            else {
                demoIndex = 1;
            }

            final SensorActuator.Factory factory = getSensorActuatorFactory();
            final SensorActuator dsa = factory.getInstance(args);

            // One SensorActuator plays both roles, so every action taken through it shows up in
            // the next sensor read inside update().
            PlacementMigrationDemo demo = new PlacementMigrationDemo(dsa, dsa);
            Trace trace = demo.run();
            // Writing happens only after run() finishes; an exception in any phase means no CSV
            // files are written.
            trace.dumpCSV("demo" + demoIndex);
            System.out.println("done, configuration files stored in data/demo" + demoIndex + "_XX.csv");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
