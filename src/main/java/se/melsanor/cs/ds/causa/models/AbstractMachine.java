/*
 * Describes a machine's fixed hardware (CPUs with cores, RAM, and storage and network figures) and
 * implements the Machine interface on top of it, leaving only the id string to subclasses. The
 * constructor copies the CPU array and caches the highest core frequency, and the array getters
 * hand out copies. Equality, hashing and natural order use the id string alone, while _Comparator
 * breaks id ties by hardware. Nested size metrics turn a machine into a number, weighted ones
 * blend two of them, and selectors pick one machine from an array, SizeSelector by way of a size
 * metric.
 */
package se.melsanor.cs.ds.causa.models;

import java.io.Serializable;
import java.util.Comparator;

import se.melsanor.cs.ds.causa.util.Util;

public abstract class AbstractMachine implements Machine, Serializable {

	private static final long serialVersionUID = 1L;

	public static final int MIN_STORAGECAPACITY = 0;
	
	public static final int MAX_STORAGECAPACITY = 64;
	
	/**
	 * Base for string ids. The value must be non-empty, and a null value fails at isEmpty with a
	 * NullPointerException. Equality, hash and order all come from the string, so instances of two
	 * different AbstractId subclasses holding the same text are equal.
	 */
	public static abstract class AbstractId implements Serializable, Comparable<AbstractId> {
		
		private static final long serialVersionUID = 1L;
		
		private final String value;
		
		public AbstractId(String value) {
			if (value.isEmpty()) {
				throw new IllegalArgumentException();
			}
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		@Override
		public boolean equals(Object rhs) {
			if (rhs instanceof AbstractId) {
				return value.equals(((AbstractId) rhs).value);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return value.hashCode();
		}
		
		@Override
		public String toString() {
			return value;
		}
		
		@Override
		public int compareTo(AbstractId rhs) {
			// Lexicographic String order, which matches equals: two ids are equal exactly when
			// this returns 0.
			return value.compareTo(rhs.getValue());
		}
	}
	
	public static class CPU implements Machine.CPU, Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public static final int MIN_NRCORES = 1;
		
		public static final int MAX_NRCORES = 64;
		
		/**
		 * One core whose clock frequency must lie in MIN_FREQUENCY..MAX_FREQUENCY inclusive. For
		 * example, 1000 and 4000 pass, while 999 or 4001 throw.
		 */
		public static class Core implements Machine.CPU.Core, Serializable {

			private static final long serialVersionUID = 1L;
			
			public static final int MIN_FREQUENCY = 1000;
			
			public static final int MAX_FREQUENCY = 4000;
			
			private final int frequency;
			
			public Core(int frequency) {
				if (frequency < MIN_FREQUENCY) {
					throw new IllegalArgumentException();
				}
				if (frequency > MAX_FREQUENCY) {
					throw new IllegalArgumentException();
				}
				this.frequency = frequency;
			}
			
			@Override
			public int getFrequency() {
				return frequency;
			}
		}
		
		private final Core[] cores;
		
		private final int maxFrequency;
		
		/**
		 * Takes 1 to 64 cores inclusive. An empty array is rejected here, before cores[0] is read
		 * below.
		 */
		public CPU(Core[] cores) {
			if (cores.length < MIN_NRCORES) {
				throw new IllegalArgumentException();
			}
			if (cores.length > MAX_NRCORES) {
				throw new IllegalArgumentException();
			}
			// The array is copied, so later writes to the caller's array cannot change this core
			// list. The Core objects themselves are shared, and they cannot change because their
			// only field is final.
			this.cores = cores.clone();
			
			// Caches the highest core frequency once. For cores of 2000, 3500 and 1200, the scan
			// leaves 3500.
			int maxFrequency = cores[0].frequency;
			for (int i = 1; i < cores.length; ++i) {
				if (maxFrequency < cores[i].frequency) {
					maxFrequency = cores[i].frequency;
				}
			}
			this.maxFrequency = maxFrequency;			
		}

		@Override
		public Core[] getCores() {
			// Returns a copy, so callers cannot reorder or replace the cores held here.
			return cores.clone();
		}
		
		public int getNrCores() {
			return cores.length;
		}
		
		@Override
		public int getMaxFrequency() {
			return maxFrequency;
		}
	}
	
