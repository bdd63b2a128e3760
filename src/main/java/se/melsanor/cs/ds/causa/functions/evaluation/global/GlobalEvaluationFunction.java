package se.melsanor.cs.ds.causa.functions.evaluation.global;

import se.melsanor.cs.ds.causa.models.DataCenter;

/**
 * Score of a whole configuration, for reporting.
 */
public interface GlobalEvaluationFunction {
    public double getScore(DataCenter datacenter, DataCenter.Configuration configuration);
}
