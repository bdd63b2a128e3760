/*
 * Runs a scripted placement and migration experiment against an external sensor/actuator pair and
 * records a snapshot after every enacted step. After each actuator call, update rebuilds the
 * DataCenter model and Configuration from the sensor, so every algorithm sees the state the
 * actuator has just produced. run walks seven phases in order: bootstrap, best-fit placement until
 * the least loaded PM reaches 40% and then 80%, termination of every third placed VM,
 * consolidation migrations, a second termination round, and load-balancing migrations, with
 * autoscale after each change. Log gathers description/model/configuration triples, and Trace
 * writes them as one CSV per step.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import se.melsanor.cs.ds.causa.algorithms.BestFitPlacement;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.PowerControlAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.SingleMigrationLinKernighanMigration;
import se.melsanor.cs.ds.causa.algorithms.ThresholdPowerControl;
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
import se.melsanor.cs.ds.causa.models.AbstractMachine.CPU;
import se.melsanor.cs.ds.causa.models.AbstractMachine.RAMSizeMetric;
import se.melsanor.cs.ds.causa.models.AbstractMachine.SizeSelector;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration.Mapping;
import se.melsanor.cs.ds.causa.models.Machine.Selector;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.OptimizationPlan.Action;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Simulator;

public class PlacementMigrationDemo2 {

	/**
	 * Name of the system property that holds the fully qualified class name of a
	 * SensorActuator.Factory; main exits with status -1 if it is unset or cannot be instantiated.
	 */
	public static final String PROPERTY_DEMOSENSORACTUATORFACTORY = "DemoSensorActuatorFactory";

	private final Actuator actuator;
	private final Sensor sensor;
	/**
	 * Built over the ids of every PM the sensor reports, whether powered up or not; run casts it
	 * back to ThresholdPowerControl to change its threshold, so it must stay that concrete type.
	 */
	private final PowerControlAlgorithm powercontroller;

	/**
	 * Replaced by a new object on every update rather than mutated, so the references Log keeps
	 * stay distinct per step.
	 */
	private DataCenter datacenter;
	private Configuration configuration;

	private Log log;


	private static final String PHASE0      = "PHASE 0 - BOOTSTRAP";
	private static final String PHASE1      = "PHASE 1 - POWER UP and LOAD to 40%";
	private static final String PHASE2      = "PHASE 2 - LOAD to 80%";
	private static final String PHASE3      = "PHASE 3 - TERMINATE 33%";
	private static final String PHASE4      = "PHASE 4 - CONSOLIDATION";
	private static final String PHASE5      = "PHASE 5 - TERMINATE 33%";
	private static final String PHASE6      = "PHASE 6 - LOAD BALANCE";


	/**
	 * update is called last so that datacenter and configuration are non-null before run, enact or
	 * autoscale read them.
	 */
	public PlacementMigrationDemo2(Actuator actuator, Sensor sensor) {
		this.actuator = actuator;
		this.sensor = sensor;
		this.powercontroller = new ThresholdPowerControl(getIds(sensor.getPhysicalMachines()));
		this.datacenter = null;
		this.configuration = null;
		this.log = new Log();
		update();

	}


	/**
	 * Only powered-up PMs enter the model, so the algorithms never see powered-down machines.
	 * Every machine shares one single-core CPU of 1000 and zeros for the four remaining
	 * parameters, leaving RAM as the only size that differs. All reported VMs are included, but
	 * only those with a non-empty PM string get a mapping.
	 */
	private void update() {
		Constraint[] constraints = ExperimentSetup.getConstraints();
		CPU[] cpus = new CPU[] { new CPU(new CPU.Core[] { new CPU.Core(1000) }) };
		ArrayList<PhysicalMachine> pmList = new ArrayList<PhysicalMachine>();
		for (PM pm: sensor.getPhysicalMachines())
			if (pm.getPoweredUp()) {
				PhysicalMachine.Id id = new PhysicalMachine.Id(pm.getId());
				pmList.add(new PhysicalMachine(id, cpus, pm.getRAM(), 0,0,0,0));
			}
		PhysicalMachine[] pms = pmList.toArray(new PhysicalMachine[pmList.size()]);
		ArrayList<VirtualMachine> vmList = new ArrayList<VirtualMachine>();
		for (VM vm: sensor.getVirtualMachines()) {
			VirtualMachine.Id id = new VirtualMachine.Id(vm.getId());
			vmList.add(new VirtualMachine(id, cpus, vm.getRAM(), 0, 0, 0, 0));
		}
		VirtualMachine[] vms = vmList.toArray(new VirtualMachine[vmList.size()]);

		this.datacenter = new DataCenter(pms, vms, constraints);
		ArrayList<Configuration.Mapping> mappingList = new ArrayList<Configuration.Mapping>();
		for (VM vm: sensor.getVirtualMachines()) {
			String pm = vm.getPM();
			// An empty PM string marks an unplaced VM; it gets no mapping and so counts among the
			// unplaced VMs that phases 1 and 2 check for.
			if (!pm.isEmpty()) {
				VirtualMachine.Id vmId = new VirtualMachine.Id(vm.getId());
				PhysicalMachine.Id pmId = new PhysicalMachine.Id(pm);
				mappingList.add(new Configuration.Mapping(vmId, pmId));
			}
		}
		Mapping[] mappings = mappingList.toArray(new Mapping[mappingList.size()]);
		this.configuration = new Configuration(mappings);
	}


	/**
	 * Takes indices 0, 3, 6, … of the placed, non-migrating VMs, i.e. ceil(n/3) of them; for
	 * example, 7 VMs give indices 0, 3 and 6, so 3 victims, and 0 VMs give an empty array. Callers
	 * compute the list once before killing, so removals do not shift the selection.
	 */
	private static VirtualMachine[] selectVMsToKill(DataCenter datacenter, Configuration configuration) {
		VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);
		ArrayList<VirtualMachine> list = new ArrayList<VirtualMachine>();
		for (int i=0; i<vms.length; i+=3)
			list.add(vms[i]);
		return list.toArray(new VirtualMachine[list.size()]);
	}


	/**
	 * Callers must pass a non-empty plan. Each Placement or Migration is sent to the actuator,
	 * after which the model is rebuilt and one log entry is written per action; other action types
	 * are passed over. A refused action throws, leaving the plan's earlier actions already
	 * applied.
	 */
	private void enact(OptimizationPlan plan, String phase) {
		if (plan.isEmpty())
			throw new IllegalArgumentException("optimization plan empty");
		for (Action action: plan.getActions()) {
			if (action instanceof OptimizationPlan.Placement) {
				OptimizationPlan.Placement placement = (OptimizationPlan.Placement) action;
				VirtualMachine.Id vmId = placement.getVirtualMachine();
				PhysicalMachine.Id pmId = placement.getPhysicalMachine();
				if (!actuator.placeVirtualMachine(vmId.toString(), pmId.toString()))
					throw new IllegalArgumentException("unable to place VM "+vmId+" @ "+pmId);
				// Rebuilding before logging makes the snapshot show the state after the action,
				// not before.
				update();
				log.add(action.toString(), phase, datacenter, configuration);
			}
			if (action instanceof OptimizationPlan.Migration) {
				OptimizationPlan.Migration migration = (OptimizationPlan.Migration) action;
				VirtualMachine.Id vmId = migration.getVirtualMachine();
				PhysicalMachine.Id srcPMId = migration.getSourcePhysicalMachine();
				PhysicalMachine.Id dstPMId = migration.getDestinationPhysicalMachine();
				if (!actuator.migrateVirtualMachine(vmId.toString(), srcPMId.toString(), dstPMId.toString()))
					throw new IllegalArgumentException("unable to migate VM "+vmId+" @ "+srcPMId+" -> "+dstPMId);
				update();
				log.add(action.toString(), phase, datacenter, configuration);
			}
		}
	}


	/**
	 * Precondition: the VM is placed in the current configuration, as selectVMsToKill ensures; the
	 * first PM it maps to is taken as its host for the terminate call.
	 */
	private void killVM(VirtualMachine vm, String phase) {
		PhysicalMachine pm = datacenter.getPhysicalMachines(vm, configuration)[0];
		if (!actuator.terminateVirtualMachine(vm.getIdAsString(), pm.getIdAsString()))
			throw new IllegalStateException("unable to terminate VM "+vm.getId()+" @ "+pm.getId());
		update();
		log.add("TERMINATE "+vm.getId()+" @ "+pm.getId(), phase, datacenter, configuration);
	}


	/**
	 * Only the first action of the controller's plan is applied, so at most one PM changes power
	 * state per call; later actions are recomputed on the next call from the rebuilt model. An
	 * empty plan is a no-op, and anything other than PowerUp or PowerDown throws.
	 */
	private void autoscale(String phase) {
		OptimizationPlan plan = powercontroller.getOptimizationPlan(datacenter, configuration);
		if (plan.isEmpty())
			return;
		Action action = plan.getActions()[0];
		if (action instanceof OptimizationPlan.PowerUp) {
			PhysicalMachine.Id pmId = ((OptimizationPlan.PowerUp) action).getPhysicalMachine();
			if (!actuator.powerUpPhysicalMachine(pmId.toString()))
				throw new IllegalStateException("unable to power up PM");
			update();
			log.add(action.toString(), phase, datacenter, configuration);
		} else
		if (action instanceof OptimizationPlan.PowerDown) {
			PhysicalMachine.Id pmId = ((OptimizationPlan.PowerDown) action).getPhysicalMachine();
			if (!actuator.powerDownPhysicalMachine(pmId.toString()))
				throw new IllegalStateException("unable to power down PM");
			update();
			log.add(action.toString(), phase, datacenter, configuration);
		} else
			throw new IllegalStateException("unknown autoscaler action "+action);
	}


	/**
	 * Returns the full trace, with one entry for bootstrap and one per placement, migration,
	 * termination or power change.
	 */
	public Trace run() {

		// Selects among machines by RAM size, which the best-fit placement uses to choose
		// candidates.
		Selector selector = new SizeSelector(RAMSizeMetric.SINGLETON);

		// initialize algorithms
		LocalCostFunction lbRAMLocalCostFunction = LoadBalancingRAMLocalCostFunction.SINGLETON;
		LocalCostFunction scRAMLocalCostFunction = ServerConsolidationRAMLocalCostFunction.SINGLETON;

		OptimizationAlgorithm lbRAMPlacement = new BestFitPlacement(selector, lbRAMLocalCostFunction);
		OptimizationAlgorithm lbRAMMigration = new SingleMigrationLinKernighanMigration(LoadBalancingGlobalCostFunction.getInstance(lbRAMLocalCostFunction));
		OptimizationAlgorithm scRAMMigration = new SingleMigrationLinKernighanMigration(ServerConsolidationGlobalCostFunction.getInstance(scRAMLocalCostFunction));

		// Caps the rounds in phases 4 and 6 so a migration algorithm that keeps proposing moves
		// cannot loop forever; each round enacts one whole plan.
		final int maxNrOptimizationsPerIteration = 100;

		System.out.println();
		System.out.println(PHASE0);
		System.out.println("--------------------------------------");
		System.out.println();
		log.add("simulation initialization", PHASE0, datacenter, configuration);


		System.out.println();
		System.out.println(PHASE1);
		System.out.println("--------------------------------------");
		System.out.println();
		// Placement continues while the least loaded PM is under 40%. An empty plan ends the loop
		// if nothing is left unplaced, but throws if VMs remain that could not be placed.
		// autoscale may power up a PM after each plan, which changes the set of machines the load
		// check covers.
		while (AutoScaler.getLoadOfLeastLoadedPM(datacenter, configuration)<0.4) {
			OptimizationPlan plan = lbRAMPlacement.getOptimizationPlan(datacenter, configuration);
			if (!plan.isEmpty()) {
				enact(plan, PHASE1);
				autoscale(PHASE1);
			} else
				if (datacenter.getUnplacedVirtualMachines(configuration).length>=1)
					throw new IllegalStateException("unable to place VM");
				else
					break;
		}


		System.out.println();
		System.out.println(PHASE2);
		System.out.println("--------------------------------------");
		System.out.println();
		// Same loop with an 80% target; VMs placed in phase 1 keep their places.
		while (AutoScaler.getLoadOfLeastLoadedPM(datacenter, configuration)<0.8) {
			OptimizationPlan plan = lbRAMPlacement.getOptimizationPlan(datacenter, configuration);
			if (!plan.isEmpty()) {
				enact(plan, PHASE2);
				autoscale(PHASE2);
			} else
				if (datacenter.getUnplacedVirtualMachines(configuration).length>=1)
					throw new IllegalStateException("unable to place VM");
				else
					break;
		}


		System.out.println();
		System.out.println(PHASE3);
		System.out.println("--------------------------------------");
		System.out.println();
		// Each termination is followed by autoscale, which may power down a PM that the removal
		// emptied.
		for (VirtualMachine vm: selectVMsToKill(datacenter, configuration)) {
			killVM(vm, PHASE3);
			autoscale(PHASE3);
		}


		System.out.println();
		System.out.println(PHASE4);
		System.out.println("--------------------------------------");
		System.out.println();
		// Consolidation migrations repeat until the algorithm returns an empty plan or the round
		// cap is reached.
		for (int i = 0; i<maxNrOptimizationsPerIteration; ++i) {
			OptimizationPlan plan = scRAMMigration.getOptimizationPlan(datacenter, configuration);
			if (plan.isEmpty())
				break;
			else {
				enact(plan, PHASE4);
				autoscale(PHASE4);
			}
		}


		System.out.println();
		System.out.println(PHASE5);
		System.out.println("--------------------------------------");
		System.out.println();
		// Selection is recomputed from the survivors, so a third of what is left is killed; for
		// example, 9 remaining VMs lose indices 0, 3 and 6.
		for (VirtualMachine vm: selectVMsToKill(datacenter, configuration)) {
			killVM(vm, PHASE5);
			autoscale(PHASE5);
		}


		System.out.println();
		System.out.println(PHASE6);
		System.out.println("--------------------------------------");
		System.out.println();
		((ThresholdPowerControl)powercontroller).setThreshold(0.25);
		// The threshold has just been lowered to 0.25 for the load-balancing rounds, so power
		// decisions in this phase follow that value.
		for (int i = 0; i<maxNrOptimizationsPerIteration; ++i) {
			OptimizationPlan plan = lbRAMMigration.getOptimizationPlan(datacenter, configuration);
			if (plan.isEmpty())
				break;
			else {
				enact(plan, PHASE6);
				autoscale(PHASE6);
			}
		}


		// construct trace
		return log.getTrace();
	}


	/**
	 * The three lists grow together in add, so index i in each refers to the same step, and
	 * counter always equals their length.
	 */
	public static class Log {

		private final ArrayList<String> descriptionList = new ArrayList<String>();
		private final ArrayList<DataCenter> datacenterList = new ArrayList<DataCenter>();
		private final ArrayList<Configuration> configurationList = new ArrayList<Configuration>();

		private int counter = 0;

		public void add(String description, String phase, DataCenter datacenter, Configuration configuration) {
			// Post-increment makes the first entry "step 0", matching its list index.
			String step = "step "+counter++;
			String annotation = step+": "+description+" ("+phase+")";
			descriptionList.add(annotation);
			datacenterList.add(datacenter);
			configurationList.add(configuration);
			Simulator.print(datacenter, configuration, step);
		}

		public String[] getDescriptions() { return descriptionList.toArray(new String[descriptionList.size()]); }
		public DataCenter[] getDataCenters() { return datacenterList.toArray(new DataCenter[datacenterList.size()]); }
		public Configuration[] getConfigurations() { return configurationList.toArray(new Configuration[configurationList.size()]); }

		/**
		 * Copies the lists into fresh arrays, so the Log can keep growing without altering a Trace
		 * already returned.
		 */
		public Trace getTrace() { return new Trace(getDescriptions(), getDataCenters(), getConfigurations()); }

	}


	/**
	 * Holds parallel arrays of descriptions, models and configurations, one index per recorded
	 * step.
	 */
	private static class Trace {

		private final DataCenter[] datacenters;
		private final Configuration[] configurations;
		private final String[] descriptions;

		/**
		 * Parses the text after the two-character "PM" prefix as an integer, so PM2 sorts before
		 * PM10 numerically rather than by string; an id without a numeric suffix throws
		 * NumberFormatException.
		 */
		private static class IdComparator implements Comparator<PhysicalMachine.Id> {
			public static final IdComparator SINGLETON = new IdComparator();
			@Override
			public int compare(PhysicalMachine.Id lhs, PhysicalMachine.Id rhs) {
				int offset = "PM".length();
				int l = Integer.parseInt(lhs.toString().substring(offset));
				int r = Integer.parseInt(rhs.toString().substring(offset));
				if (l!=r)
					return l<r ? -1 : 1;
				return 0;
			}
		}

		/**
		 * Rejects arrays of unequal length and then clones each one, so later changes to the
		 * caller's arrays do not reach the trace.
		 */
		public Trace(String[] descriptions, DataCenter[] datacenters, Configuration[] configurations) {
			if (descriptions.length!=datacenters.length)
				throw new IllegalArgumentException(""+descriptions.length+" != "+datacenters.length);
			if (datacenters.length!=configurations.length)
				throw new IllegalArgumentException(""+datacenters.length+" != "+configurations.length);
			this.descriptions = descriptions.clone();
			this.datacenters = datacenters.clone();
			this.configurations = configurations.clone();
		}

		/**
		 * Takes the union over every snapshot, so PMs that were powered down at some step still
		 * get a column; sorting gives every CSV file the same column order.
		 */
		private static PhysicalMachine.Id[] getAllPMIds(DataCenter[] datacenters) {
			HashSet<PhysicalMachine.Id> set = new HashSet<PhysicalMachine.Id>();
			for (DataCenter datacenter: datacenters)
				for (PhysicalMachine pm: datacenter.getPhysicalMachines())
					set.add(pm.getId());
			PhysicalMachine.Id[] ids = set.toArray(new PhysicalMachine.Id[set.size()]);
			Arrays.sort(ids, IdComparator.SINGLETON);
			return ids;
		}

		/**
		 * Writes the description and then five comma-separated rows, one column per id: PM ids, VM
		 * count, RAM utilization ratio to two decimals, RAM used and RAM capacity. A PM absent
		 * from this snapshot gets -1, 0.00, 0 and 0; for example, PM1 hosting 2 VMs with PM2
		 * absent gives the count row "2,-1".
		 */
		public static String getConfigurationVisualizationCSV(PhysicalMachine.Id[] pmIds, String description, DataCenter datacenter, Configuration configuration) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(description);
			for (int i=0; i<pmIds.length;++i) {
				// No delimiter before the first column, a comma before each later one.
				String delimiter = (i>0) ? "," : "";
				pw.print(String.format("%s%s", delimiter, pmIds[i]));
			}
			pw.println();
			for (int i=0; i<pmIds.length;++i) {
				PhysicalMachine.Id pmId = pmIds[i];
				int nrVMs;
				if (datacenter.hasPhysicalMachine(pmId)) {
					PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
					nrVMs = datacenter.getVirtualMachines(pm.getId(), configuration).length;
				} else {
					// -1 separates a machine missing from this snapshot from a powered-up machine
					// with no VMs, which reports 0.
					nrVMs = -1;
				}
				String delimiter = (i>0) ? "," : "";
				pw.print(String.format("%s%d",delimiter, nrVMs));
			}
			pw.println();
			for (int i=0; i<pmIds.length;++i) {
				PhysicalMachine.Id pmId = pmIds[i];
				double ramUtil;
				if (datacenter.hasPhysicalMachine(pmId)) {
					PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
					VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
					ramUtil = pm.getRAMUtilizationRatio(vms);
				} else {
					ramUtil = 0.0;
				}
				String delimiter = (i>0) ? "," : "";
				pw.print(String.format("%s%.2f", delimiter, ramUtil));
			}
			pw.println();
			for (int i=0; i<pmIds.length;++i) {
				PhysicalMachine.Id pmId = pmIds[i];
				int ramUtil;
				if (datacenter.hasPhysicalMachine(pmId)) {
					PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
					VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
					ramUtil = PhysicalMachine.getRAMUtilization(vms);
				} else {
					ramUtil = 0;
				}
				String delimiter = (i>0) ? "," : "";
				pw.print(String.format("%s%d", delimiter, ramUtil));
			}
			pw.println();
			for (int i=0; i<pmIds.length;++i) {
				PhysicalMachine.Id pmId = pmIds[i];
				int ram;
				if (datacenter.hasPhysicalMachine(pmId)) {
					PhysicalMachine pm = datacenter.getPhysicalMachine(pmIds[i]);
					ram = pm.getRAM();
				} else {
					ram = 0;
				}
				String delimiter = (i>0) ? "," : "";
				pw.print(String.format("%s%d", delimiter, ram));
			}
			pw.println();
			pw.flush();
			return sw.toString();
		}

		/**
		 * Writes one file per step under the name data/<demoId>_<index padded to four digits>; for
		 * example, demo1 at step 12 uses data/demo1_0012.
		 */
		public void dumpCSV(String demoId) throws IOException {
			PhysicalMachine.Id[] pmIds = getAllPMIds(datacenters);
			for (int i=0; i<configurations.length; ++i) {
				String description = descriptions[i];
				DataCenter datacenter = datacenters[i];
				Configuration configuration = configurations[i];
				String csv = getConfigurationVisualizationCSV(pmIds, description, datacenter, configuration);
				Analysis.writeCSV(csv, String.format("data/%s_%04d", demoId, i));
			}
		}

	}


	/**
	 * Maps each sensor PM to a model id in the same order, keeping the ids the power controller
	 * knows consistent with those update creates.
	 */
	private static PhysicalMachine.Id[] getIds(PM[] pms) {
		PhysicalMachine.Id[] ids = new PhysicalMachine.Id[pms.length];
		for (int i=0; i<ids.length;++i)
			ids[i] = new PhysicalMachine.Id(pms[i].getId());
		return ids;
	}


	/**
	 * Instantiates the factory by reflection through its no-argument constructor. The throw after
	 * System.exit satisfies the compiler, which cannot see that exit does not return.
	 */
	private static SensorActuator.Factory getSensorActuatorFactory() {
		String value = System.getProperty(PROPERTY_DEMOSENSORACTUATORFACTORY);
		if (value==null) {
			System.err.println("ERROR: property '"+PROPERTY_DEMOSENSORACTUATORFACTORY+"' not set");
			System.exit(-1);
		}
		try {
			return (SensorActuator.Factory) Class.forName(value).newInstance();
		} catch (Exception e) {
			System.err.println("ERROR: unable to instantiate factory '"+value+"'");
			e.printStackTrace();
			System.exit(-1);
			throw new IllegalStateException();
		}
	}


	/**
	 * The optional first argument is the demo index (default 1), used only in output file names;
	 * all arguments also go to the factory. One SensorActuator serves as both actuator and sensor,
	 * and any exception, including a non-numeric index, is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			int demoIndex = (args.length>0) ? Integer.parseInt(args[0]) : 1;
			SensorActuator.Factory factory = getSensorActuatorFactory();
			SensorActuator dsa = factory.getInstance(args);
			PlacementMigrationDemo2 demo = new PlacementMigrationDemo2(dsa, dsa);
			Trace trace = demo.run();
			trace.dumpCSV("demo"+demoIndex);
			System.out.println("done, configuration files stored in data/demo"+demoIndex+"_XX.csv");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