	public static class _Comparator implements Comparator<Machine> {

		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static _Comparator SINGLETON = new _Comparator();
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private _Comparator() {
		}
		
		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public int compare(Machine lhs, Machine rhs) {
			{
				// Ids decide first, using the raw String.compareTo result rather than -1 or 1. The
				// hardware keys below only matter for machines whose id strings are equal.
				String lhsId = lhs.getIdAsString();
				String rhsId = rhs.getIdAsString();
				if (!lhsId.equals(rhsId)) {
					return lhsId.compareTo(rhsId);
				}
			}
			
			{
				// Hardware order is the CPU count, then per CPU its core count and core
				// frequencies in array order, then RAM, storage capacity, storage performance,
				// network capacity and network performance. The first key that differs decides.
				// For equal ids, one CPU against two returns -1 at once.
				Machine.CPU[] lhsCPUs = lhs.getCPUs();
				Machine.CPU[] rhsCPUs = rhs.getCPUs(); 
				if (lhsCPUs.length != rhsCPUs.length) {
					return (lhsCPUs.length < rhsCPUs.length) ? -1 : 1;
				}
				for (int i = 0;i < lhsCPUs.length;++i) {
					Machine.CPU.Core[] lhsCores = lhsCPUs[i].getCores();
					Machine.CPU.Core[] rhsCores = rhsCPUs[i].getCores();
					if (lhsCores.length != rhsCores.length) {
						return (lhsCores.length < rhsCores.length) ? -1 : 1;
					}
					// Only reached when both CPUs have the same core count, so index j is valid on
					// both sides.
					for (int j = 0;j < lhsCores.length;++j) {
						int lhsFrequency = lhsCores[j].getFrequency();
						int rhsFrequency = rhsCores[j].getFrequency();
						if (lhsFrequency != rhsFrequency) {
							return (lhsFrequency < rhsFrequency) ? -1 : 1;
						}
					}
				}
			}
			
			{
				int lhsRAM = lhs.getRAM();
				int rhsRAM = rhs.getRAM();
				if (lhsRAM != rhsRAM) {
					return (lhsRAM < rhsRAM) ? -1 : 1;
				}
			}
			
			{
				int lhsStorageCapacity = lhs.getStorageCapacity();
				int rhsStorageCapacity = rhs.getStorageCapacity();
				if (lhsStorageCapacity != rhsStorageCapacity) {
					return (lhsStorageCapacity < rhsStorageCapacity) ? -1 : 1;
				}
			}
			
			{
				int lhsStoragePerformance = lhs.getStoragePerformance();
				int rhsStoragePerformance = rhs.getStoragePerformance();
				if (lhsStoragePerformance != rhsStoragePerformance) {
					return (lhsStoragePerformance < rhsStoragePerformance) ? -1 : 1;
				}
			}
			
			{
				int lhsNetworkCapacity = lhs.getNetworkCapacity();
				int rhsNetworkCapacity = rhs.getNetworkCapacity();
				if (lhsNetworkCapacity != rhsNetworkCapacity) {
					return (lhsNetworkCapacity < rhsNetworkCapacity) ? -1 : 1;
				}
			}
			
			{
				int lhsNetworkPerformance = lhs.getNetworkPerformance();
				int rhsNetworkPerformance = rhs.getNetworkPerformance();
				if (lhsNetworkPerformance != rhsNetworkPerformance) {
					return (lhsNetworkPerformance < rhsNetworkPerformance) ? -1 : 1;
				}
			}
			
			// 0 means the id and every compared hardware key match.
			return 0;
		}
	}
	
	private final CPU[] cpus;
	
	private final int ram;

	private final int storageCapacity;

	private final int storagePerformance;

	private final int networkCapacity;

	private final int networkPerformance;

