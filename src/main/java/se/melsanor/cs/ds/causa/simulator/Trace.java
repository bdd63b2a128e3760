/*
 * Records one simulated run on a single DataCenter as a series of configurations, the optimization
 * plans between them, and the time each configuration took effect. The constructor checks the
 * array lengths and the time order that every other method relies on. Builder collects steps as
 * they happen and stamps them with the current time in milliseconds. Static helpers turn traces
 * into step gaps, evaluation scores sampled by step or at fixed time intervals, action counts, and
 * CSV text with one row per trace. Accessor stores traces and arrays of traces with Java object
 * serialization, on streams or on files named by ExperimentRunner.getFilename.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

import se.melsanor.cs.ds.causa.functions.evaluation.global.GlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.DataCenter.Configuration;
import se.melsanor.cs.ds.causa.models.OptimizationPlan;
import se.melsanor.cs.ds.causa.models.OptimizationPlan.Action;

/**
 * Invariant kept by the constructor: configurations.length == optimizationPlans.length + 1 ==
 * timestamps.length, at least one configuration, and non-decreasing timestamps, so index 0 and the
 * last index always exist.
 */
public class Trace implements Serializable
{
    /**
     * Fixed so that stored traces stay readable across recompiles; changing the serialized fields
     * still breaks reading of files written before the change.
     */
    private static final long serialVersionUID = 1L;
    
	private final DataCenter datacenter;
	private final DataCenter.Configuration[] configurations;
	private final OptimizationPlan[] optimizationPlans;
	/**
	 * timestamps[i] is when configurations[i] took effect; traces from Builder hold
	 * System.currentTimeMillis values.
	 */
	private final long[] timestamps;
	
	
	public Trace( DataCenter datacenter, DataCenter.Configuration[] configurations, OptimizationPlan[] optimizationPlans, long[] timestamps )
	{
		if ( configurations.length < 1 )
			throw new IllegalArgumentException();
		
		// There is one plan per gap between neighbouring configurations, e.g. 3 configurations
		// need exactly 2 plans.
		if ( configurations.length != ( optimizationPlans.length + 1 ) )
			throw new IllegalArgumentException();
		
		if ( configurations.length != timestamps.length )
			throw new IllegalArgumentException();
		
		// Equal neighbouring timestamps are allowed; only a decrease is rejected.
		for ( int i = 1; i < timestamps.length; i ++ )
		{
			if ( timestamps[ i ] < timestamps[ i - 1 ] )
				throw new IllegalArgumentException();
		}
		
		this.datacenter = datacenter;
		// Array clones are shallow: later writes to the caller's arrays do not reach this trace,
		// but the element objects are shared.
		this.configurations = configurations.clone();
		this.optimizationPlans = optimizationPlans.clone();
		this.timestamps = timestamps.clone();
	}
	
	
	public DataCenter getDataCenter()
	{
		return this.datacenter;
	}
	
	public Configuration[] getConfigurations()
	{
		// Each getter returns a fresh copy of the array, so callers cannot reorder or replace the
		// stored steps.
		return this.configurations.clone();
	}
	
	public OptimizationPlan[] getOptimizationPlans()
	{
		return this.optimizationPlans.clone();
	}
	
	public long[] getTimestamps()
	{
		return this.timestamps.clone();
	}
	
	
	public Configuration getFirstConfiguration()
	{
		return this.configurations[ 0 ];
	}

	public Configuration getLastConfiguration()
	{
		return this.configurations[ this.configurations.length - 1 ];
	}
	
	/**
	 * Returns the configuration in effect at the given time. For timestamps {100, 200, 300}, 150
	 * gives configuration 0, 200 gives 1, and 350 falls out of the loop and gives the last one.
	 * Times before the first timestamp throw. With equal stamps {100, 100, 200}, 100 gives
	 * configuration 1.
	 */
	public Configuration getConfigurationByTime( long timestamp )
	{
		if ( timestamp < this.timestamps[ 0 ] )
			throw new IllegalArgumentException();
		
		for ( int i = 1; i < this.timestamps.length; i ++ )
		{
			if ( timestamp < this.timestamps[ i ] )
				return this.configurations[ i - 1 ];
		}
		
		return getLastConfiguration();
	}
	
	
	public long getFirstTimestamp()
	{
		return this.timestamps[ 0 ];
	}
	
