/*
 * Proposes CPU load-balancing migrations by modelling VM placement as a JaCoP bin-packing problem
 * and keeping the candidate that most lowers a global cost. getOptimizationPlan drives the work:
 * on each pass getMigrationPermutationsLB turns every placement the solver records into a plan.
 * selectPlan then keeps the plan whose enacted configuration costs strictly less than the current
 * one, and that configuration feeds the next pass. Only VMs on PMs whose CPU use is well above the
 * data center average may move, and only onto PMs well below it. At the end the accepted plans are
 * merged into one.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;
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

public class ConstraintProgrammingMigrationLoadBalancing extends AbstractIterativeOptimizationAlgorithm {

    /**
     * Constraint store of the latest model; getMigrationPermutationsLB replaces it on every call,
     * so nothing carries over between calls.
     */
    private Store store;

    public ConstraintProgrammingMigrationLoadBalancing(GlobalCostFunction configurationCostFunction) {
        // The one-argument form always uses an IterationLimitTerminator factory given 1, while the
        // two-argument form lets the caller decide when getOptimizationPlan stops its passes.
        super(configurationCostFunction, new AbstractIterativeOptimizationAlgorithm.IterationLimitTerminator.Factory(1));
    }

    public ConstraintProgrammingMigrationLoadBalancing(GlobalCostFunction configurationCostFunction, Terminator.Factory terminatorFactory){
        super(configurationCostFunction, terminatorFactory);
    }

    /**
     * Returns one plan per recorded solution, each holding a migration for every VM whose solved
     * host differs from its starting host; a solution that moves nothing gives an empty plan.
     */
    public OptimizationPlan[] getMigrationPermutationsLB(DataCenter datacenter, DataCenter.Configuration configuration, int maxNoMigrations, Integer timeout) {

        // initialize the variables
        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        // Only VMs that are placed and not migrating take part, and only their cores count toward
        // the average load below.
        VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

        // assigned and total CPU cores
        int assignedCPUCores = VirtualMachine.getNrCPUCores(vms);
        int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);

        // number of physical machines
        int no_pms = pms.length;

        // number of virtual machines
        int no_vms = vms.length;

        // Fraction of all PM cores claimed by these VMs, used as the reference load; for example
        // 40 used cores out of 80 gives 0.5.
        double avgCPUCoresAllocation = (double) assignedCPUCores / totalCPUCores;
        System.out.println("avgCPUCoresAllocation = " + avgCPUCoresAllocation );

        double overutilizedThreshold = 1.2;
        double underutilizedThreshold = 0.8;

        Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<PhysicalMachine.Id>();
        Set<PhysicalMachine.Id> underutilizedPMs = new HashSet<PhysicalMachine.Id>();

        for (int i = 0; i < no_pms; ++i) {

            // Use CPU utilization
            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
                int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
                // Load relative to the average: a 16-core PM using 12 cores with an average of 0.5
                // scores 12 / 8 = 1.5, above 1.2, so it is overutilized; fewer than 6.4 used cores
                // would make it underutilized.
                double cpuUtil = (double) pmCpuCoresUtilization / (avgCPUCoresAllocation * pms[i].getNrCPUCores());

                if (cpuUtil > overutilizedThreshold) {
                    overutilizedPMs.add(pms[i].getId());
                } else if (cpuUtil < underutilizedThreshold) {
                    underutilizedPMs.add(pms[i].getId());
                }

        }

        // The printed bounds are threshold times average, an absolute share of a PM's cores, not
        // the relative ratios tested in the loop.
        System.out.println("Overutilized PMs (>" + overutilizedThreshold*avgCPUCoresAllocation + "): "+overutilizedPMs.toString());
        System.out.println("Underutilized PMs(<" + underutilizedThreshold*avgCPUCoresAllocation + "): "+  underutilizedPMs.toString());

        store = new Store(); //Initialize Constraint Engine

        IntVar pms_cpu[] = new IntVar[no_pms];
        IntVar pms_mem[] = new IntVar[no_pms];

        int pms_cpu_int[] = new int[no_pms];
        int pms_mem_int[] = new int[no_pms];
        HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>();
        PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];

        // Never constrained; it is created without bounds and only gathers the indices of
        // underutilized PMs, whose domain is later copied into the allocation variables of movable
        // VMs.
        IntVar underutilizedPMsDomain = new IntVar(store, "underutilizedPMsDomain");

        for (int i = 0; i < no_pms; i++) {
            int noCPUCores = pms[i].getNrCPUCores();
            int memory = pms[i].getRAM();
            pmsMap.put(pms[i].getId(), i);
            pmIds[i] = pms[i].getId();

            // Each PM's CPU load must end within the average share widened by the thresholds: with
            // an average of 0.5 and 16 cores the range is floor(6.4) = 6 to ceil(9.6) = 10 cores.
            int maxCPUCores = (int) Math.ceil(avgCPUCoresAllocation * noCPUCores * overutilizedThreshold);
            int minCPUCores = (int) Math.floor(avgCPUCoresAllocation * noCPUCores * underutilizedThreshold);
            pms_cpu[i] = new IntVar(store, "pms_cpu" + i , minCPUCores, maxCPUCores);

            // RAM load is bounded only by the PM's own RAM.
            pms_mem[i] = new IntVar(store, "pm_mem" + i, 0, memory);
            pms_cpu_int[i] = noCPUCores;
            pms_mem_int[i] = memory;

            // Find underutilized PMs
            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
            int pmCpuCoresUtilization = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);
            // Same ratio as in the classification loop, so the indices added here are those of
            // underutilizedPMs.
            double relativeCpuUtil = (double) pmCpuCoresUtilization / (avgCPUCoresAllocation * noCPUCores);
            if (relativeCpuUtil < underutilizedThreshold) {
                underutilizedPMsDomain.addDom(i, i);
            }
        }

        // VMs

        int[] vms_cpu = new int[no_vms];
        int[] vms_mem = new int[no_vms];
        VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];

        for (int i = 0; i < no_vms; i++) {

            vms_cpu[i] = vms[i].getNrCPUCores();
            vms_mem[i] = vms[i].getRAM();
            vmIds[i] = vms[i].getId();
        }

        // VM allocation (array of vms to pms mapping)
        int freezed = 0;

        IntVar allocation[] = new IntVar[no_vms];
        for (int i = 0; i < no_vms; i++) {
            PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);

            PhysicalMachine host = null;
            // freeze vms on underutilized and normally utilized PMs

                host = potentialHosts[0];

            // hostNumber is the index of the first potential host, taken as the VM's current host.
            int hostNumber = pmsMap.get(host.getId());

            // The domain starts as that single index, so the VM stays put unless the branch below
            // widens it.
            allocation[i] = new IntVar(store, "vm" + i, hostNumber, hostNumber);

            // allow migration to any underutilized host (if source host is overutilized)
            if (overutilizedPMs.contains(host.getId())) {
                // VMs on overutilized PMs may also go to any underutilized PM; every other VM
                // keeps its single-value domain and is counted in freezed.
                allocation[i].addDom(underutilizedPMsDomain.domain);
            } else if (underutilizedPMs.contains(host.getId())) {
                freezed++;
            } else {
                freezed++;
            }
        }

        System.out.println(freezed + " vms freezed");

        // Each bin-packing constraint sums VM cores or RAM per chosen PM and forces the sum into
        // that PM's pms_cpu or pms_mem domain, which is what pushes load off overutilized hosts.
        Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
        Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);

        store.impose(binPackingCpu);
        store.impose(binPackingMem);

        // Starting host index per VM, set only when the VM has exactly one potential host; it is
        // kept apart from allocation so solved hosts can be compared with it.
        IntVar vms_initmap[] = new IntVar[no_vms];
        for (int i = 0; i < no_vms; i++) {
            PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);

            PhysicalMachine host = null;
            if (potentialHosts.length == 1) {
                host = potentialHosts[0];
                int hostNumber = pmsMap.get(host.getId());
                vms_initmap[i] = new IntVar(store, "init_vm"+i, hostNumber, hostNumber);
            }
        }

        // Search for a feasible placement for VMs
        SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(
                allocation,
                null,
                new IndomainMin<IntVar>());

        // The credit, backtrack and depth limits cap how much of the search tree is explored, so
        // the recorded solutions can be fewer than all feasible placements.
        int credits = 1024;
        int backtracks = 100;
        int maxDepth = 1000;

        CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);

        Search<IntVar> label = new DepthFirstSearch<IntVar>();

        label.setConsistencyListener(credit);
        label.setExitChildListener(credit);
        label.setTimeOutListener(credit);

        // Search continues past the first solution and keeps each one, so the loop below can turn
        // all of them into plans.
        label.getSolutionListener().searchAll(true);
        label.getSolutionListener().recordSolutions(true);

        label.labeling(store, select);

        ArrayList<OptimizationPlan> list = new ArrayList<OptimizationPlan>();

        // Recorded solutions are numbered from 1, and index j within a solution follows the order
        // of the allocation array, which is also the order of vms.
        for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
            OptimizationPlan.Builder builder = new OptimizationPlan.Builder();

            for (int j = 0; j < no_vms; j++) {
                PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
                Domain domain = label.getSolution(i)[j];
                // After labeling each domain holds one value, the chosen PM index.
                int pmNo = domain.valueEnumeration().nextElement();
                PhysicalMachine.Id destination = pmIds[pmNo];
                VirtualMachine.Id vm = vmIds[j];
                // Ids are compared by value; a VM left on its starting host adds no migration.
                if (! source.getValue().equals(destination.getValue())) {
                    OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm, source, destination);
                    builder.add(migration);
                }

            }

            OptimizationPlan plan =  builder.constructOptimizationPlan();
            list.add(plan);

        }

        return list.toArray(new OptimizationPlan[list.size()]);

    }

    /**
     * Returns the plan whose enacted configuration has the lowest cost, but only if that cost is
     * strictly below the current configuration's; otherwise, including for an empty array, it
     * returns null, and on ties the earliest plan wins.
     */
    private OptimizationPlan selectPlan(DataCenter datacenter, DataCenter.Configuration configuration, OptimizationPlan[] plans) {
        OptimizationPlan candidatePlan = null;
        double minScore = configurationCostFunction.getCost(datacenter, configuration); //global cost, not candidate plan cost

        for (OptimizationPlan plan : plans) {
            DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(configuration, plan);
            double candidateScore = configurationCostFunction.getCost(datacenter, planConfiguration);
            if (candidateScore < minScore) {
                candidatePlan = plan;
                minScore = candidateScore;
            }
        }

        return candidatePlan;
    }

    @Override
    public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {
        // Each pass works on the configuration left by the previous pass's chosen plan, so later
        // passes treat earlier moves as done.
        Terminator terminator = terminatorFactory.getInstance();
        ArrayList<OptimizationPlan> planList = new ArrayList<OptimizationPlan>();
        DataCenter.Configuration iterationConfiguration = configuration;
        while (!terminator.terminate()) {
            int maxNoMigrations = 1;
            Integer timeout = null;
            OptimizationPlan[] plans = getMigrationPermutationsLB(datacenter, iterationConfiguration, maxNoMigrations, timeout);
            OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);
            // Stops early once no candidate lowers the cost.
            if (plan == null) {
                break;
            }
            planList.add(plan);
            DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(iterationConfiguration, plan);
            iterationConfiguration = planConfiguration;
        }
        OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
        // All accepted plans are merged into one result; if none was accepted, merge receives an
        // empty array.
        return OptimizationPlan.merge(plans);
    }
}