	/**
	 * Highest core frequency across all CPUs, computed once in the constructor, since the CPUs
	 * cannot change afterwards.
	 */
	private final int maxCPUFrequency;
	
	public AbstractMachine(CPU[] cpus,
			int ram,
			int storageCapacity, int storagePerformance,
			int networkCapacity, int networkPerformance) {						
		// The constructor needs at least one CPU: with an empty array, cpus[0] below throws
		// ArrayIndexOutOfBoundsException.
		this.cpus = cpus.clone();
		this.ram = ram;		
		this.storageCapacity = storageCapacity;
		this.storagePerformance = storagePerformance;
		this.networkCapacity = networkCapacity;
		this.networkPerformance = networkPerformance;
		
		// Takes the largest per-CPU maximum. CPUs that peak at 2400 and 3000 give 3000.
		int maxCPUFrequency = cpus[0].getMaxFrequency(); 
		for (int i = 1;i < cpus.length;++i) {
			if (maxCPUFrequency < cpus[i].getMaxFrequency()) {
				maxCPUFrequency = cpus[i].getMaxFrequency();
			}
		}
		this.maxCPUFrequency = maxCPUFrequency;
	}
	
	@Override
	public abstract String getIdAsString();
	
	@Override
	public CPU[] getCPUs() {
		// Shallow copy: the array can't be altered through the result, but the CPU objects are
		// shared.
		return cpus.clone();
	}
	
	@Override
	public int getRAM() {
		return ram;
	}
	
	@Override
	public int getStorageCapacity() {
		return storageCapacity;
	}
	
	@Override
	public int getStoragePerformance() {
		return storagePerformance;
	}
	
	@Override
	public int getNetworkCapacity() {
		return networkCapacity;
	}
	
	@Override
	public int getNetworkPerformance() {
		return networkPerformance;
	}
	
	@Override
	public int getNrCPUCores() {
		// Recounted on each call by summing the per-CPU core counts. Two CPUs with 4 and 8 cores
		// give 12.
		int sum = 0;
		for (CPU cpu : cpus) {
			sum += cpu.getNrCores();
		}
		return sum;
	}
	
	@Override
	public int getMaxCPUFrequency() {
		return maxCPUFrequency;
	}
	
	// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean equals(Object o) {
		// Identity is the id string alone. Two machines with the same id but different hardware
		// are equal, and an instance of one subclass may equal an instance of another.
		if (!(o instanceof AbstractMachine)) {
			return false;
		}
		return getIdAsString().equals(((AbstractMachine) o).getIdAsString());
	}
	
	@Override
	public int hashCode() {
		// The hash agrees with equals because both rest only on the id string.
		return getIdAsString().hashCode();
	}
	
	@Override
	public int compareTo(Machine rhs) {
		// Natural order is by id string only, which is consistent with equals. Use _Comparator
		// when hardware must break ties.
		return getIdAsString().compareTo(rhs.getIdAsString());
	}
	
	// STATIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static int getNrCPUCores(Machine[] machines) {
		// Total core count across the given machines. An empty array gives 0.
		int sum = 0;
		for (Machine machine : machines) {
			sum += machine.getNrCPUCores();
		}
		return sum;
	}
	
	public static int getRAM(Machine[] machines) {
		// Total RAM of the given machines, or 0 for an empty array.
		int sum = 0;
		for (Machine machine : machines) {
			sum += machine.getRAM();
		}
		return sum;
	}
	
	// INNER CLASSES /////////////////////////////////////////////////////////////////////////////////////////////////////

	public static abstract class AbstractLabel implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private final String value;
		
		/**
		 * Same non-empty rule as AbstractId. Equality, hash and text all come from the string.
		 */
		public AbstractLabel(String value) {
			if (value.isEmpty()) {
				throw new IllegalArgumentException();
			}
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public boolean equals(Object rhs) {
			if (rhs instanceof AbstractLabel) {
				return value.equals(((AbstractLabel) rhs).value);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}
		
		@Override
		public String toString() {
			return value;
		}
		
		// NON-OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////
		
		public int compareTo(AbstractLabel rhs) {
			// This is an ordinary method, not one from Comparable, so sorted collections and
			// sorting utilities won't pick it up by themselves. It orders labels
			// lexicographically.
			return value.compareTo(rhs.getValue());
		}
	}

	public static class CPUCoreSizeMetric implements SizeMetric {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static SizeMetric SINGLETON = new CPUCoreSizeMetric();

		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private CPUCoreSizeMetric() {
		}

		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public double getSize(Machine machine) {
			// The size is the machine's total core count, widened to double.
			return machine.getNrCPUCores();
		}
	}
	
	public static class RAMSizeMetric implements SizeMetric {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static SizeMetric SINGLETON = new RAMSizeMetric();
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private RAMSizeMetric() {			
		}
		
		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public double getSize(Machine machine) {
			// The size is the machine's RAM as a double.
			return machine.getRAM();
		}
	}

	public static class WeightedSizeMetric implements SizeMetric {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////

		public static final double MIN_WEIGHT = 0.0d;
		public static final double MAX_WEIGHT = 1.0d;
		
		private final SizeMetric metric1;
		private final SizeMetric metric2;
		private final double weight;
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private WeightedSizeMetric(SizeMetric metric1,
				SizeMetric metric2,
				double weight) {
			// The weight must lie in [0, 1], with both ends accepted.
			if (weight < MIN_WEIGHT) {
				throw new IllegalArgumentException();
			}
			if (weight > MAX_WEIGHT) {
				throw new IllegalArgumentException();
			}
			this.metric1 = metric1;
			this.metric2 = metric2;
			this.weight = weight;
		}

		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public double getSize(Machine machine) {
			double value1 = metric1.getSize(machine);
			double value2 = metric2.getSize(machine);
			// Linear blend: the weight goes to metric1 and the remainder to metric2. With weight
			// 0.25, 8 from metric1 and 16 from metric2, the size is 0.25*8 + 0.75*16 = 14.
			return weight*value1 + (1d-weight)*value2; 
		}
		
		// STATIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static SizeMetric getInstance(
				SizeMetric metric1,
				SizeMetric metric2,
				double weight) {
			// The only way to build a general blend, since the constructor is private. The weight
			// check still applies.
			return new WeightedSizeMetric(metric1, metric2, weight);
		}
	}
	
	public static class WeightedCPUCoreRAMSizeMetric extends WeightedSizeMetric {
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private WeightedCPUCoreRAMSizeMetric(double weight) {
			// metric1 is the core count and metric2 the RAM, so weight 1 scores by cores alone and
			// weight 0 by RAM alone.
			super(CPUCoreSizeMetric.SINGLETON, RAMSizeMetric.SINGLETON, weight);
		}
		
		// STATIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static SizeMetric getInstance(double weight) {
			return new WeightedCPUCoreRAMSizeMetric(weight);
		}
	}
	
	public static class FirstComeFirstServeSelector implements Selector {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static final FirstComeFirstServeSelector SINGLETON = new FirstComeFirstServeSelector();
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private FirstComeFirstServeSelector() {
		}
		
		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public Machine select(Machine[] machines) {
			// Returns the first element without looking at the others. An empty array throws
			// IllegalArgumentException.
			if (machines.length < 1) {
				throw new IllegalArgumentException();
			}
			return machines[0];
		}		
	}
	
	public static class RandomSelector implements Selector {

		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static final RandomSelector SINGLETON = new RandomSelector();
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private RandomSelector() {
		}
		
		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public Machine select(Machine[] machines) {
			// Hands the whole array to Util.getRandom; how an empty array is treated is decided
			// there.
			return Util.getRandom(machines);
		}		
	}
	
	public static class SizeSelector implements Selector {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////

		private final SizeMetric sizeMetric;
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		public SizeSelector(SizeMetric sizeMetric) {
			this.sizeMetric = sizeMetric;
		}
		
		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public Machine select(Machine[] machines) {
			// Ranks the machines by the configured metric through Util.getLargest; ties and empty
			// input are handled by that helper.
			return Util.getLargest(machines, sizeMetric);
		}
	}
}
