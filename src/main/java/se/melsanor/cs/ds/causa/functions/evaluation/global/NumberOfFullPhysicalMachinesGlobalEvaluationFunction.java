/*
 * Counts saturated PMs by summing a 0/1 indicator per PM through the sum aggregation.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Number of PMs whose CPU cores or RAM are fully used.
 */
public class NumberOfFullPhysicalMachinesGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final NumberOfFullPhysicalMachinesGlobalEvaluationFunction SINGLETON = new NumberOfFullPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfFullPhysicalMachinesGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        // Uses >= 1, so overcommitted PMs with a ratio above 1 also count. Either resource is
        // enough: c = 1.0 with r = 0.4 adds 1.
        return SumActiveEvaluationAggregationFunction.SINGLETON.getScore(datacenter, configuration,
            (pm, vms) -> (pm.getCPUCoreUtilizationRatio(vms) >= 1 || pm.getRAMUtilizationRatio(vms) >= 1) ? 1 : 0);
    }
}
