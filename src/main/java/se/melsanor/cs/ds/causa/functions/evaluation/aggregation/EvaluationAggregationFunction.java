package se.melsanor.cs.ds.causa.functions.evaluation.aggregation;

import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Aggregates the local scores of the PMs into one score.
 */
public interface EvaluationAggregationFunction {
    public double getScore(
        DataCenter datacenter,
        DataCenter.Configuration configuration,
        LocalEvaluationFunction localEvaluationFunction);
}
