/*
 * Places unplaced virtual machines in batches, each solved by a JaCoP bin-packing search that
 * fills physical machines already in use before empty ones. getOptimizationPlan cuts the unplaced
 * VMs into slices of the configured size and solves each with getPartialOptimizationPlan. It
 * appends each batch's placements and enacts them on the configuration, so later batches see
 * earlier ones as hosted. Within a batch, machines are classed as full, in use or empty; hosted
 * non-migrating VMs are pinned to their current machine index, and new VMs go to in-use machines,
 * and also to empty ones when in-use capacity is not ample. The credit-limited search's solutions
 * are scored with the injected global cost function and the cheapest is kept.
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
import org.jacop.search.IndomainRandom;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class ConstraintProgrammingPlacementConsolidationMemory implements OptimizationAlgorithm {
	
	private final Machine.Selector selector;
	private final LocalCostFunction costFunction;
	private final GlobalCostFunction configurationCostFunction;
	private Store store; 
	/**
	 * Number of VMs solved per search; the batch count divides by it and the slice bounds multiply
	 * by it, so it needs to be positive.
	 */
	private final int NUMBER_OF_PLACEMENTS_IN_ITERATION;
	
	public ConstraintProgrammingPlacementConsolidationMemory(final Machine.Selector selector, 
			final LocalCostFunction costFunction, 
			final GlobalCostFunction configurationCostFunction,
			int nrPlacementPerStep) {
		this.selector = selector;
		this.costFunction = costFunction;	
		this.configurationCostFunction = configurationCostFunction;
		this.NUMBER_OF_PLACEMENTS_IN_ITERATION = nrPlacementPerStep;
	}

	@Override
	public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {
		
		VirtualMachine[] all_vms_to_place = datacenter.getUnplacedVirtualMachines(configuration);
		
		OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
				
		// Example: 10 VMs with batch size 4 give ceil(2.5) = 3 batches, covering [0,4), [4,8) and
		// [8,10).
		int noIterations = (int) Math.ceil((double)all_vms_to_place.length / NUMBER_OF_PLACEMENTS_IN_ITERATION);
		
		for (int i=0; i<noIterations; i++) {
			int firstVM = i * NUMBER_OF_PLACEMENTS_IN_ITERATION;
			int lastVM;
			// The last slice is clamped to the array length, so it can be shorter than the batch
			// size.
			if (all_vms_to_place.length - firstVM > NUMBER_OF_PLACEMENTS_IN_ITERATION) {
				lastVM = firstVM + NUMBER_OF_PLACEMENTS_IN_ITERATION;
			} else lastVM = all_vms_to_place.length;
			
			VirtualMachine[] vms_to_place = Arrays.copyOfRange(all_vms_to_place, firstVM, lastVM);
			
			OptimizationPlan partialPlan = 
					getPartialOptimizationPlan(datacenter, configuration, vms_to_place);
			
			// A batch with no solution yields EMPTY, adding nothing, and its VMs stay unplaced.
			builder.addAll(partialPlan.getActions());
			// Enacting before the next batch makes this batch's VMs count as hosted and raises
			// their machines' loads; without it the next batch would compete for capacity already
			// taken.
			configuration = DataCenter.Configuration.enact(configuration, partialPlan);
		}
		
		return builder.constructOptimizationPlan();
	}
	
	public OptimizationPlan getPartialOptimizationPlan(
			DataCenter datacenter, 
			DataCenter.Configuration configuration, 
			VirtualMachine[] vms_to_place) {
		
		//get all PMs and placed VMs
		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		// These are the VMs pinned to their current machine in the model below.
		VirtualMachine[] hosted_vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);
		// all_vms = hosted_vms + vms_to_place
				
		if (vms_to_place.length < 1)
			return OptimizationPlan.EMPTY;
		
		// Totals for all hosted VMs, on any machine, plus the batch feed the capacity test that
		// decides placeOnEmpty.
		int assignedCPUCores = VirtualMachine.getNrCPUCores(hosted_vms);
		int neededCPUCores =  VirtualMachine.getNrCPUCores(vms_to_place);
		
		int assignedRAM = VirtualMachine.getRAM(hosted_vms);
		int neededRAM = VirtualMachine.getRAM(vms_to_place);
		
		final int no_pms = pms.length;
		final int no_vms = hosted_vms.length + vms_to_place.length;
		
		//get a list of the empty/full/others PMs, in order to place vms on the others (and on the empty ones if needed)
		Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> targetPMs = new HashSet<PhysicalMachine.Id>();
		Set<PhysicalMachine.Id> emptyPMs = new HashSet<PhysicalMachine.Id>();
		int memoryCapacityOnTargetPMs = 0;
		int cpuCoresOnTargetPMs = 0;
		
		for (int i=0; i<no_pms; i++) {
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			double cpuUtil = pms[i].getCPUCoreUtilizationRatio(vmsOnPm);
			double ramUtil = pms[i].getRAMUtilizationRatio(vmsOnPm);
			
			// A machine whose RAM or CPU-core ratio exceeds 0.99 is full. Otherwise any machine
			// hosting a VM is a target, and the rest are empty. Target sums add total capacity,
			// not free capacity.
			if (ramUtil > 0.99 || cpuUtil > 0.99) {
				overutilizedPMs.add(pms[i].getId());
			} else if (vmsOnPm.length > 0) {
				targetPMs.add(pms[i].getId());
				memoryCapacityOnTargetPMs += pms[i].getRAM();
				cpuCoresOnTargetPMs += pms[i].getNrCPUCores();
			} else {
				emptyPMs.add(pms[i].getId());
			}
		}
		
		System.out.println("Full PMs: " + overutilizedPMs.toString());
		System.out.println("Target PMs: " + targetPMs.toString());
		System.out.println("Empty PMs: " + emptyPMs.toString());
		System.out.println("Memory on target PMs: " + memoryCapacityOnTargetPMs);
		System.out.println("Memory needed: " + (assignedRAM + neededRAM));
		System.out.println("CPU on target PMs: " + cpuCoresOnTargetPMs);
		System.out.println("CPU needed: " + (assignedCPUCores + neededCPUCores));
		
		boolean placeOnEmpty;
		// Empty machines stay closed only if the targets' total RAM and total cores both exceed
		// twice what hosted plus new VMs need. Example: 64 GB of target RAM against 30 GB needed
		// and 32 cores against 15 gives false; 34 GB needed gives true.
		if (memoryCapacityOnTargetPMs > 2 * (assignedRAM + neededRAM) && cpuCoresOnTargetPMs > 2 * (assignedCPUCores + neededCPUCores)) {
			placeOnEmpty = false;
		} else placeOnEmpty = true;
		
		System.out.println("placeOnEmpty: " + placeOnEmpty);
		
		store = new Store();
				
		//for each PM, determine the CPU cores and memory bounds
		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		
		/**
		 * a hashmap to pair the PM IDs with their index,
		 * used to look up the index of a VM's current host
		 */
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<PhysicalMachine.Id, Integer>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		
		// Created with empty domains and used as sets of machine indices. addDom adds each index,
		// and the sets are later copied into each new VM's allocation domain.
		IntVar targetPMsDomain = new IntVar(store, "targetPMsDomain");
		IntVar emptyPMsDomain = new IntVar(store, "emptyPMsDomain");
		
		for (int i = 0; i < no_pms; i++) {
			int noCPUCores = pms[i].getNrCPUCores();
			int totalMemory = pms[i].getRAM();
			
			VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
			int allocatedMemory = PhysicalMachine.getRAMUtilization(vmsOnPm);
			int allocatedCPU = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
			
			pmIds[i] = pms[i].getId();
			pmsMap.put(pms[i].getId(), i);
			
			if (targetPMs.contains(pmIds[i])) {
				// The lower bound is the load already allocated on the machine and the upper bound
				// its capacity, leaving the difference for new VMs.
				pms_cpu[i] = new IntVar(store, "pms_cpu"+i, allocatedCPU, noCPUCores);
				pms_mem[i] = new IntVar(store, "pm_mem"+i, allocatedMemory, totalMemory);
				targetPMsDomain.addDom(i, i);
			}
			
			//full
			else if (overutilizedPMs.contains(pmIds[i])) {
				// A full machine's load is fixed at its current allocation, so only its pinned VMs
				// fit there.
				pms_cpu[i] = new IntVar(store, "pms_cpu"+i, allocatedCPU, allocatedCPU);
				pms_mem[i] = new IntVar(store, "pm_mem"+i, allocatedMemory, allocatedMemory);
			}
			
			//empty
			else if (emptyPMs.contains(pmIds[i])) {
				// Empty indices are collected either way, but with placeOnEmpty false their loads
				// are fixed at 0, so no VM can use them.
				emptyPMsDomain.addDom(i, i);
				if (placeOnEmpty) {
					pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, noCPUCores);
					pms_mem[i] = new IntVar(store, "pm_mem"+i, 0, totalMemory);
				}
				else {
					pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, 0);
					pms_mem[i] = new IntVar(store, "pm_mem"+i, 0, 0);
				}
			}
		}
		
		//for each VM, determine the required resources
		int[] vms_cpu = new int[no_vms];
		int[] vms_mem = new int[no_vms];
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];
		
		// Hosted VMs take the first indices and new VMs follow at offset hosted_vms.length, so
		// solution positions from that offset onward are the VMs to place.
		for (int i = 0; i < hosted_vms.length; i++) {
			vms_cpu[i] = hosted_vms[i].getNrCPUCores();
			vms_mem[i] = hosted_vms[i].getRAM();
			vmIds[i] = hosted_vms[i].getId();
		}
		for (int i = 0; i < vms_to_place.length; i++) {
			vms_cpu[hosted_vms.length + i] = vms_to_place[i].getNrCPUCores();
			vms_mem[hosted_vms.length + i] = vms_to_place[i].getRAM();
			vmIds[hosted_vms.length + i] = vms_to_place[i].getId();
		}
		
		/**
		 * we create a number of IntVars equal to the total number of VMs (hosted and newly received)
		 * each of these IntVars can be in several PMs: targetPMs, maybe also emptyPMs and definitely not overutilizedPMs 
		 * the hosted VMs will be fixed in their current machines
		 * the others will be placed in either target or empty pms - only target PMs if placeOnEmpty == false
		 */
		int freezed = 0;
		IntVar[] allocation = new IntVar[no_vms];
		for (int i = 0; i < hosted_vms.length; i++) {
			PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(hosted_vms[i], configuration);
			// The first reported host becomes the VM's single-value domain, pinning it in every
			// solution.
			PhysicalMachine host = potentialHosts[0];
			int hostNumber = pmsMap.get(host.getId());
			allocation[i] = new IntVar(store, "vm"+i, 
					hostNumber, 
					hostNumber);
			freezed++;
		}
		
		System.out.println(freezed + " vms freezed");
		
		for (int i =hosted_vms.length; i < no_vms; i++) {
			// Starts empty; its domain is the union of target indices, plus empty indices when
			// placeOnEmpty is true.
			allocation[i] = new IntVar(store, "vm"+i);
			allocation[i].addDom(targetPMsDomain.domain);
			if (placeOnEmpty)
				allocation[i].addDom(emptyPMsDomain.domain);
			// no PM to place the VM on
			if (allocation[i].domain.isEmpty())
				return OptimizationPlan.EMPTY;
		}
		
		// The pinned VMs are included, so their sizes count against each machine's load bounds.
		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);
		store.impose(binPackingCpu);
		store.impose(binPackingMem);
		
		SelectChoicePoint<IntVar> select = new SimpleSelect(allocation, null, new IndomainRandom());
		
		int credits = 2048;
		int backtracks = 1000;
		int maxDepth = 1000;
		// Bounds the search by 2048 credits, 1000 backtracks and depth 1000 instead of a time
		// limit.
		CreditCalculator<IntVar> credit
		= new CreditCalculator<IntVar>(credits, backtracks, maxDepth);
		
		Search<IntVar> label = new DepthFirstSearch();
		// The calculator is registered on these listener slots so it can follow the search and cut
		// it off when its limits are used up.
		label.setConsistencyListener(credit);
		label.setExitChildListener(credit);
		label.setTimeOutListener(credit);
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		
		boolean result = label.labeling(store, select);
		
		if (!result)
			return OptimizationPlan.EMPTY;
		
		ArrayList<OptimizationPlan> list = new ArrayList<OptimizationPlan>();
		
		//get all the possible solutions and enumerate them in list
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			// Only new VMs become placements; pinned VMs keep their current hosts.
			for (int j = hosted_vms.length; j < no_vms; j++) {
				Domain domain = label.getSolution(i)[j];
				int pmNo = domain.valueEnumeration().nextElement();
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];
				OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vm, destination);
				builder.add(placement);
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			list.add(plan);
		}
		
		return selectPlan(datacenter, configuration, list.toArray(new OptimizationPlan[list.size()]));
	}
	
	/**
	 * Picks the plan with the lowest global cost after enactment. It starts from Double.MAX_VALUE,
	 * so plans compete only with one another and not with the unchanged configuration. It returns
	 * null when plans is empty.
	 */
	private OptimizationPlan selectPlan(
            final DataCenter datacenter,
            final DataCenter.Configuration configuration,
            final OptimizationPlan[] plans) {

        OptimizationPlan candidatePlan = null;
        double minScore = Double.MAX_VALUE;

        for (final OptimizationPlan plan : plans) {
            final DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(configuration, plan);
            final double candidateScore =
               configurationCostFunction.getCost(datacenter,planConfiguration);
            if (candidateScore < minScore) {
                candidatePlan = plan;
                minScore = candidateScore;
            }
        }
        return candidatePlan;
    }

}
