/*
 * Sums each PM's power draw under a chosen PowerModel through the total-sum aggregation.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.functions.evaluation.aggregation.SumTotalEvaluationAggregationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PowerModel;

/**
 * Total power drawn by the PMs, by the given power model.
 */
public class PowerUtilizationGlobalEvaluationFunction implements GlobalEvaluationFunction {
    private final PowerModel powerModel;

    private PowerUtilizationGlobalEvaluationFunction(PowerModel powerModel) {
        this.powerModel = powerModel;
    }

    @Override
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration) {
        // The method reference fits the LocalEvaluationFunction shape, so the model is applied to
        // each PM with its VMs; under CoarseGrainedPowerModel a PM at half CPU core use adds 100 +
        // 150*0.5 = 175 W.
        return SumTotalEvaluationAggregationFunction.SINGLETON.getScore(datacenter, configuration,
            powerModel::getPower);
    }

    /**
     * Returns a new object per call, because the score depends on the model passed in.
     */
    public static PowerUtilizationGlobalEvaluationFunction getInstance(PowerModel powerModel) {
        return new PowerUtilizationGlobalEvaluationFunction(powerModel);
    }
}
