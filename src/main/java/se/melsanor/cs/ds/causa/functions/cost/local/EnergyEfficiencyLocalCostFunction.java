package se.melsanor.cs.ds.causa.functions.cost.local;

import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.PowerModel;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Energy-efficiency cost: power per unit of CPU core utilization;
 * 0 for an empty PM, which can be powered down.
 */
public class EnergyEfficiencyLocalCostFunction implements LocalCostFunction {
    private final PowerModel powerModel;

    private EnergyEfficiencyLocalCostFunction(PowerModel powerModel) {
        this.powerModel = powerModel;
    }

    @Override
    public double getCost(PhysicalMachine pm, VirtualMachine[] vms) {
        if (vms.length < 1) {
            return 0;
        }
        return powerModel.getPower(pm, vms) / pm.getCPUCoreUtilizationRatio(vms);
    }

    public static EnergyEfficiencyLocalCostFunction getInstance(PowerModel powerModel) {
        return new EnergyEfficiencyLocalCostFunction(powerModel);
    }
}
