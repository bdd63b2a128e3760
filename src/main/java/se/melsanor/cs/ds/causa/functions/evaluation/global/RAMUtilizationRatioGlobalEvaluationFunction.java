/*
 * Computes a pooled RAM utilization ratio: the same sum aggregation runs once over used RAM and
 * once over installed RAM, then the first is divided by the second.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;

/**
 * Used RAM over the RAM of the PMs that host VMs (0 when none does).
 */
public class RAMUtilizationRatioGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final RAMUtilizationRatioGlobalEvaluationFunction SINGLETON = new RAMUtilizationRatioGlobalEvaluationFunction();

    private RAMUtilizationRatioGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        SumActiveEvaluationAggregationFunction sum = SumActiveEvaluationAggregationFunction.SINGLETON;
        double used = sum.getScore(datacenter, configuration, (pm, vms) -> PhysicalMachine.getRAMUtilization(vms));
        double total = sum.getScore(datacenter, configuration, (pm, vms) -> pm.getRAM());
        // Pooled, so a large PM weighs more: 12 of 16 plus 1 of 4 RAM units gives 13/20 = 0.65,
        // not the mean 0.5; the guard avoids 0/0.
        return (total > 0) ? used / total : 0;
    }
}
