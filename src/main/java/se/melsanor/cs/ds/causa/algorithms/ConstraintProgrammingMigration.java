package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jacop.constraints.Constraint;
import org.jacop.constraints.binpacking.Binpacking;
import org.jacop.core.Domain;
import org.jacop.core.IntVar;
import org.jacop.core.Store;
import org.jacop.search.CreditCalculator;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainMin;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class ConstraintProgrammingMigration 
	extends AbstractIterativeOptimizationAlgorithm {
	
	/**
	 * Each getMigrationPermutations* call replaces this store, so concurrent calls on one instance
	 * overwrite each other's store.
	 */
	private Store store;
	
	private long startTime;
	
	private long stopTime;
		
	public ConstraintProgrammingMigration(
			GlobalCostFunction configurationCostFunction) {
		
		super(configurationCostFunction, 
				new AbstractIterativeOptimizationAlgorithm
					.IterationLimitTerminator.Factory(1));
	}
	
	public ConstraintProgrammingMigration(
			GlobalCostFunction configurationCostFunction, 
			IterativeOptimizationAlgorithm.Terminator.Factory terminatorFactory) {
		
		super(configurationCostFunction, terminatorFactory);
	}
	
	public OptimizationPlan[] getMigrationPermutations(DataCenter datacenter,
			DataCenter.Configuration configuration) {
		
		return getMigrationPermutations(datacenter, configuration, 1, null);
	}
	
	public OptimizationPlan[] getMigrationPermutations(DataCenter datacenter,
			DataCenter.Configuration configuration, int maxNoMigrations) {
		
		return getMigrationPermutations(datacenter, configuration, maxNoMigrations, null);
	}

	public OptimizationPlan[] getMigrationPermutations(DataCenter datacenter,
			DataCenter.Configuration configuration, 
			int maxNoMigrations, Integer timeout) {
		
		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		VirtualMachine[] vms = datacenter
				.getPlacedNonMigratingVirtualMachines(configuration);
		
		int assignedCPUCores = VirtualMachine.getNrCPUCores(vms);
		int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);
		
		int no_pms = pms.length;
		int no_vms = vms.length;	
		
		// Avg. CPU allocation for the cluster
		double avgCPUCoresAllocation = (double) assignedCPUCores / totalCPUCores;
		System.out.println("avgCPUCoresAllocation = " + avgCPUCoresAllocation);
		
		// If relative CPU utilization is higher than this, the pm is overutilized.
		// Better solutions can be achieved by first migrating VMs out of these machines
		double overutilizedThreshold = 1.2;
		
		// If relative CPU utilization is lower than this, the pm is underutilized.
		// Better solutions can be achieved by migrating VMs in these machines from 
		// already utilized PMs.
		double underutilizedThreshold = 0.8;
		
		// Find overutilized and underutilized PMs
		Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<>();
		Set<PhysicalMachine.Id> underutilizedPMs = new HashSet<>();
		for (int i=0; i<no_pms; i++) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			
			// Load is taken relative to the cluster average, not to the PM's own size. For
			// example, with avg 0.5, a 16-core PM using 10 cores gives 10 / (0.5 * 16) = 1.25,
			// which is above 1.2, so the PM counts as overutilized. A PM between 0.8 and 1.2 lands
			// in neither set.
			double cpuUtil = pmCpuCoresUtilization / (avgCPUCoresAllocation * pms[i].getNrCPUCores());
			
			if (cpuUtil > overutilizedThreshold)
				overutilizedPMs.add(pms[i].getId());
			else if (cpuUtil < underutilizedThreshold)
				underutilizedPMs.add(pms[i].getId());
		}
		System.out.println("Overutilized PMs (>" + overutilizedThreshold * avgCPUCoresAllocation +"): " + overutilizedPMs.toString());
		System.out.println("Underutilized PMs(<" + underutilizedThreshold * avgCPUCoresAllocation +"): " + underutilizedPMs.toString());
		
		store = new Store();

		// The cpu and mem capacity of the PMs in the dc
		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		
		// The cpu and mem capacity of the PMs in the dc as plain values
		int[] pms_cpu_int = new int[no_pms];
		int[] pms_mem_int = new int[no_pms];
		IntVar[] availableCpus = new IntVar[no_pms];
		IntVar[] availableMem = new IntVar[no_pms];
		
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		
		// Domain containing all underutilized (below underutilizedThreshold relative CPU usage) PMs
		IntVar underutilizedPMsDomain = new IntVar(store, "underutilizedPMsDomain");
		
		for (int i=0; i < no_pms; i++) {
			
			int noCPUCores = pms[i].getNrCPUCores();
			int memory = pms[i].getRAM();
			
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();
			
			// The minimum and maximum number cpu cores that can be utilized by a PM in a 
			// migration qlan (values given by constants overutilizedThreshold and 
			// underutilizedThreshold).
			int maxCPUCores = (int) Math.min(noCPUCores, Math.ceil(avgCPUCoresAllocation * noCPUCores * overutilizedThreshold));
			int minCPUCores = (int) Math.floor(avgCPUCoresAllocation * noCPUCores * underutilizedThreshold);
			
			pms_cpu[i] = new IntVar(store, "pms_cpu" + i, minCPUCores, maxCPUCores);
			pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, memory);
			
			pms_cpu_int[i] = noCPUCores;
			pms_mem_int[i] = memory;
			
			availableCpus[i] = new IntVar(store, "cpu_available" + i, noCPUCores, noCPUCores);
			availableMem[i] = new IntVar(store, "mem_available" + i, memory, memory);
			
			// Determine whether the PM is underutilized (see definition of underutilized)
			// 1. Calculate pm relative CPU utilization
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			// Repeats the test from the first loop, but records the PM index rather than its Id,
			// because allocation values are PM indices.
			double relativeCpuUtil = pmCpuCoresUtilization / (avgCPUCoresAllocation * noCPUCores);
			
			// 2. Check if pm is underutilized
			if (relativeCpuUtil < underutilizedThreshold) {
				underutilizedPMsDomain.addDom(i, i);
			}
		}
		
		// The number of cores each vm requires
		int[] vms_cpu = new int[no_vms];
		// The RAM of each VM
		int[] vms_mem = new int[no_vms];
		
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();
			vms_mem[i] = vms[i].getRAM();
			
			vmIds[i] = vms[i].getId();
		}
		
		int freezed=0;
		
		IntVar[] allocation = new IntVar[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter
					.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = potentialHosts[0];
			
			// Get the number of the destination pm entry
			int hostNumber = pmsMap.get(host.getId());
			
			// Every VM starts fixed to its current host. Only VMs on overutilized hosts get extra
			// values, so all other VMs stay where they are. If no PM is underutilized, the added
			// domain is empty and nothing can move.
			allocation[i] = new IntVar(store, "vm"+i, hostNumber, hostNumber);
			
			if (overutilizedPMs.contains(host.getId())) {

				// Make it possible to assign the vm to all pms that are underutilized.
				allocation[i].addDom(underutilizedPMsDomain.domain);
			}
			else if (underutilizedPMs.contains(host.getId())) {
			
				// Freeze the placement of this vm. 
				freezed++;
			}
			else
			{
				// Freeze the placement of this vm. 
				freezed++;
			}
		}
		
		System.out.println(freezed + " vms freezed");
		
		// The last argument is the bin offset, so allocation value k is bin k, which is pms[k].
		// The load variables are the pms_cpu bands, so CPU sums must fall inside them.
		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
		// Memory is only capped by PM RAM and has no lower bound.
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);

		store.impose(binPackingCpu);
		store.impose(binPackingMem);
		
		// IntVar for keeping track of the initial host for the vms (for MigratoinPlan)
		IntVar[] vms_initmap = new IntVar[no_vms];
		
		// The number of migrations
		IntVar noMig = new IntVar(store, "noMig", 0, no_vms);
		
		IntVar[] vmMig = new IntVar[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			// Get potential hosts
			PhysicalMachine[] potentialHosts = datacenter
					.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host=null;
			// Only VMs with a single host are mapped
			if (potentialHosts.length == 1) {
				host = potentialHosts[0];

				// Get the number of the destination pm entry
				int hostNumber = pmsMap.get(host.getId());

				vms_initmap[i] = new IntVar(store, "init_vm"+i, hostNumber, hostNumber);
			}
		}
		
		// Propagates the bin packing constraints once before search starts.
		store.consistency();

		startTime = System.currentTimeMillis();

		SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation,
				null,

				new IndomainMin<IntVar>());
		
		int credits = 1024;
		int backtracks = 100;
		int maxDepth = 1000;
		// Limits the depth-first search with credits, backtracks and depth. With searchAll on, an
		// unlimited search could enumerate every combination of movable VMs.
		CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);
		Search<IntVar> label = new DepthFirstSearch<IntVar>();
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		// Every solution is kept, because each one becomes a candidate plan that selectPlan scores
		// later.
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		
		boolean result = label.labeling(store, select);
		
		stopTime = System.currentTimeMillis();
		long resultTime = stopTime - startTime;

		System.out.println("RESULT time: " +resultTime +" ms");
		
		ArrayList<OptimizationPlan> list = new ArrayList<>();
		// Recorded solutions are numbered from 1. If there are none, an empty array is returned.
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			
			// Only the first value of each VM's solution domain is used as destination
			
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j = 0; j < no_vms; j++) {
				PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
				// The solution array is in the order of allocation, so index j is vms[j].
				Domain domain = label.getSolution(i)[j];
				
				int pmNo = domain.valueEnumeration().nextElement();

				
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];

				// Ids are compared by their values, so a VM that stays put adds no migration. A
				// solution equal to the current placement yields an empty plan.
				if (!source.getValue().equals(destination.getValue())) {
					OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					builder.add(migration);
				}
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}
		
		return list.toArray(new OptimizationPlan[list.size()]);

	}
	
	/**
	 * Builds the same band-limited model as getMigrationPermutations, but starts labeling without
	 * a separate consistency call.
	 */
	public OptimizationPlan[] getMigrationPermutationsLB(DataCenter datacenter,
			DataCenter.Configuration configuration, 
			int maxNoMigrations, Integer timeout) {

		
		
		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		VirtualMachine[] vms = datacenter
				.getPlacedNonMigratingVirtualMachines(configuration);
		
		int assignedCPUCores = VirtualMachine.getNrCPUCores(vms);
		int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);
		
		int no_pms = pms.length;
		int no_vms = vms.length;	
		
		// Avg. CPU allocation for the cluster
		double avgCPUCoresAllocation = (double) assignedCPUCores / totalCPUCores;
		System.out.println("avgCPUCoresAllocation = " + avgCPUCoresAllocation);
		
		// If relative CPU utilization is higher than this, the pm is overutilized.
		// Better solutions can be achieved by first migrating VMs out of these machines
		double overutilizedThreshold = 1.2;
		
		// If relative CPU utilization is lower than this, the pm is underutilized.
		// Better solutions can be achieved by migrating VMs in these machines from 
		// already utilized PMs.
		double underutilizedThreshold = 0.8;
		
		// Find overutilized and underutilized PMs
		Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<>();
		Set<PhysicalMachine.Id> underutilizedPMs = new HashSet<>();
		for (int i=0; i<no_pms; i++) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			
			double cpuUtil = pmCpuCoresUtilization / (avgCPUCoresAllocation * pms[i].getNrCPUCores());
			
			if (cpuUtil > overutilizedThreshold)
				overutilizedPMs.add(pms[i].getId());
			else if (cpuUtil < underutilizedThreshold)
				underutilizedPMs.add(pms[i].getId());
		}
		System.out.println("Overutilized PMs (>" + overutilizedThreshold * avgCPUCoresAllocation +"): " + overutilizedPMs.toString());
		System.out.println("Underutilized PMs(<" + underutilizedThreshold * avgCPUCoresAllocation +"): " + underutilizedPMs.toString());
		
		store = new Store();

		// The cpu and mem capacity of the PMs in the dc
		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		
		// The cpu and mem capacity of the PMs in the dc as plain values
		int[] pms_cpu_int = new int[no_pms];
		int[] pms_mem_int = new int[no_pms];
		
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		
		// Domain containing all underutilized (below underutilizedThreshold relative CPU usage) PMs
		IntVar underutilizedPMsDomain = new IntVar(store, "underutilizedPMsDomain");
		
		for (int i=0; i < no_pms; i++) {
			
			int noCPUCores = pms[i].getNrCPUCores();
			int memory = pms[i].getRAM();
			
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();
			
			// The minimum and maximum number cpu cores that can be utilized by a PM in a 
			// migration qlan (values given by constants overutilizedThreshold and 
			// underutilizedThreshold).
			int maxCPUCores = (int) Math.min(noCPUCores, Math.ceil(avgCPUCoresAllocation * noCPUCores * overutilizedThreshold));
			int minCPUCores = (int) Math.floor(avgCPUCoresAllocation * noCPUCores * underutilizedThreshold);
			
			pms_cpu[i] = new IntVar(store, "pms_cpu" + i, minCPUCores, maxCPUCores);
			pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, memory);
			
			pms_cpu_int[i] = noCPUCores;
			pms_mem_int[i] = memory;			
			
			// Determine whether the PM is underutilized (see definition of underutilized)
			// 1. Calculate pm relative CPU utilization
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			double relativeCpuUtil = pmCpuCoresUtilization / (avgCPUCoresAllocation * noCPUCores);
			
			// 2. Check if pm is underutilized
			if (relativeCpuUtil < underutilizedThreshold) {
				underutilizedPMsDomain.addDom(i, i);
			}
		}
		
		// The number of cores each vm requires
		int[] vms_cpu = new int[no_vms];
		// The RAM of each VM
		int[] vms_mem = new int[no_vms];
		
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();
			vms_mem[i] = vms[i].getRAM();
			
			vmIds[i] = vms[i].getId();
		}
		
		int freezed=0;
		
		IntVar[] allocation = new IntVar[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter
					.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = potentialHosts[0];
			
			// Get the number of the destination pm entry
			int hostNumber = pmsMap.get(host.getId());
			
			allocation[i] = new IntVar(store, "vm"+i, hostNumber, hostNumber);
			
			if (overutilizedPMs.contains(host.getId())) {

				// Make it possible to assign the vm to all pms that are underutilized.
				allocation[i].addDom(underutilizedPMsDomain.domain);
			}
			else if (underutilizedPMs.contains(host.getId())) {
			
				// Freeze the placement of this vm. 
				freezed++;
			}
			else
			{
				// Freeze the placement of this vm. 
				freezed++;
			}
		}
		
		System.out.println(freezed + " vms freezed");
		
		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);

		store.impose(binPackingCpu);
		store.impose(binPackingMem);
		
		// IntVar for keeping track of the initial host for the vms (for MigratoinPlan)
		IntVar[] vms_initmap = new IntVar[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			// Get potential hosts
			PhysicalMachine[] potentialHosts = datacenter
					.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host=null;
			// Only VMs with a single host are mapped
			if (potentialHosts.length == 1) {
				host = potentialHosts[0];

				// Get the number of the destination pm entry
				int hostNumber = pmsMap.get(host.getId());

				vms_initmap[i] = new IntVar(store, "init_vm"+i, hostNumber, hostNumber);
				
			}
		}

		startTime = System.currentTimeMillis();
		
		SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation,
				null,

				new IndomainMin<IntVar>());
		
		int credits = 1024;
		int backtracks = 100;
		int maxDepth = 1000;
		CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);
		Search<IntVar> label = new DepthFirstSearch<IntVar>();
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		
		boolean result = label.labeling(store, select);
		
		stopTime = System.currentTimeMillis();
		long resultTime = stopTime - startTime;

		System.out.println("RESULT time: " +resultTime +" ms");

		ArrayList<OptimizationPlan> list = new ArrayList<>();
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			
			// Only the first value of each VM's solution domain is used as destination
			
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j = 0; j < no_vms; j++) {
				PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
				Domain domain = label.getSolution(i)[j];
				
				int pmNo = domain.valueEnumeration().nextElement();

				
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];

				if (!source.getValue().equals(destination.getValue())) {
					OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					builder.add(migration);
				}
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}
		
		return list.toArray(new OptimizationPlan[list.size()]);

	}
	
	/**
	 * Consolidation: VMs on the least utilized non-empty PMs may only go to the most utilized
	 * non-full PMs, and every other VM keeps its host. Utilization here is absolute (used cores /
	 * cores), not relative to the cluster average.
	 */
	public OptimizationPlan[] getMigrationPermutationsConsolidation(DataCenter datacenter,
			DataCenter.Configuration configuration, 
			int maxNoMigrations, Integer timeout) {

		
		
		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		VirtualMachine[] vms = datacenter
				.getPlacedNonMigratingVirtualMachines(configuration);

		int no_pms = pms.length;
		int no_vms = vms.length;	

		// PMs with the highest relative CPU utilization that are not full
		Set<PhysicalMachine.Id> mostUtilizedPMs = new HashSet<>();
		
		// PMs with the lowest non-zero relative CPU utilization. Their VMs can be
		// consolidated into the most utilized PMs.
		Set<PhysicalMachine.Id> leastUtilizedPMs = new HashSet<>();
		
		// Empty and full PMs
		Set<PhysicalMachine.Id> emptyPMs = new HashSet<>();
		Set<PhysicalMachine.Id> fullPMs = new HashSet<>();
		
		double[] CPUUtil = new double[no_pms];
		
		// Calculate the util factor for all pms
		for (int i=0; i<no_pms; i++) {
			int noCPUCores = pms[i].getNrCPUCores();
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);

			CPUUtil[i] = (double) pmCpuCoresUtilization / pms[i].getNrCPUCores();
		}
		
		// Sort the values to select the utilization thresholds for least utiliazed and most utilized
		Arrays.sort(CPUUtil);
		
		// Set the threshold
		double leastUtilizedThreshold = Double.MIN_VALUE;
		int leastUtilizedCounter = 0;
		for (int i=0; i<no_pms; i++) {
			// Picks the second smallest nonzero utilization. The counter grows only on nonzero
			// values and equals 2 exactly once. With fewer than two loaded PMs, the threshold
			// stays at the smallest positive double, so in practice no PM is least utilized.
			if (CPUUtil[i] > 0 && ++leastUtilizedCounter == 2) {
				leastUtilizedThreshold = CPUUtil[i];
			}
		}
		
		// Set the threshold
		double mostUtilizedThreshold = Double.MAX_VALUE;
		int mostUtilizedCounter = 0;
		for (int i=no_pms-1; i>=0; i--) {
			// Picks the fourth highest value below 1.0, walking down from the top. For example,
			// for sorted [0, 0.2, 0.3, 0.5, 0.6, 0.75, 0.9, 1.0], this gives 0.5, and the loop
			// above gives 0.3. Most = {0.5, 0.6, 0.75, 0.9}, least = {0.2, 0.3}, empty = {0}, full
			// = {1.0}. With fewer than four such PMs, the threshold stays at Double.MAX_VALUE and
			// no PM is most utilized.
			if (CPUUtil[i] < 1.0 && ++mostUtilizedCounter == 4) {
				mostUtilizedThreshold = CPUUtil[i];
			}
		}
		
		

		
		// Find most utilized and least utilized PMs
		for (int i=0; i<no_pms; i++) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			
			double cpuUtil = pmCpuCoresUtilization / (double) pms[i].getNrCPUCores();
			
			// The order of the checks matters: when the two thresholds meet or cross, a PM
			// matching both goes to the most utilized set. PMs matching no branch are in no set,
			// and their VMs are frozen.
			if (cpuUtil >= mostUtilizedThreshold && cpuUtil < 1.0)
				mostUtilizedPMs.add(pms[i].getId());
			else if (cpuUtil <= leastUtilizedThreshold && cpuUtil > 0)
				leastUtilizedPMs.add(pms[i].getId());
			else if (cpuUtil == 0)
				emptyPMs.add(pms[i].getId());
			else if (cpuUtil >= 1.0)
				fullPMs.add(pms[i].getId());
		}
		System.out.println("Empty PMs: " + emptyPMs.toString());
		System.out.println("Full PMs: " + fullPMs.toString());
		System.out.println("Most utilized PMs (>" + mostUtilizedThreshold+"): " + mostUtilizedPMs.toString());
		System.out.println("Least utilized PMs(<" + leastUtilizedThreshold +"): " + leastUtilizedPMs.toString());
		
		store = new Store();

		// The cpu and mem capacity of the PMs in the dc
		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		
		// Domains containing the most utilized and the normally utilized PMs
		IntVar mostUtilizedPMsDomain = new IntVar(store, "mostUtilizedPMsDomain");
		IntVar normallyUtilizedPMsDomain = new IntVar(store, "normallyUtilizedPMsDomain");
		
		for (int i=0; i < no_pms; i++) {
			
			int noCPUCores = pms[i].getNrCPUCores();
			int memory = pms[i].getRAM();
			
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();
			
			// 1. Calculate pm CPU utilization
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			
			// A load fixed to 0 means an empty PM can receive nothing.
			if (emptyPMs.contains(pms[i].getId())) {
				pms_cpu[i] = new IntVar(store, "pms_cpu" + i, 0, 0);
				pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, 0);
			}
			else if (leastUtilizedPMs.contains(pms[i].getId())) {
				pms_cpu[i] = new IntVar(store, "pms_cpu" + i, 0, 0);
				pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, 0);
			}
			else {
				// The lower bound is the current load, so a PM that keeps its VMs can only gain
				// load, up to its core count.
				pms_cpu[i] = new IntVar(store, "pms_cpu" + i, pmCpuCoresUtilization, noCPUCores);
				pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, memory);
			}
			
			// 2. Check if pm is among the most utilized pms
			if (mostUtilizedPMs.contains(pms[i].getId()))
				mostUtilizedPMsDomain.addDom(i, i);
			
			//Select not full PMs as normally utilized
			if (mostUtilizedPMs.contains(pms[i].getId()))
				normallyUtilizedPMsDomain.addDom(i, i);
		}
		
		// The number of cores each vm requires
		int[] vms_cpu = new int[no_vms];
		// The RAM of each VM
		int[] vms_mem = new int[no_vms];
		
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();
			vms_mem[i] = vms[i].getRAM();
			
			vmIds[i] = vms[i].getId();
		}
		
		// no PM to consolidate into
		if (mostUtilizedPMsDomain.domain.isEmpty()) {
			return new OptimizationPlan[0];
		}
		
		int freezed=0;
		
		IntVar[] allocation = new IntVar[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			PhysicalMachine[] potentialHosts = datacenter
					.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = potentialHosts[0];
			
			// Get the number of the destination pm entry
			int hostNumber = pmsMap.get(host.getId());
			
			// Starts with an empty domain. Each branch below adds the values this VM may take.
			allocation[i] = new IntVar(store, "vm"+i);
			
			// If the VM placement is in a most utilized PM, do not migrate it
			if (mostUtilizedPMs.contains(host.getId())) {
			
				allocation[i].addDom(hostNumber, hostNumber);
				
				freezed++;
			}
			
			// If the VM placement is in a least utilized PM, allow consolidation into the
			// most utilized PM domain
			else if (leastUtilizedPMs.contains(host.getId())) {
				
				// The only choices are the most utilized PMs. The current host is not among them,
				// so staying is impossible.
				allocation[i].addDom(mostUtilizedPMsDomain.domain);
			}
			else
			{
				// Freeze the placement of this vm. 
				// Make it possible to assign the vm to the current host
				allocation[i].addDom(hostNumber, hostNumber);
				
				freezed++;
			}
		}
		
		System.out.println(freezed + " vms freezed");
		
		// Execute the bin packing constraint
		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);

		store.impose(binPackingCpu);
		store.impose(binPackingMem);
		
		// IntVar for keeping track of the initial host for the vms (for MigratoinPlan)
		IntVar[] vms_initmap = new IntVar[no_vms];
		
		for (int i=0; i < no_vms; i++) {
			// Get potential hosts
			PhysicalMachine[] potentialHosts = datacenter
					.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host=null;
			// Only VMs with a single host are mapped
			if (potentialHosts.length == 1) {
				host = potentialHosts[0];

				// Get the number of the destination pm entry
				int hostNumber = pmsMap.get(host.getId());

				vms_initmap[i] = new IntVar(store, "init_vm"+i, hostNumber, hostNumber);
				
			}
		}

		startTime = System.currentTimeMillis();
		
		SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation,
				null,

				new IndomainMin<IntVar>());
		
		// The budget is larger than in the other two methods.
		int credits = 2048;
		int backtracks = 1000;
		int maxDepth = 1000;
		CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);
		Search<IntVar> label = new DepthFirstSearch<IntVar>();
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		
		boolean result = label.labeling(store, select);
		
		stopTime = System.currentTimeMillis();
		long resultTime = stopTime - startTime;

		System.out.println("RESULT time: " +resultTime +" ms");

		ArrayList<OptimizationPlan> list = new ArrayList<>();
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			
			// Only the first value of each VM's solution domain is used as destination
			
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j = 0; j < no_vms; j++) {
				PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
				Domain domain = label.getSolution(i)[j];
				
				int pmNo = domain.valueEnumeration().nextElement();

				
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];

				if (!source.getValue().equals(destination.getValue())) {
					OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					builder.add(migration);
				}
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}
		
		return list.toArray(new OptimizationPlan[list.size()]);

	}

	private OptimizationPlan selectPlan(DataCenter datacenter,DataCenter.Configuration configuration,
										OptimizationPlan[] plans) {

		OptimizationPlan candidatePlan = null;
		// Starts from the cost of the current configuration, so only a plan that is strictly
		// cheaper is chosen. The result is null when no plan improves, including when plans is
		// empty. On equal cost, the earlier plan is kept.
		double minScore = configurationCostFunction.getCost(datacenter, configuration);
		
		for (OptimizationPlan plan : plans) {
			DataCenter.Configuration planConfiguration = 
					DataCenter.Configuration.enact(configuration, plan);
			double candidateScore = 
					configurationCostFunction.getCost(datacenter, planConfiguration);
			
			if (candidateScore < minScore) {
				candidatePlan = plan;
				minScore = candidateScore;
			}
		}
		
		return candidatePlan;
	}
	
	@Override
	public OptimizationPlan getOptimizationPlan(
										DataCenter datacenter, 
										DataCenter.Configuration configuration) {
		
		// Each iteration searches from the configuration left by the previous plan. The loop ends
		// when the terminator says so or when no plan lowers the cost.
		IterativeOptimizationAlgorithm.Terminator terminator = terminatorFactory.getInstance();
		
		ArrayList<OptimizationPlan> planList = new ArrayList<>();
		DataCenter.Configuration iterationConfiguration = configuration;
		
		while (!terminator.terminate()) {

			// One migration per iteration in CP migration
			int maxNoMigrations = 1;
			
			// No timeout, ie. no limit for how long it should run
			Integer timeout = null;
			
			OptimizationPlan[] plans = getMigrationPermutationsConsolidation(datacenter, iterationConfiguration, maxNoMigrations, timeout);
			OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);
			
			if (plan == null)
				break;
			
			planList.add(plan);
			DataCenter.Configuration planConfiguration = DataCenter.Configuration
					.enact(iterationConfiguration, plan);
			// Later iterations must see the enacted moves, or they would propose the same
			// migrations again.
			iterationConfiguration = planConfiguration;
		}
		
		OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
		return OptimizationPlan.merge(plans);
	}	
}
