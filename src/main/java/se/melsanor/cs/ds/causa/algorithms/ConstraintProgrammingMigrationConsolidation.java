/*
 * Searches for VM migration plans that consolidate a data center by moving VMs off its least
 * CPU-utilized physical machines onto its most utilized ones, then keeps the plan that lowers a
 * global cost. getMigrationPermutationsConsolidation ranks PMs by CPU-core utilization, builds a
 * JaCoP model with CPU and memory bin packing over PM indices, and turns each allocation the
 * credit-limited search finds into a plan of migrations. selectPlan scores those plans with the
 * cost function. getOptimizationPlan repeats enumerate, select and enact on the evolving
 * configuration until its terminator stops or no plan improves, then merges the chosen plans.
 */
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

public class ConstraintProgrammingMigrationConsolidation extends AbstractIterativeOptimizationAlgorithm {


	/**
	 * Constraint store, replaced on each call to getMigrationPermutationsConsolidation, so it
	 * holds only the model of the latest call.
	 */
	private Store store;

	public ConstraintProgrammingMigrationConsolidation(final GlobalCostFunction configurationCostFunction) {
		// Uses an iteration-limit terminator factory built with 1 to bound the loop in
		// getOptimizationPlan.
		super(configurationCostFunction,
				new IterationLimitTerminator.Factory(1) );
	}

	public ConstraintProgrammingMigrationConsolidation(final GlobalCostFunction configurationCostFunction, final Terminator.Factory terminatorFactory) {
		super(configurationCostFunction, terminatorFactory);
	}

	public OptimizationPlan[] getMigrationPermutationsConsolidation(final DataCenter datacenter,
			final DataCenter.Configuration configuration,
			final int maxNoMigrations,
			final Integer timeout) {

		final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		// Only these VMs become bin-packing items and get allocation variables.
		final VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

		final int no_pms = pms.length;
		final int no_vms = vms.length;

		// Split PMs into categories
		final Set<PhysicalMachine.Id> mostUtilizedPMs= new HashSet<PhysicalMachine.Id>();
		final Set<PhysicalMachine.Id> leastUtilizedPMs= new HashSet<PhysicalMachine.Id>();
		final Set<PhysicalMachine.Id> emptyPMs = new HashSet<PhysicalMachine.Id>();
		final Set<PhysicalMachine.Id> fullPMs = new HashSet<PhysicalMachine.Id>();


		// Find out thresholds
		final double [] CPUUtil = new double[no_pms];
		for(int i=0;i<no_pms;i++) {
			final int noCPUCores = pms[i].getNrCPUCores();
			final VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			final int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			// Utilization is used cores over core count, so 6 of 8 cores gives 0.75, and 1 or more
			// counts as full.
			CPUUtil[i] = (double)pmCpuCoresUtilization/pms[i].getNrCPUCores(); 
		}
		// Sorting ascending lets the threshold scans count positions, but it loses which PM each
		// value belongs to, so the classification loop recomputes utilization per PM.
		Arrays.sort(CPUUtil);

		// Ends as the second-lowest non-zero utilization, e.g. sorted [0.1, 0.2, 0.4, 0.6, 0.7,
		// 0.8, 0.9, 1.0] gives 0.2; with fewer than two non-zero PMs it stays the smallest
		// positive double.
		double leastUtilizedThreshold = Double.MIN_VALUE;
		int leastUtilizedCounter=0;
		for(int i=0;i<no_pms;i++) {	
			if(CPUUtil[i]>0) {
				if(++leastUtilizedCounter==2){
					leastUtilizedThreshold = CPUUtil[i] ;
				}
			}
		}

		// Ends as the fourth-highest utilization below 1; the same example gives 0.6 (after 0.9,
		// 0.8, 0.7). With fewer than four PMs below 1 it stays Double.MAX_VALUE, no PM is most
		// utilized and the method returns no plans.
		double mostUtilizedThreshold = Double.MAX_VALUE;
		int mostUtilizedCounter=0;
		for(int i=no_pms-1;i>=0;i--) {
			if(CPUUtil[i]<1) {
				if(++mostUtilizedCounter==4){
					mostUtilizedThreshold = CPUUtil[i];}
			}
		}

		for(int i=0;i<no_pms;i++) {
			final VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			final int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			final double cpuUtil = (double)pmCpuCoresUtilization/pms[i].getNrCPUCores();
			// Tests run in this order, so the most-utilized test wins; in the example 0.6 to 0.9
			// are most utilized, 0.1 and 0.2 least utilized, 1.0 full, and 0.4 lands in no set.
			if (cpuUtil >= mostUtilizedThreshold &&
					cpuUtil<1){
				mostUtilizedPMs.add(pms[i].getId());
			}
			else if (cpuUtil<=leastUtilizedThreshold &&
					cpuUtil>0){	
				leastUtilizedPMs.add(pms[i].getId());
			}
			else if (cpuUtil==0) {
				emptyPMs.add(pms[i].getId());
			}
			else if (cpuUtil>=1) {
				fullPMs.add(pms[i].getId());
			}
		}
		System.out.println("Empty PMs: " + emptyPMs.toString());
		System.out.println("Full PMs: " + fullPMs.toString());
		System.out.println("Most utilized PMs (>" + mostUtilizedThreshold + "): " + mostUtilizedPMs.toString());
		System.out.println("Least utilized PMs(<" + leastUtilizedThreshold + "): " + leastUtilizedPMs.toString());


		store = new Store();

		final IntVar[] pms_cpu = new IntVar[no_pms];
		final IntVar[] pms_mem = new IntVar[no_pms];
		final HashMap<PhysicalMachine.Id,Integer> pmsMap = new HashMap<PhysicalMachine.Id, Integer>();
		final PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];

