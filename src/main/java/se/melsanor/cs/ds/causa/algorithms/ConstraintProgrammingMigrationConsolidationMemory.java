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
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class ConstraintProgrammingMigrationConsolidationMemory extends AbstractIterativeOptimizationAlgorithm {
	
	private Store store;
	
	/**
	 * Use default factory terminator with limit 1
	 */
	public ConstraintProgrammingMigrationConsolidationMemory(GlobalCostFunction configurationCostFunction) {
		super(configurationCostFunction, new IterationLimitTerminator.Factory(1));
	}
	
	public ConstraintProgrammingMigrationConsolidationMemory(GlobalCostFunction configurationCostFunction, 
			Terminator.Factory terminatorFactory) {
		super(configurationCostFunction, terminatorFactory);
	}
	
	public OptimizationPlan[] getMigrationPermutationsConsolidation(DataCenter datacenter,
			Configuration configuration, int maxNoMigrations, Integer timeout) {

		double CPU_BOUNDED_THRESHOLD = 0.95;
		
		// fetch data
		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

		int no_pms = pms.length;
		int no_vms = vms.length;
		
		// classify pms in 5 groups: 
		//
		//			- empty: PMs with ZERO utilization
		// 			- full: Full utilized PMs
		//			- least utilized
		// 			- most utilized
		// 			- cpu intensive
		
		Set<PhysicalMachine.Id> mostUtilizedPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> leastUtilizedPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> emptyPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> fullPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> cpuBoundedPMs = new HashSet<PhysicalMachine.Id>();
	
		double CPUUtil[] = new double[no_pms];
		double RAMUtil[] = new double[no_pms];
		
		// calculate utilization
		for (int i =0; i< no_pms; i++ ) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			
			int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			int pmRamUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
			
			CPUUtil[i] = (double) pmCpuCoresUtilization / pms[i].getNrCPUCores();
			RAMUtil[i] = (double) pmRamUtilization / pms[i].getRAM();

		}
		

		// determine least utilized pms 
		// this threshold is the RAM utilization of the least utilized PM that is not empty.
		// PM indexes in the order of their RAM utilization, so that each keeps its own CPU utilization
		Integer[] byRAMUtil = new Integer[no_pms];
		for (int i =0; i< no_pms; i++ ) {
			byRAMUtil[i] = i;
		}
		Arrays.sort(byRAMUtil, (a, b) -> Double.compare(RAMUtil[a], RAMUtil[b]));
		// MIN_VALUE is the smallest positive double. If all PMs are empty, no PM can satisfy
		// ramUtil > 0 and ramUtil <= threshold.
		double leastUtilizedThreshold = Double.MIN_VALUE;
		int leastUtilizedCounter = 0;
		int cpuNeeded = 0;
		int ramNeeded = 0;
		for (int i =0; i< no_pms; i++ ) {
			
			// skip empty PMs
			if (RAMUtil[byRAMUtil[i]] > 0) {
				leastUtilizedCounter++;
				// summarize cpu and ram needed by migration
				cpuNeeded += pms[byRAMUtil[i]].getNrCPUCores(); 
				ramNeeded += pms[byRAMUtil[i]].getRAM();
				
				// Stops at the first non-empty PM, so the threshold is the lowest non-zero RAM
				// utilization. Every PM tied at that value is classified as least utilized.
				if(leastUtilizedCounter == 1) {
					leastUtilizedThreshold = RAMUtil[byRAMUtil[i]];
					break;
				}
				
			}
		}
		
		
		// determine most utilized pms
		// pm can be most utilized if:
		//		- it is not full (ram utilization should be less than 1)
		//		- it is not CPU bounded (CPU utilization should be less than CPU_BOUNDED_THRESHOLD)

		double mostUtilizedThreshold = Double.MAX_VALUE;
		int mostUtilizedCounter = 0;
		int cpuAvailable = 0;
		int ramAvailable = 0;
		// the threshold is the RAM utilization of the fourth most utilized PM (or lower) that is neither full nor CPU bounded
		for (int i = no_pms-1 ; i >= 0; i-- ) {
			// a pm can be:
			//	a. full	
			//	b. cpuBounded
			//  c. free
			if(RAMUtil[byRAMUtil[i]] < 1 && CPUUtil[byRAMUtil[i]] < CPU_BOUNDED_THRESHOLD ){
				// Walks from the highest RAM utilization down, skipping full and CPU-bounded PMs.
				// Example: RAM 1.0, 0.9, 0.5, 0.3, 0.3 with CPU under 0.95 gives 0.3, the fourth
				// eligible value. If no PM qualifies, the value stays MAX_VALUE, the target domain
				// stays empty and no plans are returned.
				mostUtilizedThreshold = RAMUtil[byRAMUtil[i]];
			
				if(++mostUtilizedCounter == 4)
							break;
			}
		}
		
		// classify PMs	
		for (int i =0; i< no_pms; i++ ) {
		
				VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
		
				int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
				int pmRAMUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
				
				double cpuUtil = (double) pmCpuCoresUtilization / pms[i].getNrCPUCores();
				double ramUtil = (double) pmRAMUtilization / pms[i].getRAM();
					
				// The least-utilized test comes first, so a PM at the lowest non-zero RAM share is
				// emptied even if it is also CPU bounded. The final branch collects every
				// remaining PM, whatever the most-utilized threshold is.
				if(ramUtil <= leastUtilizedThreshold && ramUtil > 0) {
					leastUtilizedPMs.add(pms[i].getId());
				} else if (ramUtil == 0 && cpuUtil == 0) { // empty PM with zero utilization
					emptyPMs.add(pms[i].getId());
				} else if (ramUtil == 1 ){ // full PM
					fullPMs.add(pms[i].getId());
				} else if (ramUtil < 1 && cpuUtil >= CPU_BOUNDED_THRESHOLD ){
					cpuBoundedPMs.add(pms[i].getId());
				} else {
					mostUtilizedPMs.add(pms[i].getId());
				}
				
		}
		
		System.out.println("Empty PMs: " + emptyPMs.toString());
		System.out.println("Full PMs: " + fullPMs.toString());
		System.out.println("CPU bounded PMs (CPU >=" + CPU_BOUNDED_THRESHOLD + "): " + cpuBoundedPMs.toString());
		System.out.println("Most utilized PMs (RAM >" + mostUtilizedThreshold + "): " + mostUtilizedPMs.toString());
		System.out.println("Least utilized PMs(RAM <" + leastUtilizedThreshold +"): " + leastUtilizedPMs.toString());
		
		// constraint stores
		store = new Store();

		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
	
		// map pm id to cardinal number
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<PhysicalMachine.Id, Integer>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		
		IntVar mostUtilizedPMsDomain = new IntVar(store, "mostUtilizedPMsDomain");
		IntVar normallyUtilizedPMsDomain = new IntVar(store, "normallyUtilizedPMsDomain");
		int noCPUCores, memory, pmRamUtilization;

		for (int i =0; i< no_pms; i++ ) {
			noCPUCores = pms[i].getNrCPUCores();  // PM's CPU cores
			memory = pms[i].getRAM(); // PM's RAM
			
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();
			
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			pmRamUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
			
			// determine CPU and RAM domains for pms
			if ( emptyPMs.contains(pms[i].getId()) ) { // empty pms
				pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, 0); 
				pms_mem[i] = new IntVar(store, "pm_mem"+i, 0, 0); 
			} else if ( leastUtilizedPMs.contains(pms[i].getId()) ) { // least utilized pms
				// Forcing the load to zero makes bin packing move every VM away from this PM.
				pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, 0);  // no CPU load left, its VMs migrate away
				pms_mem[i] = new IntVar(store, "pm_mem"+i, 0, 0);  // no RAM load left, its VMs migrate away
			
			} else { // normal pms
				pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, noCPUCores); // CPU can be untouched
				// VMs on normal PMs are frozen, so a normal PM's RAM load can only stay the same
				// or grow by VMs moved in from least-utilized PMs.
				pms_mem[i] = new IntVar(store, "pm_mem"+i, pmRamUtilization, memory); // RAM should be at least as much as it is used now
			}
			
			// most utilized PMs domain: RAM utilization at or above threshold but not full
			if ( (double) pmRamUtilization / memory >= mostUtilizedThreshold && pmRamUtilization < memory ) {
				mostUtilizedPMsDomain.addDom(i, i);
			}
			
			// normally utilized PMs domain (same condition)
			if ( (double) pmRamUtilization / memory >= mostUtilizedThreshold && pmRamUtilization < memory) {
				normallyUtilizedPMsDomain.addDom(i, i);
			}

		}
		
		// vms information required by constraints
		int[] vms_cpu = new int[no_vms];
		int[] vms_mem = new int [no_vms];
		// map vm id to VirtualMachine.Id
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		for (int i=0; i<no_vms; i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();
			vms_mem[i] = vms[i].getRAM();
			vmIds[i] = vms[i].getId();
		}
		
		// no PM to consolidate into
		if (mostUtilizedPMsDomain.domain.isEmpty()) {
			return new OptimizationPlan[0];
		}
		
		int freezed = 0;
		
		// vm allocation vector
		IntVar[] allocation = new IntVar[no_vms];
		for (int i=0; i<no_vms; i++) {		
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
		
			// we assume that each VM is hosted on only one physical machine
			PhysicalMachine host = potentialHosts[0];
		
			// vms are mapped in the same sequence as vm_id. pmsMap maps pm_id to cardinal number of pm.
			int hostNumber =  pmsMap.get(host.getId());
			allocation[i] = new IntVar(store, "vm"+i);
			
			// select domain for corresponding VMs
			// 	- if the VM is on the most utilized PM --> freeze.
			//  - if on least utilized PM then move. In this case the VM move on the most utilized PM domain.
			//	- if on NUP then freeze.
			if(mostUtilizedPMs.contains(host.getId())) {
				allocation[i].addDom(hostNumber, hostNumber); // freeze
				freezed++;
			} else if (leastUtilizedPMs.contains(host.getId())) { 
				// These VMs may land on any PM in the consolidation domain. Bin packing against
				// the CPU and RAM capacities decides which placements are feasible.
				allocation[i].addDom(mostUtilizedPMsDomain.domain);
			} else {
				allocation[i].addDom(hostNumber, hostNumber); // freeze
				freezed++;
			}
			
		}
		
		System.out.println(freezed + " vms freezed");
	
		// Offset 0 means allocation values are PM indexes, the same indexes used for pms_cpu,
		// pms_mem and pmIds. Each bin's load must equal the summed sizes of the VMs assigned to
		// it.
		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);
	
		store.impose(binPackingCpu);
		store.impose(binPackingMem);
		
		// initial VM mapping
		IntVar[] vms_initmap = new IntVar[no_vms];
		for (int i=0; i<no_vms; i++) {	
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
		
			PhysicalMachine host = null;
			// Only VMs with exactly one host get an initial mapping. The plan loop reads an entry
			// for every VM.
			if (potentialHosts.length == 1) {
				host = potentialHosts[0];
		
				int hostNumber =  pmsMap.get(host.getId());			
				vms_initmap[i] = new IntVar(store, "init_vm"+i,hostNumber, hostNumber);
			}
		}
		
		// perform a search over all possible VM migrations.
		SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation, null, new IndomainMin<IntVar>());
				
		int credits = 2048;
		int backtracks = 1000;
		int maxDepth = 1000;
		// The credit search limits how much of the tree is explored: 2048 credits, 1000
		// backtracks, depth 1000. Results may therefore be a subset of the feasible placements.
		CreditCalculator<IntVar> credit = new CreditCalculator<IntVar>(credits, backtracks, maxDepth);
		Search<IntVar> label = new DepthFirstSearch<IntVar>();
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		
		// Every solution found is kept so that each one can become a candidate plan.
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		
		label.labeling(store, select);
		
		ArrayList<OptimizationPlan> list = new ArrayList<OptimizationPlan>();

		// build a plan from every solution found in the search
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			
			// for every vm compare the initial and the new allocation
			for (int j = 0; j < no_vms; j++) {
				
				// get initial allocation
				PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
								
				// get new allocation
				Domain domain = label.getSolution(i)[j];
				int pmNo = domain.valueEnumeration().nextElement();

				
				PhysicalMachine.Id destination = pmIds[pmNo];
				
				VirtualMachine.Id vm = vmIds[j];
				
				// if source != destination
				if (!source.getValue().equals(destination.getValue())) {
				
					OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					
					builder.add(migration);
				
				}
			
			}
			
			// construct a plan
			OptimizationPlan plan = builder.constructOptimizationPlan();
			
			list.add(plan);
		}
		
		return list.toArray(new OptimizationPlan[list.size()]);
	}

	private OptimizationPlan selectPlan(DataCenter datacenter, Configuration configuration, OptimizationPlan[] plans) {
		OptimizationPlan candidatePlan = null;
		// Starting from the current cost means only a strictly cheaper plan is chosen; ties keep
		// the earlier plan. Returns null when no plan improves the cost.
		double minScore = configurationCostFunction.getCost(datacenter, configuration);
		for (OptimizationPlan plan : plans) {
			Configuration planConfiguration = Configuration.enact(configuration, plan);
			double candidateScore = configurationCostFunction.getCost(datacenter, planConfiguration);
			if (candidateScore < minScore) {
				candidatePlan = plan;
				minScore = candidateScore;
			}
		}
		return candidatePlan;
	}

	@Override
	public OptimizationPlan getOptimizationPlan(DataCenter datacenter, Configuration configuration) {
		Terminator terminator = terminatorFactory.getInstance();
		ArrayList<OptimizationPlan> planList = new ArrayList<OptimizationPlan>();
		Configuration iterationConfiguration = configuration;
		// Each round plans from the configuration left by the previous plan. The loop stops early
		// when no improving plan exists, and the collected plans are merged into one.
		while (!terminator.terminate()) {
			int maxNoMigrations = 1;
			Integer timeout = null;
			OptimizationPlan[] plans = getMigrationPermutationsConsolidation(datacenter, iterationConfiguration, maxNoMigrations, timeout);
			OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);
			if (plan == null) {
				break;
			}
			else {
				planList.add(plan);
				Configuration planConfiguration = Configuration.enact(iterationConfiguration, plan);
				iterationConfiguration = planConfiguration;
			}
		}
		OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
		return OptimizationPlan.merge(plans);
	}

}
