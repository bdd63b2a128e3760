/*
 * Runs a loop bounded by a terminator over a working configuration that grows one enacted
 * migration at a time. By default the terminator stops after NR_TRIES iterations. Each step draws
 * a random placed, non-migrating VM and a random other PM that can host it. It prices the result
 * with the global cost function and keeps the move only if the move validates and its cost is
 * within the level. The accepted list and bestLength together cut the returned plan at the point
 * of lowest cost.
 */
package se.melsanor.cs.ds.causa.algorithms;

import java.util.ArrayList;

import se.melsanor.cs.ds.causa.functions.cost.global.GlobalCostFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.util.Util;

/**
 * Great Deluge local search: random single migrations are accepted while the cost they
 * lead to stays at or below a water level that starts at the current cost and falls a
 * little after each try. The plan holds the accepted migrations up to the best
 * configuration seen.
 */
public class GreatDelugeMigrationLoadBalancing extends AbstractIterativeOptimizationAlgorithm {

	private static final int NR_TRIES = 1000;

	public GreatDelugeMigrationLoadBalancing(final GlobalCostFunction configurationCostFunction) {
		this(configurationCostFunction, new IterationLimitTerminator.Factory(NR_TRIES));
	}

	public GreatDelugeMigrationLoadBalancing(final GlobalCostFunction configurationCostFunction, final Terminator.Factory terminatorFactory) {
		super(configurationCostFunction, terminatorFactory);
	}

	@Override
	public OptimizationPlan getOptimizationPlan(final DataCenter datacenter, final DataCenter.Configuration configuration) {
		final Terminator terminator = terminatorFactory.getInstance();
		final ArrayList<OptimizationPlan.Action> accepted = new ArrayList<>();

		DataCenter.Configuration current = configuration;
		double level = configurationCostFunction.getCost(datacenter, configuration);
		// The level drops by one thousandth of the starting cost per step; e.g. a starting cost of
		// 2.0 gives a rain of 0.002.
		final double rain = level / NR_TRIES;
		double bestCost = level;
		// Number of accepted migrations that reaches bestCost; it stays 0 while no accepted move
		// beats the starting cost.
		int bestLength = 0;

		while (!terminator.terminate()) {
			final VirtualMachine[] vms = datacenter.getPlacedNonMigratingVirtualMachines(current);
			if (vms.length < 1) {
				break;
			}
			final VirtualMachine vm = Util.getRandom(vms);
			// The first PM the data center reports for the VM in the working configuration is
			// taken as its source.
			final PhysicalMachine src = datacenter.getPhysicalMachines(vm, current)[0];
			final ArrayList<PhysicalMachine> hosts = new ArrayList<>();
			for (final PhysicalMachine pm : datacenter.getPhysicalMachines()) {
				if (!pm.equals(src) && datacenter.canHost(pm, vm, current)) {
					hosts.add(pm);
				}
			}

			if (!hosts.isEmpty()) {
				final PhysicalMachine dst = Util.getRandom(hosts.toArray(new PhysicalMachine[hosts.size()]));
				final OptimizationPlan.Migration migration = new OptimizationPlan.Migration(vm.getId(), src.getId(), dst.getId());
				final DataCenter.Configuration next = DataCenter.Configuration.enact(current, new OptimizationPlan(migration));
				final double cost = configurationCostFunction.getCost(datacenter, next);
				// Equal cost is accepted, so sideways moves pass while the level is still high.
				if (cost <= level && datacenter.validate(next)) {
					current = next;
					accepted.add(migration);
					if (cost < bestCost) {
						bestCost = cost;
						bestLength = accepted.size();
					}
				}
			}
			// The level drops even when no host was found or the move was refused, so every loop
			// step counts as one try.
			level -= rain;
		}

		if (bestLength < 1) {
			return OptimizationPlan.EMPTY;
		}
		// Moves accepted after the best point are dropped; e.g. from a start of 6 with costs 5, 4,
		// 4.5 after each move, bestLength is 2 and only the first two migrations are returned.
		return new OptimizationPlan(accepted.subList(0, bestLength).toArray(new OptimizationPlan.Action[bestLength]));
	}

}