		// Starts with an empty domain; the loop below adds each most-utilized PM index, and the
		// result is the destination set for VMs that may move.
		final IntVar mostUtilizedPMsDomain = new IntVar(store,"mostUtilizedPMsDomain");
		final IntVar normallyUtilizedPMsDomain  = new IntVar(store,"normallyUtilizedPMsDomain" );


		//Initialization for CPU and Mem Bin packing
		//Simply no CPU and memory cores as each core is size 1
		for(int i=0;i<no_pms;i++) {
			final int noCPUCores = pms[i].getNrCPUCores();
			final int memory = pms[i].getRAM();

			pmsMap.put(pms[i].getId(),i);
			pmIds[i] = pms[i].getId();

			final VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			final int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);

			// Empty and least-utilized PMs get a load fixed at 0, so the bin packing admits no
			// item there; this is what forces VMs off least-utilized PMs.
			if(emptyPMs.contains(pms[i].getId())){
				pms_cpu[i] = new IntVar(store,"pms_cpu" + i,0,0);
				pms_mem[i] = new IntVar(store,"pm_mem" + i,0,0);
			}
			else if(leastUtilizedPMs.contains(pms[i].getId())) {
				pms_cpu[i] = new IntVar(store,"pms_cpu" + i,0,0);
				pms_mem[i] = new IntVar(store,"pm_mem" + i,0,0);	
			}
			else {
				// Other PMs may carry between their current core usage and their core count, and
				// up to their RAM.
				pms_cpu[i] = new IntVar(store,"pms_cpu" + i,pmCpuCoresUtilization,noCPUCores);
				pms_mem[i] = new IntVar(store,"pm_mem" + i,0,memory);
			}

			if(mostUtilizedPMs.contains(pms[i].getId())) {
				mostUtilizedPMsDomain.addDom(i,i);
			}

