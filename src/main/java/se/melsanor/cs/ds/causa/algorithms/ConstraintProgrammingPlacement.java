/*
 * Places all unplaced virtual machines in one JaCoP constraint search and returns the cheapest
 * placement it finds. getOptimizationPlan measures each physical machine's free CPU cores and RAM
 * under the current configuration and uses them as upper bounds of per-machine load variables. Two
 * bin-packing constraints tie each new VM's machine index to those loads. A depth-first search
 * with random value order records every solution within a three-second limit. Each solution is
 * mapped from indices back to machine and VM ids, built into a plan, and ranked by selectPlan with
 * the load-balancing global cost.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
import java.util.HashMap;

import org.jacop.constraints.Constraint;
import org.jacop.constraints.binpacking.Binpacking;
import org.jacop.core.Domain;
import org.jacop.core.IntVar;
import org.jacop.core.Store;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainRandom;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.global.LoadBalancingGlobalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LoadBalancingCPUCoreLocalCostFunction;
import se.melsanor.cs.ds.causa.functions.cost.local.LocalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class ConstraintProgrammingPlacement implements OptimizationAlgorithm {
	
	private final Machine.Selector selector;
	private final LocalCostFunction costFunction;
	/**
	 * Plans are ranked by a load-balancing global cost built on this per-core local cost.
	 */
	final LocalCostFunction costLBCPUCores = LoadBalancingCPUCoreLocalCostFunction.SINGLETON ; 
	private GlobalCostFunction configurationCostFunction = 
	LoadBalancingGlobalCostFunction.getInstance(costLBCPUCores);
	
	/**
	 * Holds the variables and constraints of the latest call and is replaced on each call.
	 */
	private Store store; 
	private long startTime; 
	private long stopTime;
	
	public ConstraintProgrammingPlacement(final Machine.Selector selector, final LocalCostFunction costFunction) {
		this.selector = selector;
		this.costFunction = costFunction;		
	}

	@Override
	public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {
		
		// Seconds passed to setTimeOut; when the limit is reached the search stops and keeps the
		// solutions recorded so far.
		Integer timeout = 3;
		//get all PMs, VMs
		PhysicalMachine[] pms = datacenter.getPhysicalMachines();
		VirtualMachine[] new_vms = datacenter.getUnplacedVirtualMachines(configuration);
		
		//set the cardinalities of the vms and PMs arrays
		final int no_pms = pms.length;
		final int no_new_vms = new_vms.length;
		// With nothing to place no search is built.
		if (no_new_vms < 1)
			return OptimizationPlan.EMPTY;
		
		store = new Store();

		//for each PM, determine the available CPU cores and memory
		IntVar[] pms_cpu = new IntVar[no_pms];
		IntVar[] pms_mem = new IntVar[no_pms];
		int[] pms_cpu_int = new int[no_pms];
		int[] pms_mem_int = new int[no_pms];
		IntVar[] availableCpus = new IntVar[no_pms];
		IntVar[] availableMem = new IntVar[no_pms];
		/**
		 * a hashmap to pair the PM IDs with their index
		 */
		HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<PhysicalMachine.Id, Integer>();
		PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];
		
		// Free capacity is machine capacity minus the sum for its hosted VMs, e.g. 16 cores
		// hosting VMs of 4 and 2 cores leaves 10, so the load variable ranges over 0..10.
		for (int i = 0; i < no_pms; i++) {
			VirtualMachine.Id[] hostedVmsIds = configuration.getVirtualMachines(pms[i].getId());
			VirtualMachine[] hostedVms = new VirtualMachine[hostedVmsIds.length];
			for (int j=0; j<hostedVmsIds.length; j++) 
				hostedVms[j] = datacenter.getVirtualMachine(hostedVmsIds[j]);
			int noCPUCores = pms[i].getNrCPUCores() - VirtualMachine.getNrCPUCores(hostedVms);
			int memory = pms[i].getRAM() - VirtualMachine.getRAM(hostedVms);
			
			pmsMap.put(pms[i].getId(), i);
			pmIds[i] = pms[i].getId();
			
			// The upper bound is the free capacity, so the bin-packing constraint rejects any set
			// of new VMs whose total exceeds what is left on that machine.
			pms_cpu[i] = new IntVar(store, "pms_cpu"+i, 0, noCPUCores);
			pms_mem[i] = new IntVar(store, "pm_mem"+i, 0, memory);
			
			pms_cpu_int[i] = noCPUCores;
			pms_mem_int[i] = memory; 
			
			availableCpus[i] = new IntVar(store, "cpu_available"+i, noCPUCores, noCPUCores);
			availableMem[i] = new IntVar(store, "mem_available"+i, memory, memory);
		}
		
		//for each VM, determine the assigned resources
		int[] vms_cpu = new int[no_new_vms];
		int[] vms_mem = new int[no_new_vms];
		VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_new_vms];
		
		// These arrays share the VM index with allocation, so position j of a solution belongs to
		// vmIds[j].
		for (int i = 0; i < no_new_vms; i++) {
			vms_cpu[i] = new_vms[i].getNrCPUCores();
			vms_mem[i] = new_vms[i].getRAM();
			vmIds[i] = new_vms[i].getId();
		}
		
		/**
		 * each vm can be in any pm
		 */
		IntVar[] allocation = new IntVar[no_new_vms];
		for (int i =0; i < no_new_vms; i++) {
			allocation[i] = new IntVar(store, "vm"+i, 0, no_pms);
		}
		
		// For each machine index b, Binpacking forces the load variable to equal the summed sizes
		// of the VMs whose allocation is b, and minBin 0 makes value 0 refer to element 0.
		// Example: VMs of 2 and 3 cores both assigned to 1 force pms_cpu[1] = 5, which fails if
		// only 4 cores are free.
		Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
		Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);
		store.impose(binPackingCpu);
		store.impose(binPackingMem);
		// Propagates the constraints once before search; the flag is later overwritten by the
		// labeling result.
		boolean Result = store.consistency();
		
		System.out.println(binPackingCpu);
		System.out.println(binPackingMem);
		
		System.out.println("\nIntVar store size: " + store.size() + 
				"\nNumber of constraints: " +  store.numberConstraints());
		
		Search<IntVar> label = new DepthFirstSearch();
		// With a null comparator SimpleSelect takes allocation variables in array order, and
		// IndomainRandom tries machine indices in random order, so recorded solutions can differ
		// between runs.
		SelectChoicePoint<IntVar> select = new SimpleSelect(allocation, null, new IndomainRandom());
		
		label.setAssignSolution(true);
		label.setPrintInfo(true);
		if (timeout != null)
			label.setTimeOut(timeout);
		// Searching all solutions and recording them lets the loop below read every solution by a
		// 1-based index instead of only the first.
		label.getSolutionListener().searchAll(true);
		label.getSolutionListener().recordSolutions(true);
		
		Result = label.labeling(store, select);
		
		stopTime = System.currentTimeMillis();
		long resultTime = stopTime - startTime;
		
		ArrayList<OptimizationPlan> planList = new ArrayList<OptimizationPlan>();
		
		//get all the possible solutions and enumerate them in planList
		for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
			OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
			for (int j = 0; j < no_new_vms; j++) {
				Domain domain = label.getSolution(i)[j];
				// Each recorded domain is a single value after labeling, so its first element is
				// the assigned machine index.
				int pmNo = domain.valueEnumeration().nextElement();
				PhysicalMachine.Id destination = pmIds[pmNo];
				VirtualMachine.Id vm = vmIds[j];
				OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vm, destination);
				builder.add(placement);
			}
			OptimizationPlan plan = builder.constructOptimizationPlan();
			planList.add(plan);
		}
		
		//return the best solution according to the configuration cost function
		return selectPlan(datacenter, configuration, planList.toArray(new OptimizationPlan[planList.size()]));
	}

    /**
     * Returns the plan whose enacted configuration has the lowest global cost. The baseline is the
     * cost of the unchanged configuration and the default is plans[0], so plans[0] is returned
     * when no plan beats the baseline. Example: baseline 0.4 with plans scoring 0.5 and 0.3 picks
     * the second; scores 0.5 and 0.6 pick the first.
     */
    private OptimizationPlan selectPlan(
            final DataCenter datacenter,
            final DataCenter.Configuration configuration,
            final OptimizationPlan[] plans) {

        // no solution was found
        if (plans.length == 0)
            return OptimizationPlan.EMPTY;

        OptimizationPlan candidatePlan = plans[0];
        double minScore = configurationCostFunction.getCost(datacenter, configuration);

        for (final OptimizationPlan plan : plans) {
            // Each plan is scored on a configuration derived from the original, so the candidates
            // do not affect one another.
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
