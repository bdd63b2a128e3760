/*
 * Builds LaTeX tables from experiment result CSV files and benchmark archives, printing each table
 * line to standard output. main chooses a mode from its arguments: a tally of samples and outliers
 * over fixed experiment and algorithm sets, a benchmark table built from per-action timing arrays,
 * or, by default, a profile table. The profile table takes min, max, average and per-action
 * breakdown cells from one summary CSV per algorithm. Every cell is read through CSVParser, which
 * reopens its file for each field, so a table row costs one file read per cell. Two helpers build
 * the file paths from the experiment and algorithm numbers.
 */
package se.melsanor.cs.ds.causa.analysis;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.util.Util;

public class TableGenerator {
	/**
	 * One row of the node layout CSV: core count, core frequency, RAM and the node count summed
	 * over all experiments.
	 */
	private static class PMBreakdown implements Comparable<PMBreakdown> {
		private final int cores;
		private final int frequency;
		private final int ram;
		private final int nr;
		
		public PMBreakdown(final int cores, final int frequency, final int ram, final int nr) {
			this.cores = cores;
			this.frequency = frequency;
			this.ram = ram; 
			this.nr = nr;
		}

		/**
		 * Orders by cores, then frequency, then RAM, then nr, so Arrays.sort lists the node types
		 * in ascending hardware size.
		 */
		@Override
		public int compareTo(final PMBreakdown rhs) {
			if (this.cores != rhs.cores)
				return (this.cores < rhs.cores) ? -1 : 1;
			
			if (this.frequency != rhs.frequency)
				return (this.frequency < rhs.frequency) ? -1 : 1;
			
			if (this.ram != rhs.ram)
				return (this.ram < rhs.ram) ? -1 : 1;
			
			return (this.nr < rhs.nr) ? -1 : 1;
		}
		
		/**
		 * Adds the cores field once per row, without weighting by nr, so the result is the total
		 * over the distinct node types.
		 */
		public static int getCoreSum(final PMBreakdown[] data) {
			int sum = 0;
			for (final PMBreakdown d : data)
				sum += d.cores;
			return sum;
		}
		
		public static int getRAMSum(final PMBreakdown[] data) {
			int sum = 0;
			for (final PMBreakdown d : data)
				sum += d.ram;
			return sum;			
		}
		
		public static int getNrSum(final PMBreakdown[] data) {
			int sum = 0;
			for (final PMBreakdown d : data)
				sum += d.nr;
			return sum;			
		}
	} 
	private static String getSummaryFilename(final int experiment, final int algorithm) {
		// For example, experiment 2 and algorithm 52 give DIR_DATA + "2_52_1000" + SUFFIX_TRA +
		// "_executiontimesummary" + SUFFIX_CSV; the 1000 is fixed, so only those two numbers vary.
		return Causa.DIR_DATA + experiment + "_" + algorithm + "_" + 1000 + Causa.SUFFIX_TRA + "_executiontimesummary" + Causa.SUFFIX_CSV;
	}

	private static String getPMBreakdownFilename(final int experiment, final int algorithm) {
		return Causa.DIR_DATA + experiment + "_" + algorithm + "_" + 1000 + Causa.SUFFIX_TRA + "_pmbreakdown" + Causa.SUFFIX_CSV;
	}
	
	/**
	 * Prints one row per action code 1 to 4, each giving the min, max and mean of that action's
	 * benchmark values for algorithm 52.
	 */
	private static String generatePaperBenchmarkSummaryTable(final int experiment) throws IOException {
		final int actions[] = new int[] { 1, 2, 3, 4 };
		final int algorithm = 52;
		final int nrBenchmarks = 100;
		// Maps action codes to row labels; a code that is missing here would print "null" as its
		// label.
		final HashMap<Integer,String> nameMap = new HashMap<Integer,String>();
		nameMap.put(1, "Single Move");
		nameMap.put(2, "Double Move");
		nameMap.put(3, "Split");
		nameMap.put(4, "Shift");

		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		
		System.out.println("\\begin{table*}[t]"); 
		System.out.println("\\begin{tabular}{l|l}");
		System.out.println(" & Exeution time (s) \\\\");
		System.out.println(" & \\textit{min - max (avg)} \\\\");
		System.out.println("\\hline");

		for (int action : actions) {
			final long[] values = Analysis.readBenchmarkArchive(experiment, algorithm, action, nrBenchmarks);
			final String name = nameMap.get(action);

			/* Calculate */
			final long min = Util.getMin(values);
			final long max = Util.getMax(values);
			final double mean = Util.getMean(values);
			
			// The mean is formatted to one decimal, for example 12.345 becomes "12.3";
			// String.format uses the default locale, so the decimal separator can differ between
			// machines.
			System.out.println(name + " & " + min + " - " + max + " (" + String.format("%.1f", mean) + ") " + "\\\\");
		}

		System.out.println("\\end{tabular}");
		System.out.println("\\label{tab:XXXbenchmarks" + experiment + "}");
		System.out.println("\\caption{Benchmark profiles for the");
		System.out.println("Single Move,");
		System.out.println("Double Move,");
		System.out.println("Split, and");
		System.out.println("Shift");
		System.out.println("actions.");
		System.out.println("All benchmarks repeated " + nrBenchmarks + " times.}");
		System.out.println("\\end{table*}");
		pw.flush();
		return sw.toString();
	}