			if (mostUtilizedPMs.contains(pms[i].getId())) {
				normallyUtilizedPMsDomain.addDom(i,i);
			}
		}


		final int [] vms_cpu = new int[no_vms];
		final int [] vms_mem = new int[no_vms];
		final VirtualMachine.Id [] vmIds = new VirtualMachine.Id[no_vms];
		for(int i=0;i<no_vms;i++) {
			vms_cpu[i] = vms[i].getNrCPUCores();	
			vms_mem[i] = vms[i].getRAM();
			vmIds[i] = vms[i].getId();

		}

		// no PM to consolidate into
		if (mostUtilizedPMsDomain.domain.isEmpty()) {
			return new OptimizationPlan[0];
		}

		int freezed= 0;
		final IntVar[] allocation = new IntVar[no_vms];
		for(int i=0;i<no_vms;i++) {

			final PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			// Only the first potential host is used as the VM's current bin.
			PhysicalMachine host = potentialHosts[0];// only for one host

			final int hostNumber = pmsMap.get(host.getId());
			allocation[i] = new IntVar(store, "vm" + i);
			// VMs not on a least-utilized PM are pinned to their current host index; only VMs on
			// least-utilized PMs may take any most-utilized PM index.
			if (mostUtilizedPMs.contains(host.getId())) {  /// if the host exist in most utilized PMs  hosts
				allocation[i].addDom(hostNumber,hostNumber);
				freezed++;
			}
			else if(leastUtilizedPMs.contains(host.getId())){
				// VMs on least utilized PMs may move to any most utilized PM
				allocation[i].addDom(mostUtilizedPMsDomain.domain);
			}
			else {
				allocation[i].addDom(hostNumber,hostNumber);
				freezed++;
			}
		}
		
		System.out.println(freezed + " vms freezed");
		// Offset 0 makes allocation value i mean bin i, the PM at index i; both constraints share
		// the allocation variables, so a placement must fit cores and memory at once.
		final Constraint binPackingCpu = new Binpacking(allocation,pms_cpu,vms_cpu,0);
		final Constraint binPackingMem = new Binpacking(allocation,pms_mem,vms_mem,0);

		store.impose(binPackingCpu);
		store.impose(binPackingMem);

		// Holds each VM's current PM index as a fixed variable, read back as the migration source;
		// an entry is filled only when the VM has exactly one potential host.
		final IntVar[] vms_initmap = new IntVar[no_vms];
		// map of the VM to the physical Machine
		// the initital placement map
		for(int i=0;i<no_vms;i++) {
			final PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
			PhysicalMachine host = null;
			if(potentialHosts.length == 1) {
				host = potentialHosts[0];
				final int hostNumber = pmsMap.get(host.getId());
				vms_initmap[i] = new IntVar(store,"init_vm" + i,hostNumber,hostNumber);
			}
		}

		// Labels the allocation variables in array order, with no comparator, and tries the lowest
		// PM index first.
		final SelectChoicePoint<IntVar> select=
				new SimpleSelect<IntVar>(allocation,
						null, 
						new IndomainMin<IntVar>());

		final int credits = 2048;
		final int backtracks = 1000;
		final int maxDepth = 1000;
		// Bounds the search with 2048 credits, 1000 backtracks and depth 1000, so a large model
		// may yield only part of its solutions.
		final CreditCalculator<IntVar> credit = new CreditCalculator<IntVar>(credits, backtracks, maxDepth);

		final Search<IntVar> label = new DepthFirstSearch<IntVar>();
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);

		// Find all soln
		label.getSolutionListener().searchAll(true);
		// With searchAll and recordSolutions, every solution found is kept so each can become a
		// plan below.
		label.getSolutionListener().recordSolutions(true);

		label.labeling(store, select);

		final ArrayList<OptimizationPlan> list = new ArrayList<OptimizationPlan>();
		// Recorded solutions are numbered from 1, and entry j of a solution is the domain of
		// allocation[j] because allocation is the labelled array.
		for (int i=1; i<=label.getSolutionListener().solutionsNo(); i++) {
			final OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j=0; j<no_vms; j++) {

				final PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];		
				final Domain domain = label.getSolution(i)[j];
				// A solution domain holds a single value, so its first element is the assigned PM
				// index.
				final int pmNo = domain.valueEnumeration().nextElement();
				final PhysicalMachine.Id destination = pmIds[pmNo];
				final VirtualMachine.Id vm = vmIds[j];
				// Compares id values, so only VMs assigned to a different PM become migrations;
				// pinned VMs add none.
				if (!source.getValue().equals(destination.getValue())) {
					final OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
					builder.add(migration);
				}
			}	

			final OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}

		return list.toArray(new OptimizationPlan[list.size()]);
	}

	/**
	 * Keeps the plan whose enacted configuration costs strictly less than both the current
	 * configuration and every earlier plan; returns null when plans is empty or none improves, and
	 * ties keep the earlier plan.
	 */
	private OptimizationPlan selectPlan(final DataCenter datacenter, final DataCenter.Configuration configuration, final OptimizationPlan[] plans) {
		OptimizationPlan candidatePlan = null;
		double minScore = configurationCostFunction.getCost(datacenter, configuration);
		for (final OptimizationPlan plan : plans) {
			final DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(configuration, plan);
			final double candidateScore = configurationCostFunction.getCost(datacenter, planConfiguration);
			if (candidateScore < minScore) {
				candidatePlan = plan;
				minScore = candidateScore;
			}
		}
		return candidatePlan;
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {

		final Terminator terminator = terminatorFactory.getInstance();
		final ArrayList<OptimizationPlan> planList = new ArrayList<OptimizationPlan>();
		DataCenter.Configuration iterationConfiguration = configuration;

		// Each round enumerates plans on the configuration left by the previous round, so chosen
		// migrations build on each other.
		while (!terminator.terminate()) {
			final int maxNoMigrations = 1;
			final Integer timeout = null;
			final OptimizationPlan[] plans = getMigrationPermutationsConsolidation(datacenter, iterationConfiguration, maxNoMigrations, timeout);
			final OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);
			// A round with no improving plan ends the loop regardless of the terminator.
			if (plan == null) {
				break ;
			}
			else {
				planList.add(plan);
				final DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(iterationConfiguration, plan);
				iterationConfiguration = planConfiguration;
			}
		}

		final OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
		// Combines the per-round plans into the single plan returned.
		return OptimizationPlan.merge(plans);
	}	

}
