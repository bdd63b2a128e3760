/*
 * Scores a data center configuration by summing a local evaluation function over only those
 * physical machines that host at least one VM under that configuration.
 */
package se.melsanor.cs.ds.causa.functions.evaluation.aggregation;

import se.melsanor.cs.ds.causa.functions.evaluation.local.LocalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

/**
 * Aggregated evaluation (sum of all <em>active</em> PMs).
 */
public class SumActiveEvaluationAggregationFunction
implements EvaluationAggregationFunction {
    /**
     * The object holds no state, so this single shared instance is the only one, since the
     * constructor is private.
     */
    public static final SumActiveEvaluationAggregationFunction SINGLETON
        = new SumActiveEvaluationAggregationFunction();

    private SumActiveEvaluationAggregationFunction() {}

    @Override
    public double getScore(
       DataCenter datacenter,
       DataCenter.Configuration configuration,
       LocalEvaluationFunction localEvaluationFunction)
    {
        double sum = 0;    // sum of the scores of all active PMs

        PhysicalMachine[] pms = datacenter.getPhysicalMachines();
        for (PhysicalMachine pm : pms) {
            VirtualMachine[] vms = datacenter.getVirtualMachines(pm, configuration);

            // Only count active PMs.
            if (vms.length > 0) {
                // Example: PMs hosting 2, 0 and 1 VMs with local scores 3, 5 and 4 give 7, because
                // the empty PM is never scored.
                sum += localEvaluationFunction.getScore(pm, vms);
            }
        }
        // This is 0 when no PM is active or the data center has no PMs.
        return sum;
    }
}
