/*
 * A physical machine: an AbstractMachine identified by an Id and tagged with any number of labels.
 * It can report how much of its cores and RAM a set of virtual machines takes up. The static sums
 * add up the virtual machines' demand, and the ratio methods divide that demand by this machine's
 * own totals. Utilization metrics wrap those ratios as objects that take a machine and a VM array,
 * and the weighted ones blend the core and RAM ratios with a weight in [0, 1].
 */
package se.melsanor.cs.ds.causa.models;

public class PhysicalMachine extends AbstractMachine {

	private static final long serialVersionUID = 1L;

	public static final int MIN_NRCPUS = 1;
	
	public static final int MAX_NRCPUS = 8;
	
	public static class CPUCoreUtilizationMetric implements UtilizationMetric {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static UtilizationMetric SINGLETON = new CPUCoreUtilizationMetric();

		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private CPUCoreUtilizationMetric() {
		}

		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
			// Core demand of the given VMs divided by this machine's core count.
			return physicalMachine.getCPUCoreUtilizationRatio(virtualMachines);
		}
	}
	
	public static class RAMUtilizationMetric implements UtilizationMetric {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static UtilizationMetric SINGLETON = new RAMUtilizationMetric();
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private RAMUtilizationMetric() {			
		}
		
		// OVERRIDDEN METHODS ////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
			// RAM demand of the given VMs divided by this machine's RAM.
			return physicalMachine.getRAMUtilizationRatio(virtualMachines);
		}
	}

	public static class WeightedUtilizationMetric implements UtilizationMetric {
		
		// VARIABLES /////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static final double MIN_WEIGHT = 0.0d;
		
		public static final double MAX_WEIGHT = 1.0d;
		
		private final UtilizationMetric metric1;
		private final UtilizationMetric metric2;
		private final double weight;
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private WeightedUtilizationMetric(UtilizationMetric metric1,
				UtilizationMetric metric2,
				double weight) {
			// The weight must be in [0, 1], with both ends included.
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
		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines) {
			double value1 = metric1.getUtilization(physicalMachine, virtualMachines);
			double value2 = metric2.getUtilization(physicalMachine, virtualMachines);
			// With weight 0.5, a core ratio of 0.75 and a RAM ratio of 0.25, the result is
			// 0.5*0.75 + 0.5*0.25 = 0.5.
			return weight*value1 + (1d-weight)*value2; 
		}
		
		// STATIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static UtilizationMetric getInstance(
				UtilizationMetric metric1,
				UtilizationMetric metric2,
				double weight) {
			// The only public way to build one, since the constructor is private.
			return new WeightedUtilizationMetric(metric1, metric2, weight);
		}
	}
	
	public static class WeightedCPUCoreRAMUtilizationMetric extends WeightedUtilizationMetric {
		
		// INITIALIZER ///////////////////////////////////////////////////////////////////////////////////////////////////
		
		private WeightedCPUCoreRAMUtilizationMetric(double weight) {
			// metric1 is the core ratio and metric2 the RAM ratio, so weight 1 looks at cores only
			// and weight 0 at RAM only.
			super(CPUCoreUtilizationMetric.SINGLETON, RAMUtilizationMetric.SINGLETON, weight);
		}
		
		// STATIC METHODS ////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static UtilizationMetric getInstance(double weight) {
			return new WeightedCPUCoreRAMUtilizationMetric(weight);
		}
	}
	
	public static interface UtilizationMetric {
		
		public double getUtilization(PhysicalMachine physicalMachine, VirtualMachine[] virtualMachines);
	}

    /**
     * Equality and order come from AbstractId and compare the text only.
     */
    public static class Id extends AbstractId {

		private static final long serialVersionUID = 1L;

		public Id(String value) {
			super(value);
		}
    }

    public static class Label extends AbstractLabel {
    	
		private static final long serialVersionUID = 1L;

		public Label(String value) {
			super(value);
		}
    }

    private final Id id;
	
	private final Label[] labels;

    public PhysicalMachine(Id id,
    		CPU[] cpus,
    		int ram,
    		int storageCapacity, int storagePerformance,
    		int networkCapacity, int networkPerformance) {
    	// Delegates with an empty label array, so hasLabel always returns false for a machine
    	// built this way.
    	this(id, new Label[0],
    			cpus,
    			ram,
    			storageCapacity, storagePerformance,
    			networkCapacity, networkPerformance);
    }

    public PhysicalMachine(Id id,
    		Label[] labels,
    		CPU[] cpus,
    		int ram,
    		int storageCapacity, int storagePerformance,
    		int networkCapacity, int networkPerformance) {
        super(cpus, ram,
        		storageCapacity, storagePerformance,
        		networkCapacity, networkPerformance);

        this.id = id;
        // The labels are copied, and duplicates are kept as given.
        this.labels = labels.clone();
    }

    public Id getId() {
        return id;
    }

	@Override
	public String getIdAsString() {
        // This string feeds equals, hashCode, compareTo and _Comparator in AbstractMachine.
        return id.toString();
    }
	
	public Label[] getLabels() {
		return labels.clone();
	}

	public boolean hasLabel(Label label) {
		// Linear scan using AbstractLabel.equals, so a label matches any stored label with the
		// same text. A null argument matches nothing, because equals returns false for null.
		for (Label l : this.labels) {
			if (l.equals(label)) {
				return true;
			}
		}
		return false;
	}
    
    @Override
    public String toString() {
        return id.toString();
    }
    
    /**
     * Static and independent of any physical machine: sums the VMs' core counts, and an empty
     * array gives 0.
     */
    public static int getCPUCoreUtilization(VirtualMachine[] virtualMachines) {
    	int sum = 0;
    	for (VirtualMachine virtualMachine : virtualMachines) {
    		sum += virtualMachine.getNrCPUCores();
    	}
    	return sum;
    }
    
    public static int getRAMUtilization(VirtualMachine[] virtualMachines) {
    	int sum = 0;
    	for (VirtualMachine virtualMachine : virtualMachines) {
    		sum += virtualMachine.getRAM();
    	}
    	return sum;
    }
    
    public double getCPUCoreUtilizationRatio(VirtualMachine[] virtualMachines) {
    	// The cast makes the division floating point; without it, 6 cores on an 8-core machine
    	// would give 0 instead of 0.75. The denominator is at least 1, because every CPU has at
    	// least one core and the constructor reads cpus[0]. Results above 1 are possible, for
    	// example 12 / 8 = 1.5.
    	return (double) getCPUCoreUtilization(virtualMachines)/getNrCPUCores();
    }
    
    public double getRAMUtilizationRatio(VirtualMachine[] virtualMachines) {
    	// Divides the summed VM RAM by this machine's RAM. Nothing checks that RAM is positive, so
    	// a RAM of 0 yields Infinity, or NaN when the VMs also total 0.
    	return (double) getRAMUtilization(virtualMachines)/getRAM();
    }
}
