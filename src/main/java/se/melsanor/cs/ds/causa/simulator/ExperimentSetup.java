/*
 * Builds simulator experiments by pairing a set of physical machines with a heterogeneous set of
 * four VMs per PM and a random placement that fits a chosen share of those VMs without CPU core or
 * RAM overcommit. The PM sets are a fixed 16-machine layout, a 4-machine miniature of it, and
 * homogeneous or heterogeneous layouts sized by the caller. getRandomExperiment picks a random VM
 * subset and builds a data center holding only that subset. It then searches for a complete valid
 * placement by random first-fit and reconfiguration retries, and wraps the full VM set with that
 * placement. Batches are written to and read from archive files whose names encode class id, PM
 * count, percent and batch size, and main drives generation or a test load.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.algorithms.RandomValidationReconfiguration;
import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.NoCPUCoreOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.global.NoRAMOverCommitGlobalConstraint;
import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ExperimentSetup {
  private ExperimentSetup() {
  }
  
  public static String ID_ULM = "ulm";
  public static String ID_HOM = "hom";
  public static String ID_HET = "het";
  
  /**
   * isValidExperimentClass checks ids against this array and main iterates over it in this order,
   * so a new experiment class needs an entry here and a branch in generateExperimentArchive.
   */
  public static String[] IDS = new String[] { ID_ULM, ID_HOM, ID_HET };
  
  /**
   * These four zeros fill the storage and network fields of every machine built through createPM
   * and createVM; the fixed Ulm layouts pass their own storage capacity but reuse the other three.
   */
  private static final int STORAGECAPACITY = 0;
  private static final int STORAGEPERFORMANCE = 0;
  private static final int NETWORKCAPACITY = 0;
  private static final int NETWORKPERFORMANCE = 0;
  /**
   * The VM count is the PM count times this, so 16 PMs give 64 VMs.
   */
  private static final int NRVMSPERPMS = 4;
  

  
  /**
   * Sorting puts equal experiments next to each other, so one pass over neighbours finds any
   * duplicate; the caller's array is left reordered. Empty and one-element arrays pass, and the
   * first equal pair throws IllegalStateException.
   */
  public static void assertUniqueness(Experiment[] experiments) {
    Comparator<Experiment> comparator = Experiment._Comparator.SINGLETON;
    
    Arrays.sort(experiments, comparator);
    
    for (int i = 1; i < experiments.length; i++) {
      if (comparator.compare(experiments[i-1], experiments[i]) == 0) {
        throw new IllegalStateException();
      }
    }
  }
  
  
  
  /**
   * Bounds on CPU and core counts come from PhysicalMachine and AbstractMachine.CPU, and VMs are
   * held to the same PM CPU limits here; frequency is not checked. Every core gets its own Core
   * object, so a 2-CPU, 8-core call creates 16 cores.
   */
  private static AbstractMachine.CPU[] createCPUs(int nrCPUs, int nrCores, int frequency) {
    if (nrCPUs < PhysicalMachine.MIN_NRCPUS) { throw new IllegalArgumentException(); }
    if (nrCPUs > PhysicalMachine.MAX_NRCPUS) { throw new IllegalArgumentException(); }
    if (nrCores < AbstractMachine.CPU.MIN_NRCORES) { throw new IllegalArgumentException(); }
    if (nrCores > AbstractMachine.CPU.MAX_NRCORES) { throw new IllegalArgumentException(); }
    
    
    
    AbstractMachine.CPU[] cpus = new AbstractMachine.CPU[nrCPUs];
    
    for (int ci = 0; ci < cpus.length; ci++) {
      AbstractMachine.CPU.Core[] cores = new AbstractMachine.CPU.Core[nrCores];
      for (int i = 0; i < cores.length; i++) {
        cores[i] = new AbstractMachine.CPU.Core(frequency);
      }
      
      cpus[ci] = new AbstractMachine.CPU(cores);
    }
    
    return cpus;
  }
  
  /**
   * Index is zero-based and the id one-based, so index 0 yields "PM1"; the infrastructure builders
   * rely on this when they check each id against its array slot.
   */
  public static PhysicalMachine createPM(int index, int nrCPUs, int nrCoresPerCPU, int cpuFrequency, int ram) {
    PhysicalMachine.Id id = new PhysicalMachine.Id("PM" + (index + 1));
    AbstractMachine.CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, cpuFrequency);
    
    return new PhysicalMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
  }
  
  
  /**
   * Four 2x8-core 2600 machines with storage capacity 2048; PM1 to PM3 have RAM 128 and PM4 has
   * 64.
   */
  public static PhysicalMachine[] getMiniatureUlmPhysicalInfrastructure() {
    PhysicalMachine computeNode1 = new PhysicalMachine(new PhysicalMachine.Id("PM1"), createCPUs(2, 8, 2600), 128, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode2 = new PhysicalMachine(new PhysicalMachine.Id("PM2"), createCPUs(2, 8, 2600), 128, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode3 = new PhysicalMachine(new PhysicalMachine.Id("PM3"), createCPUs(2, 8, 2600), 128, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode4 = new PhysicalMachine(new PhysicalMachine.Id("PM4"), createCPUs(2, 8, 2600), 64, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);

    return new PhysicalMachine[] { computeNode1, computeNode2, computeNode3, computeNode4 };
  }
  
  /**
   * Sixteen 2x8-core machines in three groups: PM1 to PM6 at 2600 with storage 2048 or 480, PM7 to
   * PM12 at 2600 with storage 0, and PM13 to PM16 at 2400 with storage 2048 or 480. RAM alternates
   * between 64 and 128 within the groups.
   */
  public static PhysicalMachine[] getUlmPhysicalInfrastructure() {
    PhysicalMachine computeNode1 = new PhysicalMachine(new PhysicalMachine.Id("PM1"), createCPUs(2, 8, 2600), 64, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode2 = new PhysicalMachine(new PhysicalMachine.Id("PM2"), createCPUs(2, 8, 2600), 64, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode3 = new PhysicalMachine(new PhysicalMachine.Id("PM3"), createCPUs(2, 8, 2600), 128, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode4 = new PhysicalMachine(new PhysicalMachine.Id("PM4"), createCPUs(2, 8, 2600), 128, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode5 = new PhysicalMachine(new PhysicalMachine.Id("PM5"), createCPUs(2, 8, 2600), 64, 480, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode6 = new PhysicalMachine(new PhysicalMachine.Id("PM6"), createCPUs(2, 8, 2600), 128, 480, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    
    PhysicalMachine computeNode7 = new PhysicalMachine(new PhysicalMachine.Id("PM7"), createCPUs(2, 8, 2600), 64, 0, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode8 = new PhysicalMachine(new PhysicalMachine.Id("PM8"), createCPUs(2, 8, 2600), 64, 0, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode9 = new PhysicalMachine(new PhysicalMachine.Id("PM9"), createCPUs(2, 8, 2600), 64, 0, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode10 = new PhysicalMachine(new PhysicalMachine.Id("PM10"), createCPUs(2, 8, 2600), 128, 0, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode11 = new PhysicalMachine(new PhysicalMachine.Id("PM11"), createCPUs(2, 8, 2600), 128, 0, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode12 = new PhysicalMachine(new PhysicalMachine.Id("PM12"), createCPUs(2, 8, 2600), 128, 0, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    
    PhysicalMachine computeNode13 = new PhysicalMachine(new PhysicalMachine.Id("PM13"), createCPUs(2, 8, 2400), 64, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode14 = new PhysicalMachine(new PhysicalMachine.Id("PM14"), createCPUs(2, 8, 2400), 128, 2048, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode15 = new PhysicalMachine(new PhysicalMachine.Id("PM15"), createCPUs(2, 8, 2400), 64, 480, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    PhysicalMachine computeNode16 = new PhysicalMachine(new PhysicalMachine.Id("PM16"), createCPUs(2, 8, 2400), 128, 480, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
    
    return new PhysicalMachine[] { computeNode1,  computeNode2,  computeNode3,  computeNode4,  computeNode5,  computeNode6,
                                   computeNode7,  computeNode8,  computeNode9, computeNode10, computeNode11, computeNode12,
                                  computeNode13, computeNode14, computeNode15, computeNode16 };
  }
  
  /**
   * Mixes two machine sizes, with a quarter of the PMs, rounded down, large and the rest small.
   * Small machines take the lower ids. For 16 PMs, PM1 to PM12 get 2400 and RAM 64 and PM13 to
   * PM16 get 2600 and RAM 128; for 3 PMs all three are small.
   */
  public static PhysicalMachine[] getHomogeneousPhysicalInfrastructure(int nrPMs) {
    if (nrPMs < 1) {
      throw new IllegalArgumentException();
    }
    
    
    final int nrCPUs = 2;
    final int nrCoresPerCPU = 8;
    final int cpuFrequencyS = 2400;
    final int cpuFrequencyL = 2600;
    final int ramS = 64;
    final int ramL = 128;
    
    int nrLargePMs = nrPMs / 4;
    int nrSmallPMs = nrPMs - nrLargePMs;
    
    
    PhysicalMachine[] pms = new PhysicalMachine[nrPMs];
    
    for (int i = 0; i < nrSmallPMs; i++) {
      pms[i] = createPM(i, nrCPUs, nrCoresPerCPU, cpuFrequencyS, ramS);
    }
    for (int i = nrSmallPMs; i < pms.length; i++) {
      pms[i] = createPM(i, nrCPUs, nrCoresPerCPU, cpuFrequencyL, ramL);
    }
    
    // Confirms every slot was filled and each id matches its position, for example slot 4 must
    // hold "PM5".
    for (int i = 0; i < pms.length; i++) {
      if (pms[i] == null) { throw new IllegalStateException(); }
      if (!pms[i].getIdAsString().equals("PM" + (i + 1))) { throw new IllegalStateException(); }
    }
    
    
    return pms;
  }
  
  /**
   * Splits the PMs into four tiers whose frequency and RAM both grow from 1000 and 64 to 4000 and
   * 256. Small, medium and large each get nrPMs / 4 machines and extra-large takes the remainder.
   * So 10 PMs give 2, 2, 2 and 4, and 3 PMs give three extra-large machines.
   */
  public static PhysicalMachine[] getHeterogeneousPhysicalInfrastructure(int nrPMs) {
    if (nrPMs < 1) {
      throw new IllegalArgumentException();
    }
    
    
    final int nrCPUs = 2;
    final int nrCoresPerCPU = 8;
    final int cpuFrequencyS = 1000;
    final int cpuFrequencyM = 2000;
    final int cpuFrequencyL = 3000;
    final int cpuFrequencyXL = 4000;
    final int ramS = 64;
    final int ramM = 2*64;
    final int ramL = 3*64;
    final int ramXL = 4*64;
    
    int nrSmallPMs = nrPMs / 4;
    int nrMediumPMs = nrPMs / 4;
    int nrLargePMs = nrPMs / 4;
    int nrExtraLargePMs = nrPMs - (nrSmallPMs + nrMediumPMs + nrLargePMs);
    
    
    PhysicalMachine[] pms = new PhysicalMachine[nrPMs];
    
    
    // One running offset serves as both the array slot and the id index, so ids continue across
    // tiers instead of restarting at PM1.
    int offset = 0;
    for (int i = 0; i < nrSmallPMs; i++) {
      PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyS, ramS);
      pms[offset++] = pm;
    }
    for (int i = 0; i < nrMediumPMs; i++) {
      PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyM, ramM);
      pms[offset++] = pm;
    }
    for (int i = 0; i < nrLargePMs; i++) {
      PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyL, ramL);
      pms[offset++] = pm;
    }
    for (int i = 0; i < nrExtraLargePMs; i++) {
      PhysicalMachine pm = createPM(offset, nrCPUs, nrCoresPerCPU, cpuFrequencyXL, ramXL);
      pms[offset++] = pm;
    }
    
    for (int i = 0; i < pms.length; i++) {
      if (pms[i] == null) { throw new IllegalStateException(); }
      if (!pms[i].getIdAsString().equals("PM" + (i + 1))) { throw new IllegalStateException(); }
    }
    
    
    return pms;
  }
  
  
  /**
   * Every VM core is given frequency 1000, whatever its size; ids follow the same one-based scheme
   * as createPM.
   */
  public static VirtualMachine createVM(int index, int nrCPUs, int nrCoresPerCPU, int ram) {
    VirtualMachine.Id id = new VirtualMachine.Id("VM" + (index + 1));
    AbstractMachine.CPU[] cpus = createCPUs(nrCPUs, nrCoresPerCPU, 1000);
    
    return new VirtualMachine(id, cpus, ram, STORAGECAPACITY, STORAGEPERFORMANCE, NETWORKCAPACITY, NETWORKPERFORMANCE);
  }
  
  /**
   * Three tiers with one CPU each: small has 1 core and RAM 1, medium 1 core and RAM 2, large 2
   * cores and RAM 4. Small and medium get nrVMs / 3 each and large takes the remainder, so 64 VMs
   * give 21, 21 and 22.
   */
  public static VirtualMachine[] getHeterogeneousVirtualInfrastructure(int nrVMs) {
    if (nrVMs < 1) {
      throw new IllegalArgumentException();
    }
    
    final int nrCPUs = 1;
    final int nrCoresPerCPUS = 1;
    final int nrCoresPerCPUM = 1;
    final int nrCoresPerCPUL = 2;
    final int ramS = 1;
    final int ramM = 2;
    final int ramL = 4;
  
    int nrSmallVMs = nrVMs / 3;
    int nrMediumVMs = nrVMs / 3;
    int nrLargeVMs = nrVMs - (nrSmallVMs + nrMediumVMs);

    VirtualMachine[] vms = new VirtualMachine[nrVMs];

    int offset = 0;
    for (int i = 0; i < nrSmallVMs; i++) {
      VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUS, ramS);
      vms[offset++] = vm;
    }
    for (int i = 0; i < nrMediumVMs; i++) {
      VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUM, ramM);
      vms[offset++] = vm;
    }
    for (int i = 0; i < nrLargeVMs; i++) {
      VirtualMachine vm = createVM(offset, nrCPUs, nrCoresPerCPUL, ramL);
      vms[offset++] = vm;
    }

    for (int i = 0; i < vms.length; i++) {
      if (vms[i] == null) { throw new IllegalStateException(); }
      if (!vms[i].getIdAsString().equals("VM" + (i + 1))) { throw new IllegalStateException("bad VM id: '" + vms[i].getIdAsString() + "' (should be 'VM" + (i + 1) + "')"); }
    }

    
    return vms;
  }
  
  
  
  /**
   * Randomised first-fit placement: VMs are tried in random order, and each one goes to the first
   * PM, in a fresh random order, that canHost accepts. A VM that fits nowhere is skipped, so the
   * result can be partial and later validation must catch that.
   */
  private static DataCenter.Configuration getRandomConfiguration(DataCenter datacenter) {
    PhysicalMachine[] pms = datacenter.getPhysicalMachines();
    VirtualMachine[] vms = datacenter.getVirtualMachines();
    
    // make the ordering of the VM placement attempts random
    VirtualMachine[] reorderedVMs = Util.getRandomSubset(vms, vms.length);
    
    // for each VM (in random order) that we wish to place ...
    ArrayList<DataCenter.Configuration.Mapping> list = new ArrayList<DataCenter.Configuration.Mapping>();
    
    for (VirtualMachine vm: reorderedVMs) {
      // The configuration is rebuilt from the growing list before each VM, so canHost judges
      // capacity against every placement made so far in this pass.
      DataCenter.Configuration c = new DataCenter.Configuration(list.toArray(new DataCenter.Configuration.Mapping[list.size()]));
      
      // make the ordering of the PM placement attempts random
      PhysicalMachine[] reorderedPMs = Util.getRandomSubset(pms, pms.length);
      
      // ... for each PM (in random order) ...
      for (PhysicalMachine pm: reorderedPMs) {
        
        // ... that can host the selected VM
        if (datacenter.canHost(pm.getId(), vm.getId(), c)) {
          // add VM -> PM mapping to the work in progress
          list.add(new DataCenter.Configuration.Mapping(vm.getId(), pm.getId()));
    
          // we're done placing the currently selected VM
          break;
        }
      }
    }
    
    
    // convert the work in progress (list) to an output array, then use that array to create a Configuration instance
    return new DataCenter.Configuration(list.toArray(new DataCenter.Configuration.Mapping[list.size()]));
  }
  
  
  /**
   * Makes up to maxNrIterations random starts. After each start it takes up to one reconfiguration
   * step per VM, and success needs a valid configuration with no unplaced VMs. Exhausting every
   * attempt returns null. With 64 VMs and 100 iterations that is up to 100 times 65 validations.
   */
  private static DataCenter.Configuration getRandomValidConfiguration(DataCenter datacenter, int maxNrIterations) {
    DataCenter.Configuration configuration;
    
    VirtualMachine[] vms = datacenter.getVirtualMachines();
    
    for (int i = 0; i < maxNrIterations; i++) {
      configuration = getRandomConfiguration(datacenter);
      if ((datacenter.validate(configuration)) && (datacenter.getUnplacedVirtualMachines(configuration).length < 1)) {
        return configuration;
      }
      
      
      // try reconfiguring the random configuration (using RandomValidationReconfiguration and vms.length attempts) before giving up and trying another random configuration 
      for (int j = 0; j < vms.length; j++) {
        // Each plan is built from the current configuration and enacted on it, so the steps build
        // on one another within a start rather than each beginning from the random placement.
        OptimizationPlan plan = RandomValidationReconfiguration.SINGLETON.getOptimizationPlan(datacenter, configuration);

        configuration = DataCenter.Configuration.enact(configuration, plan);
        if ((datacenter.validate(configuration)) && (datacenter.getUnplacedVirtualMachines(configuration).length < 1)) {
          return configuration;
        }
      }
    }
    
    
    return null;
  }
  
  
  /**
   * Each of up to 100 attempts draws a new random subset of nrPreplacedVMs VMs and asks for a
   * valid placement of that subset only. The returned experiment's data center holds all VMs,
   * while its configuration maps just the preplaced ones. If every attempt fails,
   * IllegalStateException is thrown.
   */
  private static Experiment getRandomExperiment(PhysicalMachine[] pms, VirtualMachine[] vms, int nrPreplacedVMs) {
    Constraint[] constraints = { NoCPUCoreOverCommitGlobalConstraint.SINGLETON, NoRAMOverCommitGlobalConstraint.SINGLETON };
    
    
    final int maxNrConfigurationIterations = 100;
    final int maxNrExperimentIterations = 100;
    
    for (int i = 0; i < maxNrExperimentIterations; i++) {
      // select a random subset of the virtual machines
      VirtualMachine[] preplacedVMs = Util.getRandomSubset(vms, nrPreplacedVMs);
      
      // create a data center with only these preplaced VMs
      DataCenter dc = new DataCenter(pms, preplacedVMs, constraints);
      // derive a random valid configuration for this data center
      DataCenter.Configuration configuration = getRandomValidConfiguration(dc, maxNrConfigurationIterations);
      if (configuration != null) {
        
        // create a data center with our physical and virtual machines, with the preplaced VM->PM configuration
        return new Experiment(new DataCenter(pms, vms, constraints), configuration);
      }
    }
    
    
    throw new IllegalStateException();
    
  }
  
  /**
   * Converts the percentage to a VM count by rounding, and 100 takes the whole VM list directly.
   * With 16 PMs there are 64 VMs, so 10% gives round(6.4) = 6 and 25% gives 16. Values outside 0
   * to 100 are rejected, with the value as the message.
   */
  private static Experiment getRandomExperiment(PhysicalMachine[] pms, int percentPreplacedVMs) {
    if (percentPreplacedVMs < 0) { throw new IllegalArgumentException(Integer.toString(percentPreplacedVMs)); }
    if (percentPreplacedVMs > 100) { throw new IllegalArgumentException(Integer.toString(percentPreplacedVMs)); }
    
    
    double p = percentPreplacedVMs / 100.0;
    
    VirtualMachine[] vms = getHeterogeneousVirtualInfrastructure(pms.length * NRVMSPERPMS);
    
    int nrPreplacedVMs = percentPreplacedVMs == 100 ? vms.length : (int) Math.round(p * vms.length);
    
    return getRandomExperiment(pms, vms, nrPreplacedVMs);
  }
  
  
  /**
   * Each call builds a fresh 16-PM Ulm layout, so experiments never share machine objects.
   */
  public static Experiment getUlmExperiment(int percentPreplacedVMs) {
    return getRandomExperiment(getUlmPhysicalInfrastructure(), percentPreplacedVMs);
  }
  
  public static Experiment getHomogeneousExperiment(int nrPMs, int percentPreplacedVMs) {
    return getRandomExperiment(getHomogeneousPhysicalInfrastructure(nrPMs), percentPreplacedVMs);
  }
  
  public static Experiment getHeterogeneousExperiment(int nrPMs, int percentPreplacedVMs) {
    return getRandomExperiment(getHeterogeneousPhysicalInfrastructure(nrPMs), percentPreplacedVMs);
  }
  
  
  /**
   * Each experiment is drawn independently, so results within a batch can repeat. A zero count
   * gives an empty array and a negative one throws NegativeArraySizeException.
   */
  public static Experiment[] getUlmExperiments(int percentPreplacedVMs, int nrExperiments) {
    Experiment[] experiments = new Experiment[nrExperiments];
    
    for (int i = 0; i < experiments.length; i++) {
      experiments[i] = getUlmExperiment(percentPreplacedVMs);
    }
    
    
    return experiments;
  }
  
  public static Experiment[] getHomogeneousExperiments(int nrPMs, int percentPreplacedVMs, int nrExperiments) {
    Experiment[] experiments = new Experiment[nrExperiments];
    
    for (int i = 0; i < experiments.length; i++) {
      experiments[i] = getHomogeneousExperiment(nrPMs, percentPreplacedVMs);
    }
    
    
    return experiments;
  }
  
  public static Experiment[] getHeterogeneousExperiments(int nrPMs, int percentPreplacedVMs, int nrExperiments) {
    Experiment[] experiments = new Experiment[nrExperiments];
    
    for (int i = 0; i < experiments.length; i++) {
      experiments[i] = getHeterogeneousExperiment(nrPMs, percentPreplacedVMs);
    }
    
    
    return experiments;
  }
  
  /**
   * Matching is exact and case-sensitive, and a null id returns false because equals(null) is
   * false.
   */
  private static final boolean isValidExperimentClass(String id) {
    for (String s: IDS) {
      if (s.equals(id)) {
        return true;
      }
    }
    
    
    return false;
  }
  
  /**
   * The directory prefix is concatenated without a separator, so it must end with one. The name
   * after it looks like "het_32_25_100.exa". nrPMs is part of the name even for the Ulm class,
   * whose layout ignores it.
   */
  public static String getExperimentArchiveFilename(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments) {
    if (!isValidExperimentClass(id)) {
      throw new IllegalArgumentException(id);
    }
    
    
    return Causa.DIR_DATA + id + "_" + nrPMs + "_" + percentPreplacedVMs + "_" + nrExperiments + ".exa";
  }
  
  private static File getFile(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments) {
    return new File(getExperimentArchiveFilename(id, nrPMs, percentPreplacedVMs, nrExperiments));
  }
  
  /**
   * The id is checked before the file name is built. The three id tests are separate, but the ids
   * differ, so only one branch fills the array. For the Ulm class nrPMs only affects the file
   * name.
   */
  public static void generateExperimentArchive(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments) throws IOException {
    if (!isValidExperimentClass(id)) {
      throw new IllegalArgumentException(id);
    }
    
    
    File file = getFile(id, nrPMs, percentPreplacedVMs, nrExperiments);
    
    System.out.println("generating experiment '" + file + "'...");
    
    
    Experiment[] experiments = null;
    
    if (id.equals(ID_ULM)) {
      experiments = getUlmExperiments(percentPreplacedVMs, nrExperiments);
    }
    if (id.equals(ID_HOM)) {
      experiments = getHomogeneousExperiments(nrPMs, percentPreplacedVMs, nrExperiments);
    }
    if (id.equals(ID_HET)) {
      experiments = getHeterogeneousExperiments(nrPMs, percentPreplacedVMs, nrExperiments);
    }
    
    
    Experiment.Accessor.writeExperiments(experiments, file);
  }
  
  
  /**
   * Reads any archive by path, without the id check the other overload applies.
   */
  public static Experiment[] loadExperimentArchive(String experimentArchiveFilename) throws IOException {
    return Experiment.Accessor.readExperiments(new File(experimentArchiveFilename));
  }
  
  public static Experiment[] loadExperimentArchive(String id, int nrPMs, int percentPreplacedVMs, int nrExperiments) throws IOException {
    if (!isValidExperimentClass(id)) {
      throw new IllegalArgumentException(id);
    }
    
    
    return Experiment.Accessor.readExperiments(getFile(id, nrPMs, percentPreplacedVMs, nrExperiments));
  }
  
  
  /**
   * "genall" builds 2 batch sizes times 4 percents, which is 8 Ulm archives at 16 PMs. Homogeneous
   * and heterogeneous each add 8 times 4 PM counts, so 32 each and 72 in all. Otherwise four
   * arguments are parsed, and a last argument of "test" loads and counts that archive instead of
   * generating it. Any exception, such as a non-numeric argument, is printed and main returns
   * normally.
   */
  public static void main(String[] args) {
    try {
      if ((args.length > 0) && (args[0].equals("genall"))) {
        int[] nrPMs = new int[] { 16, 32, 64, 128 };
        int[] percentPreplacedVMs = new int[] { 0, 10, 25, 100 };
        int[] nrExperiments = new int[] { 10, 100 };
        
        
        for (String id: IDS) {
          if (id.equals(ID_ULM)) {
            for (int e: nrExperiments) {
              for (int p: percentPreplacedVMs) {
                generateExperimentArchive(ID_ULM, 16, p, e);
              }
            }
          }
          else {
            for (int e: nrExperiments) {
              for (int p: percentPreplacedVMs) {
                for (int h: nrPMs) {
                  generateExperimentArchive(id, h, p, e);
                }
              }
            }
          }
        }
      }
      else if (args.length < 4) {
        System.out.println("Usage:");
        System.out.println("  java ExperimentSetup <ulm | hom | het> <#hosts> <%preplaced> <#experiments>");
        System.out.println();
      }
      else {
        String id = args[0];
        int nrPMs = Integer.parseInt(args[1]);
        int percentPreplacedVMs = Integer.parseInt(args[2]);
        int nrExperiments = Integer.parseInt(args[3]);
        
        
        // Only the last argument is compared, so "test" must come as a fifth argument; in fourth
        // place it would fail parseInt first.
        if (args[args.length - 1].equals("test")) {
          Experiment[] experiments = loadExperimentArchive(id, nrPMs, percentPreplacedVMs, nrExperiments);
          System.out.println("loaded '" + getFile(id, nrPMs, percentPreplacedVMs, nrExperiments) + "'");
          System.out.println("#experiments: " + experiments.length);
        }
        else {
          generateExperimentArchive(id, nrPMs, percentPreplacedVMs, nrExperiments);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
