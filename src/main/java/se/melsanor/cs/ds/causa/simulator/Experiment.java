package se.melsanor.cs.ds.causa.simulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import se.melsanor.cs.ds.causa.algorithms.RandomValidationReconfiguration;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoCPUCoreOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.AbstractMachine.CPU;
import se.melsanor.cs.ds.causa.models.AbstractMachine.CPU.Core;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration.Mapping;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

/*
 * A data centers physical and virtual machines and corresponding placement.
 */
public class Experiment implements Serializable {
	
	// Random psuedo-random number generator.
	private static final Random random = new Random();
	
	// Data center.
	private final DataCenter datacenter;
	
	// Data center configuration.
	private final Configuration configuration;
	
	// Constructor.
	public Experiment(final DataCenter datacenter, final Configuration configuration) {
		
		this.datacenter = datacenter;
		this.configuration = configuration;
	}
	
	// Returns the data center.
	public DataCenter getDataCenter() {
		
		return this.datacenter;
	}
	
	// Returns the data center configuration.
	public Configuration getConfiguration() {
		
		return this.configuration;
	}
	
	//*******************************************************//
	//Physical Machine Creators and physical infrastructures.//
	//*******************************************************//
	
	// Returns CPUs.
	private static CPU[] createCPUs(final int nrCPUs, final int nrCores, final int frequency) {
		
		// The CPU and core counts are checked against the PhysicalMachine and CPU limits. The
		// frequency is passed on unchecked.
		if(nrCPUs < PhysicalMachine.MIN_NRCPUS) {
			throw new IllegalArgumentException();
		}
		if(nrCPUs > PhysicalMachine.MAX_NRCPUS) {
			throw new IllegalArgumentException();
		}
		if(nrCores < CPU.MIN_NRCORES) {
			throw new IllegalArgumentException();
		}
		if(nrCores > CPU.MAX_NRCORES) {
			throw new IllegalArgumentException();
		}
		
		// The result holds nrCPUs × nrCores cores, e.g. 2 × 8 = 16 for each Ulm node.
		final CPU[] cpus = new CPU[nrCPUs];
		for(int i = 0; i < cpus.length; i++) {
			final Core[] cores = new Core[nrCores];
			for(int j = 0; j < cores.length; j++) {
				//Each core has the same frequency.
				cores[j] = new Core(frequency);
			}
			cpus[i] = new CPU(cores);
		}
		
		return cpus;
	}
	
	// Returns a physical machine.
	private static PhysicalMachine createPM(final int index, final int nrCPUs, final int nrCoresPerCPU, final int cpuFrequency, final int ram) {
		
		//Assigns an ID to the physical machine (PM1, PM2, PM3, ..).
		final PhysicalMachine.Id id = new PhysicalMachine.Id("PM" + (index+1));
		
		//Creates the CPU from the specified parameters.
		final CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, cpuFrequency);
		
