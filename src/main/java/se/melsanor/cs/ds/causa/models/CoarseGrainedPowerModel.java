package se.melsanor.cs.ds.causa.models;

/**
 * Linear power model: a PM without VMs can be powered down and draws nothing;
 * otherwise it draws its idle power plus a share of the span up to its
 * maximum power that grows with its CPU core utilization.
 */
public class CoarseGrainedPowerModel implements PowerModel {

	public static final CoarseGrainedPowerModel SINGLETON = new CoarseGrainedPowerModel();

	public static final double IDLE_POWER = 100.0d;

	public static final double MAX_POWER = 250.0d;

	private CoarseGrainedPowerModel() {
	}

	@Override
	public double getPower(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
		if (virtualMachines.length < 1) {
			return 0.0d;
		}
		double utilization = Math.min(physicalMachine.getCPUCoreUtilizationRatio(virtualMachines), 1.0d);
		return IDLE_POWER + (MAX_POWER - IDLE_POWER) * utilization;
	}
}
