/*
 * Contract for a machine's hardware description: CPUs with cores, RAM, storage and network
 * figures, a string id, and derived totals. The nested Selector picks one machine from an array,
 * and SizeMetric scores a machine as a double.
 */
package se.melsanor.cs.ds.causa.models;

public interface Machine extends Comparable<Machine> {
	
	public static interface CPU {
		
		public static interface Core  {
			
			public int getFrequency();
		}
		
		public Core[] getCores();
		
		public int getMaxFrequency();
	}

    public static interface Selector {

            public abstract Machine select(Machine[] machines);
    }

	public static interface SizeMetric {
		
		public double getSize(Machine machine);
	}

	public CPU[] getCPUs();

	public int getRAM();
	
	public int getStorageCapacity();
	
	public int getStoragePerformance();

	public int getNetworkCapacity();
	
	public int getNetworkPerformance();

	public String getIdAsString();

	public int getMaxCPUFrequency();
	
	public int getNrCPUCores();
}
