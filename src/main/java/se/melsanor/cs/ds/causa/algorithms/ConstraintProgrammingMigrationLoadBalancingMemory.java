/*
 * Proposes memory load-balancing migrations by solving VM placement as a JaCoP bin-packing problem
 * and keeping the candidate that most lowers a global cost. Thresholds come from the mean and
 * standard deviation of per-PM RAM use. VMs on PMs above the upper threshold may move only onto
 * PMs below the lower one whose CPU ratio is not above 0.9. getOptimizationPlan repeats solve,
 * select and enact on the updated configuration until the terminator stops it, no threshold yields
 * candidates or no plan lowers the cost, then merges the accepted plans.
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

public class ConstraintProgrammingMigrationLoadBalancingMemory extends AbstractIterativeOptimizationAlgorithm {

    /**
     * Constraint store of the latest model; getMigrationPermutationsLB replaces it on every call.
     */
    private Store store;

    public ConstraintProgrammingMigrationLoadBalancingMemory(GlobalCostFunction configurationCostFunction) {
        super(configurationCostFunction, new AbstractIterativeOptimizationAlgorithm.IterationLimitTerminator.Factory(1));
    }

    public ConstraintProgrammingMigrationLoadBalancingMemory(GlobalCostFunction configurationCostFunction, Terminator.Factory terminatorFactory){
        // The terminator factory decides how many solve-select-enact passes getOptimizationPlan
        // may run; the one-argument constructor always passes an IterationLimitTerminator factory
        // given 1.
        super(configurationCostFunction, terminatorFactory);
    }

    /**
     * Returns one plan per recorded solution, or null when eleven threshold passes never find more
     * than one underutilized PM.
     */
    public OptimizationPlan[] getMigrationPermutationsLB(DataCenter datacenter, DataCenter.Configuration configuration, int maxNoMigrations, Integer timeout) {

        // initialize the variables
        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

        // assigned and total CPU cores
        int assignedCPUCores = VirtualMachine.getNrCPUCores(vms);
        int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);

        // Allocated and total RAM
        int assignedRAM = VirtualMachine.getRAM(vms);
        int totalRAM = PhysicalMachine.getRAM(pms);

        // number of physical machines
        int no_pms = pms.length;

        // number of virtual machines
        int no_vms = vms.length;

        // Both averages are weighted by capacity: 96 units of RAM used out of 192 gives 0.5
        // however the RAM is spread across PMs.
        double avgCPUCoresAllocation = (double) assignedCPUCores / totalCPUCores;

        double avgRAMAllocation = (double) assignedRAM / totalRAM;
        System.out.println("avgCPUCoresAllocation = " + avgCPUCoresAllocation );
        System.out.println("avgRAMAllocation = "+avgRAMAllocation);

        // Compute standard deviation
        double stDevRAMUtil = 0;
        for (int i = 0; i < no_pms; ++i) {

            // Use RAM utilization
            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
            int pmRAMUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
            int pmTotalRAM = pms[i].getRAM();
            double ramUtil = (double) pmRAMUtilization / pmTotalRAM;

            // Each PM's RAM ratio is measured against the capacity-weighted mean, not against the
            // mean of the ratios.
            stDevRAMUtil += Math.pow(ramUtil - avgRAMAllocation, 2);
        }

        // Population standard deviation, divided by the PM count.
        stDevRAMUtil = Math.sqrt(stDevRAMUtil / pms.length);
        System.out.println("stDevRAMUtil = "+stDevRAMUtil);

        // set thresholds
        double overutilizedThreshold = avgRAMAllocation + stDevRAMUtil;
        // For example, a mean of 0.5 and a deviation of 0.2 give an overutilized bound of 0.7 and
        // an underutilized bound of 0.3; a deviation of 0 puts both bounds at the mean.
        double underutilizedThreshold = avgRAMAllocation - stDevRAMUtil;

        int attempts = 0;

        Set<PhysicalMachine.Id> overutilizedPMs;
        Set<PhysicalMachine.Id> underutilizedPMs;

        // raise the underutilization threshold until more than one PM is underutilized
        while (true) {

            // Both sets are rebuilt on each pass because the underutilized threshold changes
            // between passes.
            overutilizedPMs = new HashSet<PhysicalMachine.Id>();
            underutilizedPMs = new HashSet<PhysicalMachine.Id>();

            for (int i = 0; i < no_pms; ++i) {

                // Use RAM utilization, skipping PMs with high CPU utilization as targets
                VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
                int pmRAMUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
                double cpuUtil = pms[i].getCPUCoreUtilizationRatio(vmsOnPm);
                double ramUtil = (double) pmRAMUtilization / pms[i].getRAM();

                // A PM above the upper bound is overutilized whatever its CPU use, but a low-RAM
                // PM counts as underutilized only if its CPU ratio is at most 0.9, so CPU-busy PMs
                // never become targets.
                if (ramUtil > overutilizedThreshold) {
                    overutilizedPMs.add(pms[i].getId());
                } else if (ramUtil < underutilizedThreshold && !(cpuUtil > 0.9)) {
                    underutilizedPMs.add(pms[i].getId());
                }
            }

            if (underutilizedPMs.size() > 1)
                break;
            else {
                // The lower bound moves halfway toward the mean on each failure, e.g. 0.3, 0.4,
                // 0.45, 0.475, so it nears but never reaches the mean, while the upper bound stays
                // fixed.
                underutilizedThreshold = (underutilizedThreshold + avgRAMAllocation) / 2;
            }
            // attempts reaches 11 on the eleventh failing pass, so at most eleven passes run
            // before null is returned.
            if (++attempts > 10)
                return null;
        }

        System.out.println("Overutilized PMs (>" + overutilizedThreshold + "): " + overutilizedPMs.toString());
        System.out.println("Underutilized PMs(<" + underutilizedThreshold + "): " + underutilizedPMs.toString());

        store = new Store(); //Initialize Constraint Engine

        IntVar pms_cpu[] = new IntVar[no_pms]; // maximum allocated CPU
        IntVar pms_mem[] = new IntVar[no_pms]; // maximum allocated RAM

        HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<>(); // index the pms
        PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];

        IntVar underutilizedPMsDomain = new IntVar(store, "underutilizedPMsDomain");

        for (int i = 0; i < no_pms; i++) {
            int noCPUCores = pms[i].getNrCPUCores();
            int totalMemory = pms[i].getRAM();
            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
            int allocatedMemory = PhysicalMachine.getRAMUtilization(vmsOnPm);

            pmsMap.put(pms[i].getId(), i);
            pmIds[i] = pms[i].getId();
            
            // RAM load bounds scale the thresholds by each PM's total: a PM with 64 and bounds 0.3
            // and 0.7 gets floor(19.2) = 19 and ceil(44.8) = 45.
            int maxRAM = (int) Math.ceil(totalMemory * overutilizedThreshold);
            int minRAM = (int) Math.floor(totalMemory * underutilizedThreshold);

            // CPU load is bounded only by the PM's core count.
            pms_cpu[i] = new IntVar(store, "pms_cpu" + i, 0 , noCPUCores);
            // The lower RAM bound is the smaller of minRAM and the RAM already allocated: with
            // minRAM 19, a PM holding 10 gets a floor of 10 and one holding 30 gets 19.
            if (minRAM < allocatedMemory) {
                pms_mem[i] = new IntVar(store, "pm_mem"+i, minRAM, maxRAM);
            } else {
                pms_mem[i] = new IntVar(store, "pm_mem"+i, allocatedMemory, maxRAM);
            }

            // Find underutilized PMs
            if (underutilizedPMs.contains(pms[i].getId())) {
                // Taken straight from underutilizedPMs, so the CPU filter and the adjusted
                // threshold also decide the allowed targets.
                underutilizedPMsDomain.addDom(i, i);
            }
        }

        // Virtual Machine Initialization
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

        IntVar[] allocation = new IntVar[no_vms];
        for (int i = 0; i < no_vms; i++) {
            PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(vms[i], configuration);
            PhysicalMachine host = null;
            // freeze vms on underutilized and normally utilized PMs
            host = potentialHosts[0];
            // hostNumber is the index of the first potential host, taken as the VM's current host,
            // and the allocation domain starts as that index alone.
            int hostNumber = pmsMap.get(host.getId());
            allocation[i] = new IntVar(store, "vm" + i, hostNumber, hostNumber);

            // allow migration to any underutilized host (if source host is overutilized)
            if (overutilizedPMs.contains(host.getId())) {
                // VMs on overutilized PMs may also go to any underutilized PM; every other VM
                // stays fixed and is counted in freezed.
                allocation[i].addDom(underutilizedPMsDomain.domain);
            } else if (underutilizedPMs.contains(host.getId())) {
                freezed++;
            } else {
                freezed++;
            }
        }

        System.out.println(freezed + " vms freezed");

        Constraint binPackingCpu = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
        // Each bin-packing constraint sums VM cores or RAM per chosen PM and forces the sum into
        // that PM's pms_cpu or pms_mem domain.
        Constraint binPackingMem = new Binpacking(allocation, pms_mem, vms_mem, 0);

        store.impose(binPackingCpu);
        store.impose(binPackingMem);

        // Starting host index per VM, set only when the VM has exactly one potential host, so
        // solved hosts can be compared with it.
        IntVar[] vms_initmap = new IntVar[no_vms];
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
                allocation, null, new IndomainMin<>());

        // The credit, backtrack and depth limits, together with the time-out set below, cap the
        // search, so the recorded solutions can be fewer than all feasible placements.
        int credits = 2048;
        int backtracks = 1000;
        int maxDepth = 10000;

        CreditCalculator<IntVar> credit = new CreditCalculator(credits, backtracks, maxDepth);
        org.jacop.search.Search<IntVar> label = new DepthFirstSearch<IntVar>();
        label.setConsistencyListener(credit);
        label.setExitChildListener(credit);
        label.setTimeOutListener(credit);

        label.getSolutionListener().searchAll(true);
        label.getSolutionListener().recordSolutions(true);
        // JaCoP counts this time-out in seconds.
        label.setTimeOut(1);

        label.labeling(store, select);

        ArrayList<OptimizationPlan> list = new ArrayList<OptimizationPlan>();
        // Recorded solutions are numbered from 1, and index j within a solution follows the
        // allocation array, which is ordered like vms.
        for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {
            OptimizationPlan.Builder builder = new OptimizationPlan.Builder();
            for (int j = 0; j < no_vms; j++) {
                PhysicalMachine.Id source = pmIds[vms_initmap[j].value()];
                Domain domain = label.getSolution(i)[j];
                // After labeling each domain holds one value, the chosen PM index.
                int pmNo = domain.valueEnumeration().nextElement();
                PhysicalMachine.Id destination = pmIds[pmNo];
                VirtualMachine.Id vm = vmIds[j];

                // A VM left on its starting host adds no migration, so a solution that moves
                // nothing yields an empty plan.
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
     * Keeps the plan with the lowest enacted cost, but only if that cost is strictly below the
     * current configuration's; returns null when no plan improves, and on ties the earliest plan
     * wins.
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
        Terminator terminator = terminatorFactory.getInstance();
        ArrayList<OptimizationPlan> planList = new ArrayList<OptimizationPlan>();
        DataCenter.Configuration iterationConfiguration = configuration;
        while (!terminator.terminate()) {
            int maxNoMigrations = 1;
            Integer timeout = null;
            OptimizationPlan[] plans = getMigrationPermutationsLB(datacenter, iterationConfiguration, maxNoMigrations, timeout);
            // null means the threshold loop gave up, so the passes stop and the plans accepted so
            // far are kept.
            if (plans == null) {
                break;
            }
            OptimizationPlan plan = selectPlan(datacenter, iterationConfiguration, plans);
            if (plan == null) {
                break;
            }
            planList.add(plan);
            // The next pass classifies PMs and solves against the configuration this plan
            // produces.
            DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(iterationConfiguration, plan);
            iterationConfiguration = planConfiguration;
        }
        OptimizationPlan[] plans = planList.toArray(new OptimizationPlan[planList.size()]);
        // Accepted plans are merged into one result; with none accepted, merge receives an empty
        // array.
        return OptimizationPlan.merge(plans);
    }
}
