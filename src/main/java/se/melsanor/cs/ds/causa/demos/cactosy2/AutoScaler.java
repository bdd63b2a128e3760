package se.melsanor.cs.ds.causa.demos.cactosy2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Chooses at most one power action per call, checking scale-up before scale-down, so one call
 * never both adds and removes a PM.
 */
public class AutoScaler {

    /**
     * Recommended upper RAM utilization limit (percentage of RAM storage in that PM) for when a
     * PM should be considered loaded, and new resources should be added.
     * Value is 0.4 (40% RAM utilization).
     */
    public static final double DEFAULT_RAMLOADLIMIT = 0.4;

    private final PhysicalMachine.Id[] pmIds;               /* All possible PM ids to use in the datacenter */
    private final double ramLoadLimit;

    public AutoScaler(PhysicalMachine.Id[] pmIds)
    {
        this(pmIds, DEFAULT_RAMLOADLIMIT);
    }

    public AutoScaler(PhysicalMachine.Id[] pmIds, double ramLoadLimit)
    {
        // The ids are copied, so later changes to the caller's array do not change which PMs can
        // be powered up.
        this.pmIds = pmIds.clone();
        this.ramLoadLimit = ramLoadLimit;
    }

    /**
     * Returns the PM that has the lowest amount (ratio) of used RAM.
     * @param datacenter The current Datacenter model.
     * @param configuration The current Configuration to use.
     * @return A PhysicalMachine with lowest RAM usage
     */
    private static PhysicalMachine getLeastLoadedPM(DataCenter datacenter,
            DataCenter.Configuration configuration) {
        PhysicalMachine candidate = null;
        // Strict less-than keeps the first PM on ties, and null comes back only when the data
        // center has no PMs.
        double minRAMUtil = Double.MAX_VALUE;
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            double ramUtil = pm.getRAMUtilizationRatio(vms);
            if (ramUtil < minRAMUtil) {
                candidate = pm;
                minRAMUtil = ramUtil;
            }
        }
        return candidate;
    }

    /**
     * Returns the active PM that has the lowest amount (ratio) of used RAM.
     * If an empty PM is encountered, it will be skipped.
     * @param datacenter The current Datacenter model.
     * @param configuration The current Configuration to use.
     * @return An active PhysicalMachine with lowest RAM usage
     */
    private static PhysicalMachine getLeastLoadedActivePM(DataCenter datacenter,
            DataCenter.Configuration configuration) {
        PhysicalMachine candidate = null;
        double minRAMUtil = Double.MAX_VALUE;
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            // PMs hosting no VMs are skipped, so null means that no PM hosts any VM.
            if (vms.length > 0) {
                double ramUtil = pm.getRAMUtilizationRatio(vms);
                if (ramUtil < minRAMUtil) {
                    candidate = pm;
                    minRAMUtil = ramUtil;
                }
            }
        }
        return candidate;
    }

    /**
     * Returns the last PM that is currently not active (no virtual machines migrated to it, i.e. no
     * virtual machine has that PM in its mapping).
     * @param datacenter The current Datacenter model.
     * @param configuration The current Configuration to use.
     * @return The last Physical Machine without hosted virtual machines.
     */
    private static PhysicalMachine getLastInactivePM(DataCenter datacenter,
            DataCenter.Configuration configuration) {
        List<PhysicalMachine> list = new ArrayList<>(Arrays.asList(datacenter.getPhysicalMachines()));
        // Searching from the end means the first listed PM is the last one chosen for power-down.
        Collections.reverse(list);
        for (PhysicalMachine pm : list) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            if (vms.length < 1) {
                return pm;
            }
        }
        return null;
    }

    /**
     * Returns the PM ID of the first PM in the configured id list that is not currently in
     * the data center, or null if all of them are present.
     */
    private PhysicalMachine.Id getFirstPoweredDownPM(DataCenter datacenter) {
        Set<PhysicalMachine.Id> set = new HashSet<>();
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            set.add(pm.getId());
        }

        // PMs are powered up in the order of the configured id list, not in data center order.
        for (PhysicalMachine.Id pmId : pmIds) {
            if (!set.contains(pmId)) {
                return pmId;
            }
        }

        return null;
    }

    /**
     * Returns the current RAM utilization of the least loaded PM.
     *
     * @param datacenter The current Datacenter model.
     * @param configuration The current Configuration to use.
     * @return the RAM utilization of the least loaded PM.
     */
    public static double getLoadOfLeastLoadedPM(DataCenter datacenter, DataCenter.Configuration configuration) {
        PhysicalMachine llpm = getLeastLoadedPM(datacenter, configuration);
        if (llpm == null) {
            throw new IllegalStateException("unable to find least loaded PM");
        }
        return llpm.getRAMUtilizationRatio(datacenter.getVirtualMachines(llpm, configuration));
    }

    /**
     * Returns the current RAM utilization of the most loaded PM.
     * As there can be exactly same RAM util of the most loaded PM's, it returns from the first
     * encountered one and only the RAM of the PM.
     *
     * @param datacenter The current Datacenter model.
     * @param configuration The current Configuration to use.
     * @return the RAM utilization of the most loaded PM.
     */
    public static double getLoadOfMostLoadedPM(DataCenter datacenter, DataCenter.Configuration configuration) {
        // Starting at 0 makes an empty data center report a load of 0.
        double maxRAMUtil = 0;
        for (PhysicalMachine pm : datacenter.getPhysicalMachines()) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);
            double ramUtil = pm.getRAMUtilizationRatio(vms);
            if (ramUtil > maxRAMUtil) {
                maxRAMUtil = ramUtil;
            }
        }
        return maxRAMUtil;
    }

    /**
     * Scale up or down, the configuration if necessary.
     */
    public OptimizationPlan scale(DataCenter datacenter, DataCenter.Configuration configuration) {

        // Example with a limit of 0.4: if every PM hosts VMs and the least loaded one is at 0.55,
        // one PM is powered up. If an idle PM exists and the least loaded busy PM is at 0.3, the
        // idle PM is powered down. At 0.5 nothing changes and the idle PM stays as spare.
        int nrPMs = datacenter.getPhysicalMachines().length;
        // At least one PM always stays powered.
        int minNrPMs = 1;
        int maxNrPMs = pmIds.length;

        // Scale up (add PMs) if needed
        if (nrPMs < maxNrPMs) {
            // 1) Flag immediate scaling if a free PM (clean machine) is found
            PhysicalMachine lipm = getLastInactivePM(datacenter, configuration);
            // Scale-up is considered only when every PM hosts at least one VM.
            if (lipm == null) {
                // 2) If no free PM (clean machine) is present, consider the load of the least loaded PM
                PhysicalMachine llpm = getLeastLoadedPM(datacenter, configuration);
                if (llpm == null) {
                    throw new IllegalStateException("unable to find least loaded PM");
                }
                double ramUtil = llpm.getRAMUtilizationRatio(
                        datacenter.getVirtualMachines(llpm, configuration));
                // A load exactly at the limit does not trigger a power-up.
                if (ramUtil > ramLoadLimit) {
                    PhysicalMachine.Id pmId = getFirstPoweredDownPM(datacenter);
                    return new OptimizationPlan(new OptimizationPlan.PowerUp(pmId));
                }
            }
        }

        // Scale down (remove PMs) if needed
        if (nrPMs > minNrPMs) {
            // 1) Flag immediate scaling if a free PM (clean machine) is found
            PhysicalMachine lipm = getLastInactivePM(datacenter, configuration);
            if (lipm != null) {
                if (datacenter.getVirtualMachines(lipm, configuration).length > 0) {
                    throw new IllegalArgumentException();
                }
                // 2) If there is a free PM (clean machine) with no VMs mapped in config,
                // consider the load of the least loaded active PM
                PhysicalMachine llapm = getLeastLoadedActivePM(datacenter, configuration);
                // no active PM at all: nothing is loaded
                double ramUtil = (llapm == null) ? 0 : llapm.getRAMUtilizationRatio(
                        datacenter.getVirtualMachines(llapm, configuration));
                // A load exactly at the limit keeps the idle PM powered.
                if (ramUtil < ramLoadLimit) {
                    return new OptimizationPlan(new OptimizationPlan.PowerDown(lipm.getId()));
                }
            }
        }

        return OptimizationPlan.EMPTY;
    }

}
