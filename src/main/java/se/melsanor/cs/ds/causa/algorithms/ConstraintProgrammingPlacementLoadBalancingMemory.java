/*
 * Places the data center's unplaced virtual machines in batches by combining a greedy first-fit
 * pass on memory with a JaCoP constraint search that keeps each physical machine's RAM load within
 * a band around the average. getOptimizationPlan cuts the unplaced VMs into consecutive slices,
 * calls getPartialOptimizationPlan on each, and enacts each partial plan into the configuration
 * before the next slice. For each slice, physical machines are sorted into overutilized, CPU-bound
 * and target groups, and per-machine RAM bounds and free holes are built. A first-fit pass over
 * those holes yields a fallback plan, then CPU and RAM bin-packing constraints are solved and
 * selectPlan keeps the solution with the lowest global cost. The store field is rebuilt on every
 * partial call and holds all variables created in that call.
 */
package se.melsanor.cs.ds.causa.algorithms;

import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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
import se.melsanor.cs.ds.causa.simulator.Simulator;

public class ConstraintProgrammingPlacementLoadBalancingMemory implements OptimizationAlgorithm {

    /**
     * Machine Selector
     */
    private final Machine.Selector selector;

    /**
     * Local cost function
     */
    private final LocalCostFunction costFunction;

    /**
     * Global cost function
     */
    private final GlobalCostFunction configurationCostFunction;

    /**
     * The constraint store
     */
    private Store store;

    /**
     * Number of new VM placements in each iteration
     *
     */
    private final int NUMBER_OF_PLACEMENTS_IN_ITERATION;

    /**
     * nrPlacementPerStep is the batch size used to slice the unplaced VMs in getOptimizationPlan,
     * and the slicing arithmetic there assumes it is positive.
     */
    public ConstraintProgrammingPlacementLoadBalancingMemory(Machine.Selector selector, LocalCostFunction costFunction, GlobalCostFunction configurationCostFunction, int nrPlacementPerStep) {
        this.selector = selector;
        this.costFunction = costFunction;
        this.configurationCostFunction = configurationCostFunction;
        this.NUMBER_OF_PLACEMENTS_IN_ITERATION = nrPlacementPerStep;
    }