	/**
	 * Prints one row per algorithm, in the listed order 52, 57, 55, 59, with every cell copied as
	 * text from that algorithm's summary CSV, without parsing it as a number.
	 */
	private static String generatePaperProfileSummaryTable(final int experiment) throws IOException {
		final int algorithms[] = new int[] { 52, 57, 55, 59 };
		final HashMap<Integer,String> nameMap = new HashMap<Integer,String>();
		nameMap.put(52, "LB");
		nameMap.put(57, "RF");
		nameMap.put(55, "SC");
		nameMap.put(59, "EE");

		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		
		System.out.println("\\begin{table*}[t]"); 
		System.out.println("\\begin{tabular}{l|l|l|llll|llll}");
		System.out.println(" & Number of steps & Execution time (s) & \\multicolumn{4}{l}{Average number of steps by optimization type} & \\multicolumn{4}{l}{Average execution time by optimization step type (s)}\\\\");
		System.out.println(" & \\textit{min - max (avg)} & \\textit{min - max (avg)} & Single & Double & Split & Shift & Single & Double & Split & Shift\\\\");

		System.out.println("\\hline");

		for (int algorithm : algorithms) {
			final String name = nameMap.get(algorithm);
			
			final String filename = getSummaryFilename(experiment, algorithm);
			final CSVParser parser = new CSVParser(filename);
			
			// Zero-based row indexes in the summary CSV; in each row, column 0 is skipped and
			// columns 1 to 4 hold the values.
			final int ROW_TOTALSTEPS = 0;
			final int ROW_TOTALTIME = 1;
			final int ROW_BREAKDOWNSTEPS = 2;
			final int ROW_BREAKDOWNPERCENTAGESTEPS = 3;
			final int ROW_BREAKDOWNAVERAGETIME = 4;
			// Row index 5 is never read by this table.
			final int ROW_BREAKDOWNAVERAGEPERCENTAGETIME = 6;

			final String minTotalSteps = parser.parseField(ROW_TOTALSTEPS, 1);
			final String maxTotalSteps = parser.parseField(ROW_TOTALSTEPS, 2);
			final String avgTotalSteps = parser.parseField(ROW_TOTALSTEPS, 3);
			
			final String minTotalTime = parser.parseField(ROW_TOTALTIME, 1);
			final String maxTotalTime = parser.parseField(ROW_TOTALTIME, 2);
			final String avgTotalTime = parser.parseField(ROW_TOTALTIME, 3);
			
			final String nrStepsSingleMove = parser.parseField(ROW_BREAKDOWNSTEPS, 1);
			final String nrStepsDoubleMove = parser.parseField(ROW_BREAKDOWNSTEPS, 2);
			final String nrStepsSplit = parser.parseField(ROW_BREAKDOWNSTEPS, 3);
			final String nrStepsShift = parser.parseField(ROW_BREAKDOWNSTEPS, 4);

			final String pcStepsSingleMove = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 1);
			final String pcStepsDoubleMove = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 2);
			final String pcStepsSplit = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 3);
			final String pcStepsShift = parser.parseField(ROW_BREAKDOWNPERCENTAGESTEPS, 4);

			final String averageTimeSingleMove = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 1);
			final String averageTimeDoubleMove = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 2);
			final String averageTimeSplit = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 3);
			final String averageTimeShift = parser.parseField(ROW_BREAKDOWNAVERAGETIME, 4);			

			final String pcAverageTimeSingleMove = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 1);
			final String pcAverageTimeDoubleMove = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 2);
			final String pcAverageTimeSplit = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 3);
			final String pcAverageTimeShift = parser.parseField(ROW_BREAKDOWNAVERAGEPERCENTAGETIME, 4);			

			// The count and time cells follow the pattern "min - max (avg)", and each breakdown
			// cell follows "value (percent\%)", where the escaped percent sign keeps LaTeX from
			// reading the rest of the line as a comment.
			System.out.println(name + " & "
					+ minTotalSteps + " - " + maxTotalSteps + " (" + avgTotalSteps + ")" + " & "
					+ minTotalTime + " - " + maxTotalTime + " (" + avgTotalTime + ")" + " & "
					+ nrStepsSingleMove + " (" + pcStepsSingleMove + "\\%)" + " & "
					+ nrStepsDoubleMove + " (" + pcStepsDoubleMove + "\\%)" + " & "
					+ nrStepsSplit + " (" + pcStepsSplit + "\\%)" + " & "
					+ nrStepsShift + " (" + pcStepsShift + "\\%)" + " & "
					+ averageTimeSingleMove + " (" + pcAverageTimeSingleMove + "\\%)" + " & "
					+ averageTimeDoubleMove + " (" + pcAverageTimeDoubleMove + "\\%)" + " & "
					+ averageTimeSplit + " (" + pcAverageTimeSplit + "\\%)" + " & "
					+ averageTimeShift + " (" + pcAverageTimeShift + "\\%)"
					+ "\\\\");
		}

		System.out.println("\\end{tabular}");
		System.out.println("\\label{tab:XXXtestbedexperiments}");
		System.out.println("\\caption{Execution profiles for the");
		System.out.println("Load Balancing (LB),");
		System.out.println("Resource Fragmentation (RF),");
		System.out.println("Server Consolidation (SC), and");
		System.out.println("Energy Efficiency (EE)");
		System.out.println("algorithms.");
		System.out.println("All experiments repeated 100 times.}");
		System.out.println("\\end{table*}");
		pw.flush();
		return sw.toString();
	}
	
	/**
	 * Reads the first 32 rows of the layout CSV for algorithm 52, sorts them and prints each as a
	 * numbered node type with its average node count per experiment.
	 */
	private static String generatePaperPMBreakdownTable(final int experiment) throws IOException {
		// The parser fails if the file has fewer rows than this, and any rows after the 32nd are
		// ignored.
		final int NRROWS = 32;
		final int algorithm = 52;
		final int nrExperiments = 100;
		
		final String filename = getPMBreakdownFilename(experiment, algorithm);
		final CSVParser parser = new CSVParser(filename);
		
		final PMBreakdown data[] = new PMBreakdown[NRROWS];
		
		/* Parse */
		for (int i = 0; i < data.length; i++) {
			final int cores = Integer.parseInt(parser.parseField(i, 0));
			final int frequency = Integer.parseInt(parser.parseField(i, 1));
			final int ram = Integer.parseInt(parser.parseField(i, 2));
			final int nr = Integer.parseInt(parser.parseField(i, 3));
			// Each field goes through Integer.parseInt, so a non-integer cell throws
			// NumberFormatException out of this method.
			data[i] = new PMBreakdown(cores, frequency, ram, nr);
		}
		
		/* Sort them in an increased order */
		Arrays.sort(data);
		
		/* Generate the table data */
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		System.out.println("\\begin{table}[t]");
		System.out.println("\\begin{tabular}{lllll}");
		System.out.println(" & Number of & Frequency of & Amount of & Amount of nodes\\\\");
		System.out.println(" & CPU cores & cores (MHz) & RAM (GB) & (average)\\\\");
		System.out.println("\\hline");
		
		// Type numbers follow the sorted order, so "Type 1" is the row with the fewest cores.
		for (int i = 0; i < data.length; i++) {
			final PMBreakdown d = data[i];
			// Each row divides as a double, for example nr 350 over 100 experiments prints 3.5.
			final double av = ((double)d.nr / nrExperiments); 
			System.out.println("Type " + (i + 1) + " & " + d.cores + " & " + d.frequency + " & " + d.ram + " & " + av + "\\\\");
		}

		System.out.println("\\hline");
		// The node total uses int division, so a summed nr of 1234 prints 12, not 12.34; the
		// frequency column is left blank.
		System.out.println("Sum" + " & " + PMBreakdown.getCoreSum(data) + " & "+ " & " + PMBreakdown.getRAMSum(data) + " & " + PMBreakdown.getNrSum(data) / nrExperiments );
		System.out.println("\\end{tabular}");
		System.out.println("\\label{tab:XXXtestbedlayout}");
		System.out.println("\\caption{Node layout of the XXX testbed.}");
		System.out.println("\\end{table}");
		pw.flush();
		return sw.toString();
	}
	
	/**
	 * Reads row 13, columns 1 and 2, from each of the 12 summary files (3 experiments times 4
	 * algorithms), prints each pair and then the totals.
	 */
	private static void countFilteredOutliers() throws IOException {
		final int[] algorithms = new int[] { 52, 57, 55, 59 };
		final int[] experiments = new int[] { 2, 4, 6 };
		final int ROW = 13;
		
		int nrSamples = 0;
		int nrOutliers = 0;
		for (int experiment : experiments) {
			for (int algorithm : algorithms) {
				final String filename = getSummaryFilename(experiment, algorithm);
				final CSVParser parser = new CSVParser(filename);
				
				final int samples = Integer.parseInt(parser.parseField(ROW, 1));
				final int outliers = Integer.parseInt(parser.parseField(ROW, 2));
				
				nrSamples += samples;
				nrOutliers += outliers;
				
				System.out.println("#samples(" + experiment + "," + algorithm + ")  = " + samples);
				System.out.println("#outliers(" + experiment + "," + algorithm + ") = " + outliers);
			}
		}
		
		System.out.println("total #samples  = " + nrSamples);
		System.out.println("total #outliers = " + nrOutliers);
		// This is a fraction, not a percentage: 30 outliers in 1200 samples print 0.025, and zero
		// samples print NaN.
		System.out.println("%outliers       = " + (double)nrOutliers / nrSamples);
	}
	
	/**
	 * Holds only a file name; no reader stays open between calls.
	 */
	private static class CSVParser {
		private final String filename; 
		
		public CSVParser(final String filename) {
			this.filename = filename;
		}

		/**
		 * StringTokenizer merges consecutive commas, so empty fields are skipped: in "a,,b",
		 * column 1 is "b". Quoted commas are not handled either.
		 */
		private static String parseToken(final String line, final int column) {
			final StringTokenizer tokenizer = new StringTokenizer(line, ",");
			// Rejects a column index at or past the token count, for example column 3 on a line
			// with three tokens.
			if (tokenizer.countTokens() <= column)
				throw new IllegalArgumentException(tokenizer.countTokens() + " <= " + column);
			for (int i = 0; i < column; i++)
				tokenizer.nextToken();
			return tokenizer.nextToken();
		}
		
		/**
		 * Row and column are zero-based; the file is opened, read up to the requested row and
		 * closed again on every call.
		 */
		private String parseField(final int row, final int column) throws IOException {
			FileReader fr = null;
			BufferedReader br = null;
			
			try {
				fr = new FileReader(this.filename);
				br = new BufferedReader(fr);
				
				// Skips the rows before the target and throws IOException if the file ends before
				// reaching it.
				for (int i = 0; i < row; i++) {
					final String line = br.readLine();
					if (line == null)
						throw new IOException();
				}
				
				final String line = br.readLine();				
				return parseToken(line, column);
			} finally {
				// The readers are closed in finally, so the file is released on both return and
				// exception.
				if (br != null)
					br.close();
				if (fr != null)
					fr.close();
			}
		}
	}
	
	/**
	 * Accepts "outliers", "bench [experiment]" or "[experiment]"; the experiment number defaults
	 * to 2, and any exception, including a bad number, is printed instead of thrown.
	 */
	public static void main(final String[] args) {
		try {
			if (args.length > 0) {
				final String mode = args[0];
				if (mode.equals("outliers")) {
					countFilteredOutliers();
					return;
				} else if (mode.equals("bench")) { 
					final int experiment = args.length > 1 ? Integer.parseInt(args[1]) : 2;
					System.out.println(generatePaperBenchmarkSummaryTable(experiment));
					return;
				}
			} 
			
			// Reached when there are no arguments or the first argument is neither mode, in which
			// case that argument must be an integer.
			final int experiment = args.length > 0 ? Integer.parseInt(args[0]) : 2;
			System.out.println(generatePaperProfileSummaryTable(experiment));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