	public long getLastTimestamp()
	{
		return this.timestamps[ this.timestamps.length - 1 ]; 
	}
	
	public long getDuration()
	{
		return ( getLastTimestamp() - getFirstTimestamp() );
	}
	
	
	/**
	 * Gaps between neighbouring timestamps, e.g. {100, 250, 300} gives {150, 50}; a trace with one
	 * configuration gives an empty array.
	 */
	public long[] getRelativeTimestamps()
	{
		long[] relativeTimestamps = new long[ this.configurations.length - 1 ];
		
		for ( int i = 0; i < relativeTimestamps.length; i ++ )
			relativeTimestamps[ i ] = ( this.timestamps[ i + 1 ] - this.timestamps[ i ] );
		
		return relativeTimestamps;
	}
	
	/**
	 * An empty array returns Long.MIN_VALUE; otherwise durations are never negative because the
	 * timestamps are ordered.
	 */
	public static long getLongestDuration( Trace[] traces )
	{
		long max = Long.MIN_VALUE;
		
		for ( Trace trace : traces )
			if ( max < trace.getDuration() )
				max = trace.getDuration();
		
		return max;
	}
	
	public static String getRelativeTimestampCSV( Trace[] traces )
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		
		for ( Trace trace : traces )
		{
			long[] relativeTimestamps = trace.getRelativeTimestamps(); 
			// A trace with no gaps still gets an empty line, so row n of the output always matches
			// traces[n].
			if ( relativeTimestamps.length > 0 )
			{
				pw.print( relativeTimestamps[ 0 ] );
				for ( int i = 1; i < relativeTimestamps.length; i ++ )
					pw.print( "," + relativeTimestamps[ i ] );
			}
			pw.println();
		}
		
