/*
 * Counts idle PMs as the length of the array that the data center returns for this configuration.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.global;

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
        // The int count widens to double only to fit the GlobalEvaluationFunction interface.
        return datacenter.getIdlePhysicalMachines(configuration).length;
    }
}