    /**
     * Combines the actions of every batch into one plan, and the batches are solved in order
     * against a configuration updated after each one.
     */
    @Override
    /**
     * This algorithm considers only unplaced VMs and places them in several iterations
     */
    public OptimizationPlan getOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration) {

        final VirtualMachine[] all_vms_to_place = datacenter.getUnplacedVirtualMachines(configuration);

        OptimizationPlan.Builder builder = new OptimizationPlan.Builder();

        // Example: 10 unplaced VMs with a batch size of 4 give ceil(2.5) = 3 iterations over the
        // slices [0,4), [4,8) and [8,10); with no unplaced VMs the loop does not run and an empty
        // plan is built.
        int noIterations = (int) Math.ceil(all_vms_to_place.length / (double)NUMBER_OF_PLACEMENTS_IN_ITERATION);
        for (int i = 0; i < noIterations; i++)
        {
            int firstVM = i * NUMBER_OF_PLACEMENTS_IN_ITERATION;
            int lastVM;
            // The last slice is cut short when fewer than a full batch of VMs remain.
            if (all_vms_to_place.length - firstVM > NUMBER_OF_PLACEMENTS_IN_ITERATION) {
                lastVM = firstVM + NUMBER_OF_PLACEMENTS_IN_ITERATION;
            } else {
                lastVM = all_vms_to_place.length;
            }

            VirtualMachine[] vms_to_place = Arrays.copyOfRange(all_vms_to_place, firstVM, lastVM);

            OptimizationPlan partialPlan = getPartialOptimizationPlan(datacenter, configuration, vms_to_place);
            builder.addAll(partialPlan.getActions());

            // Enacting the partial plan here makes the next slice see these VMs as hosted, so its
            // utilization figures and frozen allocations include them; without it, later slices
            // would be packed against stale loads.
            configuration = DataCenter.Configuration.enact(configuration, partialPlan);
            Simulator.print(datacenter, configuration);
        }

        return builder.constructOptimizationPlan();
    }

    /**
     * Builds a plan for one slice. PM bounds and a first-fit fallback come first, then the
     * constraint search; the fallback is returned when no target PM exists or the search finds
     * nothing.
     */
    public OptimizationPlan getPartialOptimizationPlan(DataCenter datacenter, DataCenter.Configuration configuration, VirtualMachine[] vms_to_place) {

        final PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        // These already placed, non-migrating VMs are later pinned to their current hosts, so they
        // count toward every PM's load in the constraints.
        final VirtualMachine[] hosted_vms = datacenter.getPlacedNonMigratingVirtualMachines(configuration);

        // An empty slice returns before any utilization work or store creation.
        if (vms_to_place.length < 1)
            return OptimizationPlan.EMPTY;

        int assignedCPUCores = VirtualMachine.getNrCPUCores(hosted_vms);
        int neededCPUCores = VirtualMachine.getNrCPUCores(vms_to_place);
        int totalCPUCores = PhysicalMachine.getNrCPUCores(pms);

        int assignedRAM = VirtualMachine.getRAM(hosted_vms);
        int neededRAM = VirtualMachine.getRAM(vms_to_place);
        int totalRAM = PhysicalMachine.getRAM(pms);

        int no_pms = pms.length;
        int no_vms = hosted_vms.length + vms_to_place.length;

        // Both ratios include the slice's new demand. Example: 60 RAM units assigned plus 20
        // needed over 200 total gives 0.4, so the RAM thresholds below become 0.48 and 0.32.
        final double avgCPUCoresAllocationRatio = (assignedCPUCores + neededCPUCores) / (double)totalCPUCores;
        final double avgRAMAllocationRatio = (assignedRAM + neededRAM) / (double)totalRAM;

        Simulator.print(vms_to_place);
        System.out.println("avgRAMAllocation = " + String.format("%2.2f",avgRAMAllocationRatio));

        // Only the RAM ratio sets the band, and each target PM's RAM load is bounded between the
        // lower and upper multiples of its capacity.
        final double overutilizedThreshold = avgRAMAllocationRatio * 1.2; // TODO: parametr!
        final double underutilizedThreshold = avgRAMAllocationRatio * 0.8; // TODO: parametr!

        Set<PhysicalMachine.Id> overutilizedPMs = new HashSet<PhysicalMachine.Id>();
        Set<PhysicalMachine.Id> cpuBoundedPMs = new HashSet<PhysicalMachine.Id>();
        Set<PhysicalMachine.Id> targetPMs = new HashSet<PhysicalMachine.Id>();

        int toCompensate = 0;

        HashMap<Integer, Boolean> overutilizedPMsCompensation = new HashMap<Integer, Boolean>();

        // Each PM lands in exactly one set, and RAM overuse is tested first, so a PM above both
        // the RAM threshold and 95% CPU counts as overutilized.
        for (int i = 0; i < no_pms; i++) {

            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);

            int pmRAMUtilization = PhysicalMachine.getRAMUtilization(vmsOnPm);
            double cpuUtilRatio = pms[i].getCPUCoreUtilizationRatio(vmsOnPm);
            double ramUtilRatio = pms[i].getRAMUtilizationRatio(vmsOnPm);
            int totalMemory = pms[i].getRAM();

            int maxRAM = (int)Math.ceil(totalMemory * overutilizedThreshold);

            if (ramUtilRatio > overutilizedThreshold) {
                overutilizedPMs.add(pms[i].getId());
                // The excess over the unclamped upper bound goes into toCompensate. Example:
                // capacity 100, threshold 0.48 gives maxRAM 48, and 60 in use adds an excess of
                // 12.
                overutilizedPMsCompensation.put(pmRAMUtilization - maxRAM, false);
                toCompensate = toCompensate + (pmRAMUtilization - maxRAM);
            } else if (cpuUtilRatio > 0.95) {
                cpuBoundedPMs.add(pms[i].getId());
            } else {
                targetPMs.add(pms[i].getId());
            }
        }

        System.out.println("Overutilized PMs (>" + String.format("%2.2f",overutilizedThreshold) + "): " + overutilizedPMs.toString());
        System.out.println("CPU bounded PMs: " + cpuBoundedPMs.toString());

        System.out.println(overutilizedPMsCompensation.toString());
        System.out.println("toCompensates=" + toCompensate);
        
        // A new store is created per call, so variables and constraints from an earlier slice do
        // not carry over.
        store = new Store();

        // resource load bounds for each PM
        IntVar[] pms_cpu = new IntVar[no_pms];
        IntVar[] pms_mem = new IntVar[no_pms];

        HashMap<PhysicalMachine.Id, Integer> pmsMap = new HashMap<PhysicalMachine.Id, Integer>();
        PhysicalMachine.Id[] pmIds = new PhysicalMachine.Id[no_pms];

        // This variable starts with an empty domain and gains one value, the PM index, for each
        // target PM, and it later becomes the domain of every VM to place.
        IntVar underutilizedPMsDomain = new IntVar(store, "underutilizedPMsDomain");

        int sumMin = 0;
        int sumMax = 0;

        // Both multimaps sort keys in descending order, so first-fit tries the largest VMs first
        // and scans the largest holes first; equal sizes share a key, with ids kept in natural
        // order.
        TreeMultimap<Integer, String> neededRAMperVM = TreeMultimap.create(Ordering.natural().reverse(), Ordering.natural());
        HashMap<VirtualMachine.Id, Integer> neededCPUCoresPerVM = new HashMap<VirtualMachine.Id, Integer>();
        
        for (VirtualMachine vm_to_place : vms_to_place) {
            neededRAMperVM.put(vm_to_place.getRAM(), vm_to_place.getId().toString());
            neededCPUCoresPerVM.put(vm_to_place.getId(), vm_to_place.getNrCPUCores());
        }

        TreeMultimap<Integer, String> availableRAMperPM = TreeMultimap.create(Ordering.natural().reverse(), Ordering.natural());
        HashMap<PhysicalMachine.Id, Integer> availableCPUCoresPerPM = new HashMap<PhysicalMachine.Id, Integer>();
        
        for (int i = 0; i < no_pms; i++) {

            int noCPUCores = pms[i].getNrCPUCores();
            int totalMemory = pms[i].getRAM();

            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);

            int allocatedMemory = PhysicalMachine.getRAMUtilization(vmsOnPm);
            int allocatedCPUCores = PhysicalMachine.getCPUCoreUtilization(vmsOnPm);

            pmsMap.put(pms[i].getId(), i);
            pmIds[i] = pms[i].getId();

            availableCPUCoresPerPM.put(pms[i].getId(), noCPUCores - allocatedCPUCores);
            
            // maxRAM is capped at capacity below, so a band never allows more RAM than the machine
            // has.
            int maxRAM = (int)Math.ceil(totalMemory * overutilizedThreshold);
            int minRAM = (int)Math.floor(totalMemory * underutilizedThreshold);

            if (minRAM < 0)
                minRAM = 0;

            if(maxRAM > totalMemory)
                maxRAM = totalMemory;

            // A PM's CPU load may grow from its current allocation up to its core count, which is
            // the room bin-packing gives new VMs.
            pms_cpu[i] = new IntVar(store, "pms_cpu" + i, allocatedCPUCores, noCPUCores);

            int min, max;
            // Overutilized and CPU-bound PMs have their RAM load fixed at the current allocation,
            // so their hole is 0 and the search cannot add RAM to them.
            if (overutilizedPMs.contains(pms[i].getId())) {
                min = allocatedMemory;
                max = allocatedMemory;

                int holeSize = max - allocatedMemory;

                pms_mem[i] = new IntVar(store, "pm_mem" + i, min, max);
                System.out.println("pm_mem" + (i + 1) + " [" + min + "-" + max + "]" + " (OVERUTILIZED)" + " max VM=" + holeSize);

                sumMin += min;
                sumMax += max;

                availableRAMperPM.put(holeSize, pms[i].getId().toString());
            } else if (cpuBoundedPMs.contains(pms[i].getId())) {
                min = allocatedMemory;
                max = allocatedMemory;

                int holeSize = max - allocatedMemory;

                pms_mem[i] = new IntVar(store, "pm_mem" + i, min, max);
                System.out.println("pm_mem" + (i + 1) + " [" + min + "-" + max + "]" + " (CPU BOUNDED)" + " max VM=" + holeSize);

                sumMin += min;
                sumMax += max;

                availableRAMperPM.put(holeSize, pms[i].getId().toString());

            } else if (targetPMs.contains(pms[i].getId())) {

                // A target PM below its lower bound can absorb the excess taken off overutilized
                // PMs, and this branch decides how much of its gap that excess covers.
                if (allocatedMemory < minRAM) {
                    // it will be compensated
                    if(toCompensate > 0) {
                        // Example: minRAM 32, allocated 20 and toCompensate 15 give a gap of 12,
                        // which is covered, so the PM is pinned at 20 and toCompensate drops to 3.
                        if(toCompensate >= minRAM - allocatedMemory) {
                            min = allocatedMemory;
                            max = allocatedMemory;

                            int holeSize = max - allocatedMemory;

                            pms_mem[i] = new IntVar(store, "pm_mem" + i, min, max);
                            System.out.println("pm_mem" + (i + 1) + " [" + min + "-" + max + "]" + " (COMPENSATION " + (minRAM - allocatedMemory) + ")" + " max VM=" + holeSize);
                            toCompensate = toCompensate - (minRAM - allocatedMemory);
                            
                            sumMin += min;
                            sumMax += max;

                            availableRAMperPM.put(holeSize, pms[i].getId().toString());

                        } else {
                            // Continuing: a next PM with minRAM 32 and allocated 10 has a gap of
                            // 22 above the remaining 3, so its bound becomes [29, maxRAM] and
                            // toCompensate turns to 3 - 22 = -19, which sends later PMs to the
                            // plain band.
                            min = minRAM - toCompensate;
                            max = maxRAM;

                            int holeSize = max - allocatedMemory;

                            pms_mem[i] = new IntVar(store, "pm_mem" + i, min, max);
                            System.out.println("pm_mem" + (i + 1) + " [" + min + "-" + max + "]" + " (COMPENSATION " + toCompensate + ")" + " max VM=" + holeSize);
                            toCompensate = toCompensate - (minRAM - allocatedMemory);

                            sumMin += min;
                            sumMax += max;

                            availableRAMperPM.put(holeSize, pms[i].getId().toString());
                        }

                    } else {
                        // With no compensation left, an underloaded PM gets the normal band and
                        // must be filled up to minRAM by new VMs.
                        min = minRAM;
                        max = maxRAM;

                        int holeSize = max - allocatedMemory;

                        pms_mem[i] = new IntVar(store, "pm_mem" + i, min, max);
                        System.out.println("pm_mem" + (i + 1) + " [" + min + "-" + max + "]" + " max VM=" + holeSize);

                        sumMin += min;
                        sumMax += max;

                        availableRAMperPM.put(holeSize, pms[i].getId().toString());
                    }
                } else {
                    // Example: capacity 100, band 32..48 and 40 allocated give a hole of 8 for
                    // first-fit.
                    min = minRAM;
                    max = maxRAM;

                    int holeSize = max - allocatedMemory;

                    pms_mem[i] = new IntVar(store, "pm_mem" + i, min, max);
                    System.out.println("pm_mem" + (i + 1) + " [" + min + "-" + max + "]" + " max VM=" + holeSize);

                    sumMin += min;
                    sumMax += max;

                    availableRAMperPM.put(holeSize, pms[i].getId().toString());
                }

                // Only target PMs are added here, so the constraint search never assigns new VMs
                // to overutilized or CPU-bound PMs.
                underutilizedPMsDomain.addDom(i, i);
            }

        }

        System.out.println("sumMin=" + sumMin);
        System.out.println("sumMax=" + sumMax);
        System.out.println("assigned to already hosted=" + assignedRAM);
        System.out.println("needed for new=" + neededRAM);
        System.out.println("total needed=" + (assignedRAM + neededRAM));

        // The first-fit placements collected here form the fallback plan returned when the
        // constraint search is skipped or fails.
        OptimizationPlan.Builder naivePlanbuilder = new OptimizationPlan.Builder();

        int fitted = 0;

        // First Fit
        while (true) {
            // A pass sets changes only when it widens a PM's bound, so the loop repeats after each
            // widening and ends after the first pass that widens nothing.
            boolean changes = false;

            System.out.println("neededRAMperVM=" + neededRAMperVM);
            System.out.println("availableRAMperPM=" + availableRAMperPM);

            System.out.println(neededRAMperVM.keys());
            System.out.println(availableRAMperPM.keys());

            // Fitted VMs and widened holes are applied after the pass, because neededRAMperVM is
            // being iterated and the widened hole must not be retried in the same pass.
            HashMap<String, Integer> fittedVMs = new HashMap<String, Integer>();
            HashMap<String, Integer> changedPMs = new HashMap<String, Integer>();

            // Each VM takes the first PM, scanning from the largest hole, that passes the checks
            // below, and the scan stops at the first fit or widening.
            for (Map.Entry<Integer, String> vm : neededRAMperVM.entries()) {

                Integer vmSize = vm.getKey();
                String vmId = vm.getValue();

                boolean quit = false;

                for (Map.Entry<Integer, Collection<String>> entry : availableRAMperPM.asMap().entrySet())
                    {
                    Integer holeSize = entry.getKey();
                    for (String pmId : entry.getValue()) {

                        OptimizationPlan.Placement placement = new OptimizationPlan.Placement(new VirtualMachine.Id(vmId), new PhysicalMachine.Id(pmId));

                        int neededCPUCoresForVM = neededCPUCoresPerVM.get(new VirtualMachine.Id(vmId));
                        int availableCPUCoresOnPM = availableCPUCoresPerPM.get(new PhysicalMachine.Id(pmId));

                        // An exact RAM fit with enough free cores uses up the hole, so the PM
                        // leaves the hole map.
                        if (holeSize.intValue() == vmSize.intValue() && availableCPUCoresOnPM >= neededCPUCoresForVM) {
                            System.out.println(vmId + "[" + vmSize + "] fits in " + pmId + "[" + holeSize + "]");

                            availableRAMperPM.remove(holeSize, pmId);
                            fittedVMs.put(vmId, vmSize);

                            // NAIVE
                            naivePlanbuilder.add(placement);

                            // reserve the VM's CPU cores
                            availableCPUCoresPerPM.remove(new PhysicalMachine.Id(pmId));
                            availableCPUCoresPerPM.put(new PhysicalMachine.Id(pmId), availableCPUCoresOnPM - neededCPUCoresForVM);

                            fitted++;

                            quit = true;

                            break;
                        } else if (holeSize > vmSize && availableCPUCoresPerPM.get(new PhysicalMachine.Id(pmId)) >= neededCPUCoresForVM) {
                            System.out.println(vmId + "[" + vmSize + "] fits in " + pmId + "[" + holeSize + "] and leaves " + (holeSize - vmSize));
                            // fit and leave the rest
                            availableRAMperPM.remove(holeSize, pmId);
                            availableRAMperPM.put(holeSize - vmSize, pmId);
                            fittedVMs.put(vmId, vmSize);

                            // NAIVE
                            naivePlanbuilder.add(placement);

                            // reserve the VM's CPU cores
                            availableCPUCoresPerPM.remove(new PhysicalMachine.Id(pmId));
                            availableCPUCoresPerPM.put(new PhysicalMachine.Id(pmId), availableCPUCoresOnPM - neededCPUCoresForVM);

                            fitted++;

                            quit = true;

                            break;
                        } else { // DOESN'T FIT
                            // A PM short of cores is skipped and the scan moves to the next PM,
                            // possibly in the same hole size.
                            if(availableCPUCoresPerPM.get(new PhysicalMachine.Id(pmId))  < neededCPUCoresForVM) {
                                System.out.println(vmId + "[" + vmSize + "] DOESN'T fit in " + pmId + " CPU BOUNDED!");
                                continue;
                            }

                            System.out.println(vmId + "[" + vmSize + "] DOESN'T fit in " + pmId + "[" + holeSize + "]");
                            // original RAM min and max allocation
                            int i = pmsMap.get(new PhysicalMachine.Id(pmId));
                            int totalMemory = pms[i].getRAM();
                            VirtualMachine[] vmsOnPm = datacenter.getVirtualMachines(pms[i].getId(), configuration);
                            int allocatedMemory = PhysicalMachine.getRAMUtilization(vmsOnPm);

                            pmsMap.put(pms[i].getId(), i);
                            pmIds[i] = pms[i].getId();

                            int maxRAM = (int)Math.ceil(totalMemory * overutilizedThreshold);
                            int minRAM = (int)Math.floor(totalMemory * underutilizedThreshold);

                            if(maxRAM > totalMemory)
                                maxRAM = totalMemory;

                            int min, max;

                            min = minRAM;
                            // Example: maxRAM 48, hole 3 and VM 5 give a new upper bound of 50; if
                            // that exceeds capacity, the PM is skipped.
                            max = maxRAM + vmSize - holeSize;
                            if (max > totalMemory) {
                                System.out.println(vmId + "[" + vmSize + "] DOESN'T fit in " + pmId + " RAM BOUNDED!");
                                continue;
                            }
                            // the bound grows by just what the VM lacks: the new hole is the VM itself, as
                            // the RAM already allocated and fitted on the PM (maxRAM - holeSize) stays taken
                            int newHoleSize = vmSize;

                            // The widened variable replaces this PM's entry in pms_mem, which is
                            // the array later passed to the memory bin-packing constraint.
                            pms_mem[i] = new IntVar(store, "pm_mem" + i, min, max);
                            System.out.println("pm_mem" + (i + 1) + " [" + min + "-" + max + "]" + " max VM=" + newHoleSize);

                            availableRAMperPM.remove(holeSize, pmId);
                            // The PM is re-added after the pass with a hole equal to this VM's
                            // size, so the next pass can give it an exact fit.
                            changedPMs.put(pmId, newHoleSize);

                            changes = true;
                            quit = true;
                            break;
                        }
                    }
                    if (quit)
                        break;
                }
            }

            // Removal uses the size and id pair, so only the fitted entry leaves the multimap.
            for (Map.Entry<String, Integer> fittedVM : fittedVMs.entrySet()) {
                neededRAMperVM.remove(fittedVM.getValue(), fittedVM.getKey());
            }

            for (Map.Entry<String, Integer> changedPM : changedPMs.entrySet()) {
                availableRAMperPM.put(changedPM.getValue(), changedPM.getKey());
            }

            // no changes
            if (!changes)
                break;
        }

        System.out.println("fitted=" + fitted);

        OptimizationPlan naivePlan = naivePlanbuilder.constructOptimizationPlan();
        System.out.println("naivePlan no actions=" + naivePlan.getActions().length);

        // no PM left to place VMs on (all overutilized or CPU bounded)
        if (underutilizedPMsDomain.domain.isEmpty()) {
            return naivePlan;
        }

        // VM data is indexed with hosted VMs first and new VMs after them, so index j at or above
        // hosted_vms.length is a VM of this slice when solutions are read.
        int[] vms_cpu = new int[no_vms];
        int[] vms_mem = new int[no_vms];
        VirtualMachine.Id[] vmIds = new VirtualMachine.Id[no_vms];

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

        int freezed = 0;

        // current allocation
        IntVar[] allocation = new IntVar[no_vms];
        for (int i = 0; i < hosted_vms.length; i++) {

            // The first PM returned for a hosted VM is used as its host, and a singleton domain
            // pins it there.
            final PhysicalMachine[] potentialHosts = datacenter.getPhysicalMachines(hosted_vms[i], configuration);
            PhysicalMachine host = potentialHosts[0];

            int hostNumber = pmsMap.get(host.getId());
            allocation[i] = new IntVar(store, "vm" + i, hostNumber, hostNumber);

            freezed++;
        }

        // VMs to place
        for (int i = hosted_vms.length; i < no_vms; i++) {
            // Each new VM may go to any target PM index collected in underutilizedPMsDomain.
            allocation[i] = new IntVar(store, "vm" + i);
            allocation[i].addDom(underutilizedPMsDomain.domain);
        }

        Constraint c1, c2;
        Search<IntVar> label;

        System.out.println(freezed + " vms freezed");

        // Binpacking ties each PM load variable to the summed sizes of the VMs assigned to it, so
        // the CPU and RAM domains built above bound every PM's load.
        c1 = new Binpacking(allocation, pms_cpu, vms_cpu, 0);
        c2 = new Binpacking(allocation, pms_mem, vms_mem, 0);

        store.impose(c1);
        store.impose(c2);

        // Variables are taken in array order, and a random value is tried for each, so repeated
        // runs can yield different solutions.
        SelectChoicePoint<IntVar> select = new SimpleSelect<IntVar>(allocation, null, new IndomainRandom<IntVar>());

        int credits = 2048;
        int backtracks = 1000;
        int maxDepth = 100;

        // Credit search limits the effort: 2048 credits, 1000 backtracks and a maximum depth of
        // 100 bound how much of the tree is explored.
        CreditCalculator<IntVar> credit = new CreditCalculator<IntVar>(credits, backtracks, maxDepth);
        label = new DepthFirstSearch<IntVar>();
        label.setConsistencyListener(credit);
        label.setExitChildListener(credit);
        label.setTimeOutListener(credit);

        // Searching for all solutions and recording them keeps every solution found within the
        // credit limits for selectPlan to compare.
        label.getSolutionListener().searchAll(true);
        label.getSolutionListener().recordSolutions(true);

        // labeling returns false when no assignment satisfies both bin-packing constraints within
        // the limits, and the first-fit plan is returned in that case.
        boolean result = label.labeling(store, select);

        if(!result) {
            return naivePlan;
        }

        ArrayList<OptimizationPlan> list = new ArrayList<>();

        // Recorded solutions are numbered from 1, which matches the indices passed to getSolution.
        for (int i = 1; i <= label.getSolutionListener().solutionsNo(); i++) {

            OptimizationPlan.Builder builder = new OptimizationPlan.Builder();

            for (int j = hosted_vms.length; j < no_vms; j++) {

                Domain domain = label.getSolution(i)[j];
                // In a recorded solution each VM's domain holds a single PM index, which pmIds
                // maps back to an id.
                int pmNo = domain.valueEnumeration().nextElement();

                PhysicalMachine.Id destination = pmIds[pmNo];
                VirtualMachine.Id vm = vmIds[j];

                OptimizationPlan.Placement placement = new OptimizationPlan.Placement(vm, destination);

                builder.add(placement);
            }

            OptimizationPlan plan = builder.constructOptimizationPlan();

            list.add(plan);
        }

        // Each solution becomes a plan of placements for this slice's VMs only, since hosted VMs
        // are skipped.
        return selectPlan(datacenter, configuration, list.toArray(new OptimizationPlan[list.size()]));

    }

    /**
     * Enacts each candidate on the same base configuration, scores it with the global cost
     * function, and keeps the plan with the strictly lowest cost, so ties go to the earlier plan
     * and an empty array returns null.
     */
    private OptimizationPlan selectPlan(DataCenter datacenter, DataCenter.Configuration configuration, OptimizationPlan[] plans) {

        OptimizationPlan candidatePlan = null;
        double minScore = Double.MAX_VALUE;

        for (OptimizationPlan plan : plans) {

            DataCenter.Configuration planConfiguration = DataCenter.Configuration.enact(configuration, plan);
            double candidateScore = this.configurationCostFunction.getCost(datacenter, planConfiguration);

            if (candidateScore < minScore)
            {
                candidatePlan = plan;
                minScore = candidateScore;
            }
        }

        return candidatePlan;
    }
}