		pw.flush();
		return sw.toString();
	}
	
	
	/**
	 * Scores every configuration, including the initial one, so the result has one more entry than
	 * there are plans.
	 */
	public static double[] getEvaluationScoresByStep( Trace trace, GlobalEvaluationFunction evaluationFunction )
	{
		double[] scores = new double[ trace.configurations.length ];
		
		for ( int i = 0; i < scores.length; i ++ )
		{
			Configuration configuration = trace.configurations[ i ];
			scores[ i ] = evaluationFunction.getScore( trace.datacenter, configuration );
		}
		
		return scores;
	}

	public static String getEvaluationScoreByStepCSV( Trace[] traces, GlobalEvaluationFunction evaluationFunction )
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		
		for ( Trace trace : traces )
		{
			double[] evaluationScores = getEvaluationScoresByStep( trace, evaluationFunction );
			
			// Index 0 always exists because every trace holds at least one configuration.
			pw.print( evaluationScores[ 0 ] );
			for ( int i = 1; i < evaluationScores.length; i ++ )
				pw.print( "," + evaluationScores[ i ] );
				
			pw.println();
		}
		
		pw.flush();
		return sw.toString();
	}
	
	
	/**
	 * Samples the trace at firstTimestamp + i * timestep. With first 1000, timestep 100 and
	 * nrTimesteps 3, it scores the configurations in effect at 1000, 1100 and 1200. Samples past
	 * the last timestamp keep returning the last configuration. The product is computed in long
	 * because timestep is long.
	 */
	public static double[] getEvaluationScoresByTime( Trace trace, GlobalEvaluationFunction evaluationFunction, int nrTimesteps, long timestep )
	{
		if ( nrTimesteps < 1 )
			throw new IllegalArgumentException();
		
		if ( timestep < 1 )
			throw new IllegalArgumentException();
		
		double[] scores = new double[ nrTimesteps ];
		
		long firstTimestamp = trace.getFirstTimestamp();
		
		for ( int i = 0; i < scores.length; i ++ )
		{
			Configuration configuration = trace.getConfigurationByTime( firstTimestamp + i * timestep );
			scores[ i ] = evaluationFunction.getScore( trace.datacenter, configuration );
		}
		
		return scores;
	}
	
	public static String getEvaluationScoreByTimeCSV( Trace[] traces, GlobalEvaluationFunction evaluationFunction, int nrTimesteps, long timestep )
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		
		for ( Trace trace : traces )
		{
			double[] evaluationScores = getEvaluationScoresByTime( trace, evaluationFunction, nrTimesteps, timestep );
			
			// nrTimesteps is checked to be at least 1, so every row has a first value.
			pw.print( evaluationScores[ 0 ] );
			for ( int i = 1; i < evaluationScores.length; i ++ )
				pw.print( "," + evaluationScores[ i ] );
			
			pw.println();
		}
		
		pw.flush();
		return sw.toString();
	}
	

	/**
	 * Counts Placement actions over all plans; actions of other types are skipped.
	 */
	public static int getNrPlacements( Trace trace )
	{
		int sum = 0;
		
		for ( OptimizationPlan plan : trace.getOptimizationPlans() )
			for ( Action action : plan.getActions() )
				if ( action instanceof OptimizationPlan.Placement )
					sum += 1;
		
		return sum;
	}
	
	/**
	 * Same walk as getNrPlacements but counts Migration actions.
	 */
	public static int getNrMigrations( Trace trace )
	{
		int sum = 0;
		
		for ( OptimizationPlan plan : trace.getOptimizationPlans() )
			for ( Action action : plan.getActions() )
				if ( action instanceof OptimizationPlan.Migration )
					sum += 1;
		
		return sum;
	}
	
	

	
	/**
	 * Collects steps in order: the constructor records the initial configuration, and each add
	 * records a plan together with the configuration it produced. This keeps the counts the Trace
	 * constructor requires.
	 */
	public static class Builder
	{
		private final DataCenter datacenter;
		private final ArrayList<Configuration> configurations;
		private final ArrayList<OptimizationPlan> optimizationPlans;
		private final ArrayList<Long> timestamps;
		
		
		public Builder( DataCenter datacenter, Configuration configuration )
		{
			this.datacenter = datacenter;
			this.configurations = new ArrayList<>();
			this.optimizationPlans = new ArrayList<>();
			this.timestamps = new ArrayList<>();

			this.configurations.add( configuration );
			// The stamp is taken when the step is recorded, not when the plan was computed.
			this.timestamps.add( System.currentTimeMillis() );
		}
		
		
		public void add( OptimizationPlan optimizationPlan, Configuration configuration )
		{
			this.optimizationPlans.add( optimizationPlan );
			this.configurations.add( configuration );
			this.timestamps.add( System.currentTimeMillis() );
		}
		
		
		/**
		 * Builds a new Trace from the steps so far; the builder stays usable, and later adds do
		 * not affect traces already returned.
		 */
		public Trace getTrace()
		{
			Configuration[] c = this.configurations.toArray( new Configuration[ this.configurations.size() ] );
			OptimizationPlan[] op = this.optimizationPlans.toArray( new OptimizationPlan[ this.optimizationPlans.size() ] );
			
			long[] ts = new long[ this.timestamps.size() ];
			for ( int i = 0; i < ts.length; i ++ )
				ts[ i ] = this.timestamps.get( i );
			
			return new Trace( this.datacenter, c, op, ts );
		}
	}
	
	
	
	
	
	
	/**
	 * Static helpers only; the private constructor blocks instances.
	 */
	public static class Accessor
	{
		private Accessor() {};
		
		/**
		 * Closing the ObjectInputStream also closes the given stream, and close errors are
		 * ignored. Any non-IO failure, such as an unknown class or an object of another type, is
		 * reported as an IOException.
		 */
		public static Trace readTrace( InputStream stream ) throws IOException
		{
			ObjectInputStream os = null;

			try
			{
				os = new ObjectInputStream( stream );
				return (Trace)os.readObject();
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( os != null )
						os.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		
		public static Trace[] readTraces( InputStream stream ) throws IOException
		{
			ObjectInputStream os = null;

			try
			{
				os = new ObjectInputStream( stream );
				// Expects a Trace[] written by writeTraces; a stream holding a single Trace fails
				// the cast and ends up as an IOException.
				return (Trace[])os.readObject();
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				// Prints the stack trace before rethrowing.
				e.printStackTrace();
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( os != null )
						os.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		

		/**
		 * Each call writes its own serialization header and then closes the stream, so one stream
		 * holds exactly one object.
		 */
		public static void writeTrace( Trace trace, OutputStream stream ) throws IOException
		{
			ObjectOutputStream os = null;

			try
			{
				os = new ObjectOutputStream( stream );
				os.writeObject( trace );
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( os != null )
						os.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		
		public static void writeTraces( Trace[] traces, OutputStream stream ) throws IOException
		{
			ObjectOutputStream os = null;

			try
			{
				os = new ObjectOutputStream( stream );
				os.writeObject( traces );
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( os != null )
						os.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		
		
		/**
		 * The inner call already closes the file stream through the ObjectInputStream; this close
		 * covers failures that happen before that point.
		 */
		public static Trace readTrace( File file ) throws IOException
		{
			FileInputStream stream = null;

			try
			{
				stream = new FileInputStream( file );
				return readTrace( stream );
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( stream != null )
						stream.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		
		public static void writeTrace( Trace trace, File file ) throws IOException
		{
			FileOutputStream stream = null;

			try
			{
				// FileOutputStream replaces any existing file content.
				stream = new FileOutputStream( file );
				writeTrace( trace, stream );
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( stream != null )
						stream.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		
		
		public static Trace[] readTraces( File file ) throws IOException
		{
			FileInputStream stream = null;

			try
			{
				stream = new FileInputStream( file );
				return readTraces( stream );
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( stream != null )
						stream.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		
		public static void writeTraces( Trace[] traces, File file ) throws IOException
		{
			FileOutputStream stream = null;

			try
			{
				stream = new FileOutputStream( file );
				writeTraces( traces, stream );
			}
			catch ( IOException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				throw new IOException();
			}
			finally
			{
				try
				{
					if ( stream != null )
						stream.close();
				}
				catch ( Exception e )
				{
					//ignore
				}
			}
		}
		
		
		/**
		 * Loads run indices 0 to nrExperiments - 1 from the file names ExperimentRunner builds.
		 * The first unreadable file aborts the whole load with an IOException.
		 */
		public static Trace[] readTraces( int experiment, int algorithm, int nrIterations, int nrPlacementPerStep, int nrExperiments ) throws IOException
		{
			Trace[] traces = new Trace[ nrExperiments ];
			for ( int i = 0; i < traces.length; i ++ )
			{
				String filename = ExperimentRunner.getFilename( experiment, algorithm, nrIterations, nrPlacementPerStep, i );
				traces[ i ] = readTrace( new File( filename ) );
			}
			return traces;
		}
		
		/**
		 * Same as the overload above, but the file name is built without the placements-per-step
		 * parameter.
		 */
		public static Trace[] readTraces( int experiment, int algorithm, int nrIterations, int nrExperiments ) throws IOException
		{
			Trace[] traces = new Trace[ nrExperiments ];
			for ( int i = 0; i < traces.length; i ++ )
			{
				String filename = ExperimentRunner.getFilename( experiment, algorithm, nrIterations, i );
				traces[ i ] = readTrace( new File( filename ) );
			}
			return traces;
		}
	}
}
