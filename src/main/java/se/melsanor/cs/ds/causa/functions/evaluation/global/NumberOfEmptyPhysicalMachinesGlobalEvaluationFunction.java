package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumActiveEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Number of PMs that host no VM.
 */
public class NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction implements GlobalEvaluationFunction {
    public static final NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction SINGLETON
        = new NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction();

    private NumberOfEmptyPhysicalMachinesGlobalEvaluationFunction() {}

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        double nrActive = SumActiveEvaluationAggregationFunction.SINGLETON.getScore(datacenter, configuration,
            (pm, vms) -> 1);
        return datacenter.getPhysicalMachines().length - nrActive;
    }
}