		// Storage and network values are the zero constants for every machine built here.
		return new PhysicalMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
	}
	
	// Returns a random physical machine. 
	private static PhysicalMachine createRandomPM(final int index) {
		
		//Possible values for each hardware element.
		final int[] NR_CPUS = new int[] {1, 2, 4};
		// Every option must lie within the CPU and PhysicalMachine limits or createCPUs throws.
		// The largest draw gives 4 × 16 = 64 cores. All draws use one unseeded shared Random, so
		// generated infrastructures differ from run to run.
		final int[] NR_CPUCORES = new int[] {8, 16};
		final int[] AMOUNT_RAM = new int[] {64, 128};
		final int[] FREQUENCY = new int[] {1000, 2000, 3000, 4000};
		
		//Number of CPUs.
		final int nrCPUs = NR_CPUS[random.nextInt(NR_CPUS.length)];
		
		//Number of CPU cores for each CPU.
		final int nrCoresPerCPU = NR_CPUCORES[random.nextInt(NR_CPUCORES.length)];
		
		//Frequency per CPU core.
		final int frequency = FREQUENCY[random.nextInt(FREQUENCY.length)];
		
		//Amount of RAM.
		final int ram = AMOUNT_RAM[random.nextInt(AMOUNT_RAM.length)];
		
		return createPM(index, nrCPUs, nrCoresPerCPU, frequency, ram);
	}
	
	// Creates PMs from the created PM method with the certain specifications above. 
	public static PhysicalMachine[] getRandomPhysicalInfrastructure(final int nrPhysicalMachines) {
		final PhysicalMachine[] physicalMachines = new PhysicalMachine[nrPhysicalMachines];
		for(int i = 0; i < physicalMachines.length; i++) {
			physicalMachines[i] = createRandomPM(i);
		}
		return physicalMachines;
	}
	
	//*************************************************************//
	// Creates all 16 physical machines of the ulm infrastructure. //
	//*************************************************************//
	public static PhysicalMachine[] getUlmPhysicalInfrastructure() {
		
		// Arguments follow the PhysicalMachine constructor order used in createPM: id, CPUs, RAM,
		// storage capacity, then storage performance and the network values.
		final PhysicalMachine computeNode1 = new PhysicalMachine(new PhysicalMachine.Id("PM1"), createCPUs(2, 8, 2600), 64, 2048, 0, 0, 0);
		
		final PhysicalMachine computeNode2 = new PhysicalMachine(new PhysicalMachine.Id("PM2"), createCPUs(2, 8, 2600), 64, 2048, 0, 0, 0);
		
		final PhysicalMachine computeNode3 = new PhysicalMachine(new PhysicalMachine.Id("PM3"), createCPUs(2, 8, 2600), 128, 2048, 0, 0, 0);
		
		final PhysicalMachine computeNode4 = new PhysicalMachine(new PhysicalMachine.Id("PM4"), createCPUs(2, 8, 2600), 128, 2048, 0, 0, 0);
		
		final PhysicalMachine computeNode5 = new PhysicalMachine(new PhysicalMachine.Id("PM5"), createCPUs(2, 8, 2600), 64, 480, 0, 0, 0);
		
		final PhysicalMachine computeNode6 = new PhysicalMachine(new PhysicalMachine.Id("PM6"), createCPUs(2, 8, 2600), 128, 480, 0, 0, 0);
		
		final PhysicalMachine computeNode7 = new PhysicalMachine(new PhysicalMachine.Id("PM7"), createCPUs(2, 8, 2600), 64, 0, 0, 0, 0);
		
		final PhysicalMachine computeNode8 = new PhysicalMachine(new PhysicalMachine.Id("PM8"), createCPUs(2, 8, 2600), 64, 0, 0, 0, 0);
		
		final PhysicalMachine computeNode9 = new PhysicalMachine(new PhysicalMachine.Id("PM9"), createCPUs(2, 8, 2600), 64, 0, 0, 0, 0);
		
		final PhysicalMachine computeNode10 = new PhysicalMachine(new PhysicalMachine.Id("PM10"), createCPUs(2, 8, 2600), 128, 0, 0, 0, 0);
		
		final PhysicalMachine computeNode11 = new PhysicalMachine(new PhysicalMachine.Id("PM11"), createCPUs(2, 8, 2600), 128, 0, 0, 0, 0);
		
		final PhysicalMachine computeNode12 = new PhysicalMachine(new PhysicalMachine.Id("PM12"), createCPUs(2, 8, 2600), 128, 0, 0, 0, 0);
		
		// PM13 to PM16 run their cores at 2400 instead of 2600.
		final PhysicalMachine computeNode13 = new PhysicalMachine(new PhysicalMachine.Id("PM13"), createCPUs(2, 8, 2400), 64, 2048, 0, 0, 0);
		
		final PhysicalMachine computeNode14 = new PhysicalMachine(new PhysicalMachine.Id("PM14"), createCPUs(2, 8, 2400), 128, 2048, 0, 0, 0);
		
		final PhysicalMachine computeNode15 = new PhysicalMachine(new PhysicalMachine.Id("PM15"), createCPUs(2, 8, 2400), 64, 480, 0, 0, 0);
		
		final PhysicalMachine computeNode16 = new PhysicalMachine(new PhysicalMachine.Id("PM16"), createCPUs(2, 8, 2400), 128, 480, 0, 0, 0);
		
		return new PhysicalMachine[] { computeNode1, computeNode2, computeNode3, computeNode4, computeNode5, computeNode6, computeNode7, computeNode8, computeNode9, computeNode10, computeNode11, computeNode12, computeNode13, computeNode14, computeNode15, computeNode16 };
	}
	
	//***************************//
	// Virtual Machine Creators. //
	//***************************//
	
	private static VirtualMachine createVM(final int index, final int nrCPUs, final int nrCoresPerCPU, final int ram) {
		
		//Assign an ID to the virtual machine (VM0, VM1, VM2, ..).
		final VirtualMachine.Id id = new VirtualMachine.Id("VM" + index);
		
		//Every CPU core has a frequency of 1000.
		final int frequency = 1000;
		
		// VM ids start at VM0, while PM ids start at PM1 because createPM adds one to the index.
		final CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, frequency);
		return new VirtualMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
	}
	
	// Returns a random virtual machine.
	private static VirtualMachine createRandomVM(final int index) {
		
		//Set norms for the virtual machines. 
		final int[] NR_CPUCORES = new int[]{ 1, 2, 4 };
		final int[] AMOUNT_RAM = new int[]{ 1, 2, 4, 8, 16 };
		
		//Set the norms for the virtual machine.
		final int nrCPUs = 1;
		// A random VM has one CPU, so it needs at most 4 cores and 16 of RAM. That is below the
		// smallest random PM of 8 cores and 64 of RAM.
		final int nrCoresPerCPU = NR_CPUCORES[random.nextInt(NR_CPUCORES.length)];
		final int ram = AMOUNT_RAM[random.nextInt(AMOUNT_RAM.length)];
		
		return createVM(index, nrCPUs, nrCoresPerCPU, ram);
	}
	
	// Creates VMs from the created VM method with the certain specifications above. 
	private static VirtualMachine[] createRandomVMs(final int nr) {
		
		final VirtualMachine[] virtualMachines = new VirtualMachine[nr];
		
		for(int i = 0; i < virtualMachines.length; i++) {
			virtualMachines[i] = createRandomVM(i);
		}
		
		return virtualMachines;
	}
	
	//******************************//
	// Datacenter configurations.	//
	//******************************//
 	
	// Creates a random configuration from the physical Machines and virtual machines.
	private static Configuration getRandomConfiguration(final DataCenter datacenter) {
		
		final PhysicalMachine[] physicalMachines = datacenter.getPhysicalMachines();
		final VirtualMachine[] virtualMachines = datacenter.getVirtualMachines();
		
		// A subset of full length is requested, so the order in which VMs are placed changes
		// between calls.
		final VirtualMachine[] reorderedVMs = Util.getRandomSubset(virtualMachines, virtualMachines.length);
		
		final ArrayList<Mapping> list = new ArrayList<Mapping>();
		
		//Tries to put as many VMs on the numbers of PMs.
		for(final VirtualMachine vm : reorderedVMs) {
			// The configuration is rebuilt from the mappings made so far, so canHost sees the VMs
			// already placed in this pass.
			final Configuration c = new Configuration(list.toArray(new Mapping[list.size()]));
			// PMs are reordered afresh for each VM, and the first one that can host it gets it.
			final PhysicalMachine[] reorderedPMs = Util.getRandomSubset(physicalMachines, physicalMachines.length);
			for(final PhysicalMachine pm : reorderedPMs) {
				if(datacenter.canHost(pm.getId(), vm.getId(), c)) {
					list.add(new Mapping(vm.getId(), pm.getId()));
					break;
				}
			}
			//End reached, configuration propably not valid.
		}
		//Returns the configuration, which may leave some VMs unassigned.
		return new Configuration(list.toArray(new Mapping[list.size()]));
	}
	
	//Tries to find a valid configuration for the datacentre. 
	private static Configuration getRandomValidConfiguration(final PhysicalMachine[] physicalMachines, final VirtualMachine[] virtualMachines, final Constraint[] constraints, final int maxNrIterations) {
		
		//Initiate a new datacentre with every physical machine and virtual machine for each constraint.
		final DataCenter datacenter = new DataCenter(physicalMachines, virtualMachines, constraints);
		
		
		// Up to maxNrIterations fresh random configurations are tried, each followed by up to one
		// repair step per VM. With 100 tries and 16 VMs that is at most 100 × (1 + 16)
		// validations.
		for(int i = 0; i < maxNrIterations; i++) {
			//Get a random configuration form the datacentre.
			Configuration configuration = getRandomConfiguration(datacenter);
			
			//Checks if configuration is a valid configuration.
			if(datacenter.validate(configuration)) {
				
				return configuration;
			}
			//If configuration is invalid try to find a valid placement.
			for(int j = 0; j < virtualMachines.length; j++) {
				
				//Initiate a random validation, calculate optimization plan and return the configuration if it's a valid placement.
				final OptimizationPlan plan = RandomValidationReconfiguration.SINGLETON.getOptimizationPlan(datacenter, configuration);
				// Each plan is enacted on the result of the previous step, so repairs accumulate
				// instead of restarting from the random configuration.
				configuration = Configuration.enact(configuration, plan);

				if(datacenter.validate(configuration)) {
					
					return configuration;
				}
			}
		}
		// Null means no valid configuration was reached. getExperiment answers this by drawing a
		// new set of VMs.
		return null;
	}
	
	//********************************//
	// 		Experiment creators.	  //
	//********************************//
	
	//Initiate a new experiment from the amount of physical machines or if they are preplaced.
	private static Experiment getExperiment(final PhysicalMachine[] physicalMachines, final boolean preplaceAllVirtualMachines) {
		
		//Calculate the amount of virtual machines.
		final int nrVirtualMachines = physicalMachines.length * NRVMSPERPMS;
		
		//Set a max amount of preplaced virtual machines.
		final int nrPreplacedVirtualMachines;
		// Placement experiments preplace as many VMs as there are PMs, e.g. 16 of 64 for Ulm.
		// Migration experiments preplace all of them.
		if(preplaceAllVirtualMachines) {
			nrPreplacedVirtualMachines = nrVirtualMachines;
		}
		else {
			nrPreplacedVirtualMachines = physicalMachines.length;
		}
		
		//Set the constraints for the virtual machines.
		final Constraint[] constraints = {NoCPUCoreOverCommitGlobalConstraint.SINGLETON, NoRAMOverCommitGlobalConstraint.SINGLETON};
		
		//Initiate 100 random configurations on the datacentre.
		
		final int maxNrConfigurationIterations = 100;
		// The same limit of 100 bounds both this loop over new VM sets and the retries inside
		// getRandomValidConfiguration. Up to 100 × 100 random configurations are tried before
		// giving up.
		for(int i = 0; i < maxNrConfigurationIterations; i++) {
			//The full collection of randomly created virtual machines with the certain specifications above.
			final VirtualMachine[] vms = createRandomVMs(nrVirtualMachines);
			
			//The subset of vms of the full collection of created vms.
			final VirtualMachine[] preplacedVMs = Util.getRandomSubset(vms, nrPreplacedVirtualMachines);
			
			//Initiate each physical machine with its corresponding virtual machine(s).
			final Configuration configuration = getRandomValidConfiguration(physicalMachines, preplacedVMs, constraints, maxNrConfigurationIterations);
			
			//A valid configuration for the preplaced virtual machines was found.
			if(configuration != null) {
				// The data center holds every VM, while the configuration maps only the preplaced
				// ones. The rest are left unplaced.
				return new Experiment(new DataCenter(physicalMachines, vms, constraints), configuration);
			}
		}
		// Thrown when none of the 100 VM sets could be placed validly.
		throw new IllegalStateException();
	}

	//Initiate a new experiment from a preset of physical and virtual machines and configuration.
	private static Experiment getExperimentWithPlacedVMs(final PhysicalMachine[] physicalMachines, final VirtualMachine[] virtualMachines, final Configuration configuration) {
		
		final Constraint[] constraints = {NoCPUCoreOverCommitGlobalConstraint.SINGLETON, NoRAMOverCommitGlobalConstraint.SINGLETON};
		
		if(configuration != null) {
			return new Experiment(new DataCenter(physicalMachines, virtualMachines, constraints), configuration);
		}
		// A null configuration is rejected with IllegalStateException, as in getExperiment.
		throw new IllegalStateException();
	}
	
	// Initiate a new Experiment.
	private static Experiment getUlmExperiment(final boolean preplaceAllVirtualMachines) {
		
		final PhysicalMachine[] physicalMachines = getUlmPhysicalInfrastructure();
		
		return getExperiment(physicalMachines, preplaceAllVirtualMachines);		
	}
	
	// Initialise a new random experiment.
	private static Experiment getRandomExperiment(final int nrPhysicalMachines, final boolean preplaceAllVirtualMachines) {
		final PhysicalMachine[] physicalMachines = getRandomPhysicalInfrastructure(nrPhysicalMachines);
		return getExperiment(physicalMachines, preplaceAllVirtualMachines);
	}
	
	//********************//
	// Experiment Creators//
	//********************//
	
	public static Experiment getUlmPlacementExperiment() {
		// Preplaces 16 of the 64 VMs on the Ulm nodes.
		return getUlmExperiment(false);
	}
	
	public static Experiment getUlmMigrationExperiment() {
		// Preplaces all 64 VMs on the Ulm nodes.
		return getUlmExperiment(true);
	}
	
	//Random experiments either with all VMs preplaced or one VM per PM preplaced.
	public static Experiment getRandomPlacementExperiment(final int nrPhysicalMachines) { //Partial preplacement.
		return getRandomExperiment(nrPhysicalMachines, false);
	}
	
	public static Experiment getRandomMigrationExperiment(final int nrPhysicalMachines) { // Full preplacement.
		return getRandomExperiment(nrPhysicalMachines, true);
	}
	
	public static Experiment[] getUlmPlacementExperiments(final int nrExperiments) {
		final Experiment[] experiments = new Experiment[nrExperiments];
		for(int i = 0; i < experiments.length; i++) {
			experiments[i] = getUlmPlacementExperiment();
		}
		return experiments;
	}
	
	public static Experiment[] getUlmMigrationExperiments(final int nrExperiments) {
		final Experiment[] experiments = new Experiment[nrExperiments];
		for(int i = 0; i < experiments.length; i++) {
			experiments[i] = getUlmMigrationExperiment();
		}
		return experiments;
	}
	
	public static Experiment[] getRandomPlacementExperiments(final int nrExperiments, final int nrPhysicalMachines) {
		final Experiment[] experiments = new Experiment[nrExperiments];
		for(int i = 0; i < experiments.length; i++) {
			experiments[i] = getRandomPlacementExperiment(nrPhysicalMachines);
		}
		return experiments;
	}
	
	public static Experiment[] getRandomMigrationExperiments(final int nrExperiments, final int nrPhysicalMachines) {
		final Experiment[] experiments = new Experiment[nrExperiments];
		for(int i = 0; i < experiments.length; i++) {
			experiments[i] = getRandomMigrationExperiment(nrPhysicalMachines);
		}
		return experiments;
	}
	
	//********************//
	// Comparator         //
	//********************//
	
	// Experiment sorted in ascending order.
	public static class _Comparator implements Comparator<Experiment> {
		/**
		 * The public field can be reassigned, so callers relying on this instance should read it
		 * when comparing rather than cache it.
		 */
		public static _Comparator SINGLETON = new _Comparator();
		private _Comparator() {

		}
		@Override
		public int compare(final Experiment lhs, final Experiment rhs) {
			// Experiments are ordered by data center first, and by configuration only when the
			// data centers compare equal.
			final int valueDataCenter = DataCenter._Comparator.SINGLETON.compare(lhs.datacenter, rhs.datacenter);
			if(valueDataCenter != 0) {
				return valueDataCenter;
			}
			final int valueConfiguration= Configuration._Comparator.SINGLETON.compare(lhs.configuration, rhs.configuration);
			if(valueConfiguration != 0) {
				return valueConfiguration;
			}
			return 0;
		}
		
		public int compare(final Experiment[] lhs, final Experiment[] rhs) {
			// A shorter array sorts first whatever its contents. Arrays of equal length compare
			// element by element.
			if(lhs.length != rhs.length) {
				return (lhs.length < rhs.length) ? -1 : 1;
			}
			for(int i = 0; i < lhs.length; i++) {
				final int value = compare(lhs[i], rhs[i]);
				if(value != 0) {
					return value;
				}
			}
			return 0;
		}
	}
	
	//********************//
	// Constants          //
	//********************//
	
	private static final long serialVersionUID = 1L;
	private static final int STORAGECAPACITY = 0;
	private static final int STORAGEPERFORMANCE = 0;
	private static final int NETWORKCAPACITY = 0;
	private static final int NETWORKPERFORMANCE = 0;
	/**
	 * Four VMs are created per PM, e.g. 16 × 4 = 64 for the Ulm nodes.
	 */
	private static final int NRVMSPERPMS = 4;
	
	//********************//
	// Accessor           //
	//********************//
	public static class Accessor {
		
		private Accessor() {
			
		}
		
		// Opens an object stream that only resolves experiment model and core Java classes.
		private static ObjectInputStream createObjectInputStream(final InputStream stream) throws IOException {
			return new ObjectInputStream(stream) {
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					int dims = 0;
					// Array class names arrive in descriptor form, such as "[I" or
					// "[Ljava.lang.String;". The leading '[' characters are counted and stripped
					// so that the element type is what gets checked.
					while(dims < name.length() && name.charAt(dims) == '[') {
						dims++;
					}
					name = name.substring(dims);
					if(dims > 0) {
						if(name.length() == 1) {
							return super.resolveClass(desc);
						}
						// Object arrays wrap the element name in L and ;, so "[Ljava.lang.String;"
						// is checked as java.lang.String.
						if(name.startsWith("L") && name.endsWith(";")) {
							name = name.substring(1, name.length() - 1);
						}
					}
					// Only class names under se.melsanor.cs.ds.causa. or java. reach
					// super.resolveClass. Any other name aborts the whole read with
					// InvalidClassException.
					if(!name.startsWith("se.melsanor.cs.ds.causa.") && !name.startsWith("java.")) {
						throw new InvalidClassException(desc.getName(), "unexpected class in experiment stream");
					}
					return super.resolveClass(desc);
				}
			};
		}
		
		public static Experiment readExperiment(final InputStream stream) throws IOException {
			ObjectInputStream os = null;
			try {
				os = createObjectInputStream(stream);
				return (Experiment)os.readObject();
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				throw new IOException();
			}
			finally {
				try {
					if(os != null) {
						// Closing the object stream also closes the caller's InputStream, so that
						// stream cannot be read again after this call.
						os.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
		
		public static Experiment[] readExperiments(final InputStream stream) throws IOException {
			ObjectInputStream os = null;
			try {
				os = createObjectInputStream(stream);
				return (Experiment[])os.readObject();
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				// A stream holding a single Experiment instead of an array fails the cast and ends
				// up here as an IOException.
				throw new IOException();
			}
			finally {
				try {
					if(os != null) {
						os.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
		
		public static void writeExperiment(final Experiment experiment, final OutputStream stream) throws IOException {
			ObjectOutputStream os = null;
			try {
				os = new ObjectOutputStream(stream);
				os.writeObject(experiment);
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				throw new IOException();
			}
			finally {
				try {
					if(os != null) {
						// Closing flushes the serialized bytes and closes the caller's
						// OutputStream. A failure while closing is ignored.
						os.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
		
		public static void writeExperiments(final Experiment[] experiments, final OutputStream stream) throws IOException {
			ObjectOutputStream os = null;
			try {
				os = new ObjectOutputStream(stream);
				os.writeObject(experiments);
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				throw new IOException();
			}
			finally {
				try {
					if(os != null) {
						os.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
		
		//Accessors for experiments;
		
		public static Experiment readExperiment(final File file) throws IOException {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(file);
				return readExperiment(stream);
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				throw new IOException();
			}
			finally {
				try {
					if(stream != null) {
						// The object stream inside readExperiment has usually closed this already.
						// This close covers the case where the object stream could not be created,
						// for example on a bad stream header.
						stream.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
		
		public static void writeExperiment(final Experiment experiment, final File file) throws IOException {
			FileOutputStream stream = null;
			try {
				// FileOutputStream truncates an existing file, so an earlier file is replaced even
				// if serialization then fails.
				stream = new FileOutputStream(file);
				writeExperiment(experiment, stream);
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				throw new IOException();
			}
			finally {
				try {
					if(stream != null) {
						stream.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
		
		public static Experiment[] readExperiments(final File file) throws IOException {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(file);
				return readExperiments(stream);
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				throw new IOException();
			}
			finally {
				try {
					if(stream != null) {
						stream.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
		
		public static void writeExperiments(final Experiment[] experiments, final File file) throws IOException{
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				writeExperiments(experiments, stream);
			}
			catch(final IOException e) {
				throw e;
			}
			catch(final Exception e) {
				throw new IOException();
			}
			finally {
				try {
					if(stream != null) {
						stream.close();
					}
				}
				catch(final Exception e) {
					//Nothing to do.
				}
			}
		}
	}
}
