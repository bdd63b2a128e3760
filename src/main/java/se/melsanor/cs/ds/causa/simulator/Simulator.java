/*
 * Drives a data center through repeated optimization steps: each step asks the
 * OptimizationAlgorithm for a plan against the current configuration, enacts it into a new
 * configuration and checks it with DataCenter.validate, throwing IllegalStateException on failure.
 * runExperiment repeats steps until a plan comes back empty or the iteration limit is hit,
 * recording each non-empty plan and the configuration it produced into a Trace. runBenchmark
 * instead times one algorithm call chosen by an action code and leaves the configuration
 * untouched. The print overloads write machine utilization and VM placement to standard output.
 */
package se.melsanor.cs.ds.causa.simulator;

import se.melsanor.cs.ds.causa.algorithms.AbstractIterativeOptimizationAlgorithm;
import se.melsanor.cs.ds.causa.algorithms.LinKernighanMigration;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class Simulator
{
	private final DataCenter datacenter;
	private final OptimizationAlgorithm algorithm;
	
	/**
	 * The only mutable state; it starts as the experiment's configuration and is replaced by every
	 * step that enacts a non-empty plan.
	 */
	private DataCenter.Configuration configuration;
	
	
	public Simulator( Experiment experiment, OptimizationAlgorithm algorithm )
	{
		this.datacenter = experiment.getDataCenter();
		this.algorithm = algorithm;
		this.configuration = experiment.getConfiguration();
	}
	
	
	public DataCenter.Configuration getConfiguration()
	{
		return this.configuration;
	}
	
	/**
	 * An empty plan is returned before enactment, so the configuration stays as it was and callers
	 * can treat emptiness as convergence. When validation fails, the invalid configuration has
	 * already replaced the old one and is printed before the throw.
	 */
	public OptimizationPlan step()
	{
		OptimizationPlan plan = algorithm.getOptimizationPlan( datacenter, configuration );
		plan.print();
		
		if ( plan.isEmpty() )
			return plan;
		
		this.configuration = DataCenter.Configuration.enact( configuration, plan );
		
        if ( !datacenter.validate( configuration ) )
        {
            this.print();
            throw new IllegalStateException();
        }
		
		return plan;
	}
	
	
	public static Trace runExperiment( Experiment experiment, OptimizationAlgorithm algorithm, int nrIterations, boolean gc )
	{
		Simulator simulator = new Simulator( experiment, algorithm );
		
		simulator.print( );
		
		DataCenter datacenter = experiment.getDataCenter();
		
        // The starting configuration is checked before tracing, so the trace is only built from a
        // configuration that passed validation.
        if ( !datacenter.validate( simulator.configuration ) )
        {
        	Simulator.print( datacenter, simulator.configuration );
            throw new IllegalStateException();
        }
        
        // The builder is seeded with the initial configuration; each loop pass then appends a plan
        // together with the configuration that plan produced.
        Trace.Builder traceBuilder = new Trace.Builder( datacenter, simulator.configuration );
		
		// The measured time also covers the printing done inside step and after each iteration.
		long timestampStart = System.currentTimeMillis();
		
		// With nrIterations = 3 and an empty plan on the second step, one plan is recorded and the
		// loop stops; a limit of zero or less runs no steps.
		for ( int i = 0; i < nrIterations; i ++ )
		{
			OptimizationPlan optimizationPlan = simulator.step();
			
			if ( optimizationPlan.isEmpty() )
				break;
			
			traceBuilder.add( optimizationPlan, simulator.configuration );
			
			simulator.print();
		}
		
		long timestampStop = System.currentTimeMillis();
		
		System.out.println( "experiment completed in " + ( timestampStop - timestampStart ) + " ms" );
		
		Trace trace = traceBuilder.getTrace();

		// Optionally run the garbage collector, report free RAM before and after, then pause for a few seconds
		if (gc)
		{
			Runtime runtime = Runtime.getRuntime();
			System.out.println( "GARBAGE COLLECTION, free RAM before = " + runtime.freeMemory() + " bytes" );
			long gcStart = System.currentTimeMillis();
			System.gc();
			long gcStop = System.currentTimeMillis();
			System.out.println( "GARBAGE COLLECTION, free RAM after = " + runtime.freeMemory() + " bytes" );
			System.out.println( "GARBAGE COLLECTION completed in " + ( gcStop - gcStart ) + " ms" );
			// An interrupt ends the pause early and the exception is ignored.
			try { Thread.sleep( 5000 ); } catch ( InterruptedException e ) {};
		}
		
		return trace;
	}
	
	/**
	 * Action 0 times a full plan computation; actions 1 to 4 cast the algorithm to
	 * LinKernighanMigration, so any other algorithm type fails with ClassCastException there.
	 * Results are discarded and only the elapsed milliseconds are returned.
	 */
	public static long runBenchmark( Experiment experiment, AbstractIterativeOptimizationAlgorithm algorithm, int action )
	{
		Simulator simulator = new Simulator( experiment, algorithm );
		
		simulator.print( );
		
		DataCenter datacenter = experiment.getDataCenter();
		
        if ( !datacenter.validate( simulator.configuration ) )
        {
        	Simulator.print( datacenter, simulator.configuration );
            throw new IllegalStateException();
        }
		
		long timestampStart = System.currentTimeMillis();
		
		switch ( action )
		{
			case 0: // Full step
				algorithm.getOptimizationPlan( datacenter, simulator.configuration );
				break;
				
			case 1: // getSingleMigrationPermutations()
				((LinKernighanMigration)algorithm).getSingleMigrationPermutations( datacenter, simulator.configuration );
				break;
				
			case 2: // getDoubleMigrationPermutations()
				((LinKernighanMigration)algorithm).getDoubleMigrationPermutations( datacenter, simulator.configuration );
				break;
				
			case 3: // getSplitMigrationPermutations()
				((LinKernighanMigration) algorithm).getSplitMigrationPermutations(datacenter, simulator.configuration);
                break;

            case 4: // getShiftMigrationPermutations()
				((LinKernighanMigration)algorithm).getShiftMigrationPermutations( datacenter, simulator.configuration );
				break;
		
			default:
				throw new IllegalArgumentException();
		}

		long timestampStop = System.currentTimeMillis();
		
		return ( timestampStop - timestampStart );
	}
	
	
	public void print()
	{
		print( datacenter, configuration );
	}

	public static void print( DataCenter datacenter, DataCenter.Configuration configuration )
	{
		print( datacenter, configuration, "" );
	}

    public static void print( DataCenter datacenter, DataCenter.Configuration configuration, String caption )
    {
    	// An empty caption gives a plain divider instead of a titled one.
    	if ( caption.isEmpty() )
    		System.out.println( "---" );
    	else
    		System.out.println( "--- " + caption + " ---" );
        
        for ( PhysicalMachine pm : datacenter.getPhysicalMachines() )
        {
        	VirtualMachine[] vms = datacenter.getVirtualMachines( pm, configuration );
        	
        	// Each machine line looks like "pm1 [0.75=3/4, 0.50=8/16] [vm1, vm2]": each ratio from
        	// PhysicalMachine, then the summed VM demand and the machine's capacity, for cores and
        	// RAM.
        	double ccr = pm.getCPUCoreUtilizationRatio( vms );
        	double rcr = pm.getRAMUtilizationRatio( vms );

			int vmcpu = PhysicalMachine.getCPUCoreUtilization( vms );
			int vmram = PhysicalMachine.getRAMUtilization( vms );

			System.out.print( pm.getId() + " [" +
					String.format( "%2.2f=%d/%d, %2.2f=%d/%d", ccr, vmcpu, pm.getNrCPUCores(), rcr, vmram, pm.getRAM() ) + "]" +
					" \t[" );
        	// The first id is printed on its own so that commas fall only between ids; a machine
        	// with no VMs prints "[]".
        	if ( vms.length > 0 )
				System.out.print( vms[0].getId() );
        	for ( int i = 1; i < vms.length; i ++ )
				System.out.print( ", " + vms[i].getId() );
			System.out.println( "]" );
        }
    	
        System.out.println( "---" );
    }

	/**
	 * Lists each VM as its id with its core count, taken as the length of its CPU array, and its
	 * RAM.
	 */
	public static void print( VirtualMachine[] vms )
	{
		System.out.println( "---" );
		if ( vms.length > 0 )
			System.out.print( vms[0].getId() + " [" + vms[0].getCPUs().length + " " + vms[0].getRAM() + "]" );
		for ( int i = 1; i < vms.length; i ++ )
			System.out.print( ", " + vms[i].getId() + " [" + vms[i].getCPUs().length + " " + vms[i].getRAM() + "]" );
		System.out.println( "\n---" );
	}
}
