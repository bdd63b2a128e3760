/*
 * Runs simulation experiments picked by numeric experiment and algorithm codes and stores each run
 * as a trace file, skipping any run whose file already exists. The file name is built from the
 * experiment code, algorithm code, iteration count, id and placements per step, so the name, file
 * and existence helpers resolve to the same path for the same arguments. The four-argument
 * overloads fix placements per step at 1. main parses the command line and hands off to
 * runExperiment, which prints first and last evaluation scores for some algorithm codes.
 */
package se.melsanor.cs.ds.causa.simulator;

import java.io.File;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.algorithms.OptimizationAlgorithm;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationBalanceGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.CPUCoreUtilizationRatioGlobalEvaluationFunction;
import se.melsanor.cs.ds.causa.functions.evaluation.global.RAMUtilizationBalanceGlobalEvaluationFunction;

public class ExperimentRunner {
 
    /**
     * Prints one shell command for each combination, with experiments outermost and ids innermost,
     * running from 0 to nrExperiments-1. For example, experiments {1,2}, algorithms {3} and
     * nrExperiments 2 give four lines. It only prints the commands and runs nothing.
     */
    public static void generateRunScript(int[] experiments, int[] algorithms, int nrIterations,int nrExperiments) {
        for(int experiment : experiments) {
            for(int algorithm : algorithms) {
                for(int id=0;id<nrExperiments;id++) {
                    System.out.println("./runexperiment.sh "+experiment+" "+algorithm+" "+nrIterations+" "+id);
                }
            }
        }
    }
    
    public static String getFilename(int experiment, int algorithm, int nrIterations, int id) {
        return getFilename(experiment, algorithm, nrIterations, 1, id);
    }

    public static String getFilename(int experiment, int algorithm, int nrIterations, int nrPlacementPerStep, int id) {
        // The name places id before placements per step, unlike the parameter order. For example,
        // (1,51,1000,2,0) yields DIR_DATA + "1_51_1000_0_2" + SUFFIX_TRC.
        return Causa.DIR_DATA+experiment+"_"+algorithm+"_"+nrIterations+"_"+id+"_"+nrPlacementPerStep+Causa.SUFFIX_TRC;
    }
    
    public static File getFile(int experiment, int algorithm, int nrIterations, int id) {
        return new File(getFilename(experiment, algorithm, nrIterations, id));
    }

    public static File getFile(int experiment, int algorithm, int nrIterations, int nrPlacementsPerStep, int id) {
        return new File(getFilename(experiment, algorithm, nrIterations, nrPlacementsPerStep, id));
    }
    
    public static boolean fileExists(int experiment, int algorithm, int nrIterations, int id) {
        return getFile(experiment, algorithm, nrIterations, id).exists();
    }

    public static boolean fileExists(int experiment, int algorithm, int nrIterations,int nrPlacementsPerStep,int id) {
        return getFile(experiment, algorithm, nrIterations,nrPlacementsPerStep, id).exists();
    }
    
    public static void runExperiment(int experiment, int algorithm, int nrIterations, int id) {
        runExperiment(experiment,algorithm,nrIterations,1,id);
    }

    public static void runExperiment(int experiment, int algorithm, int nrIterations,int nrPlacementPerStep, int id) {
        try {
            System.out.println("experiment:  "+experiment);
            System.out.println("algorithm:   "+algorithm);
            System.out.println("#iterations: "+nrIterations);
            System.out.println("#placementsPerStep: "+nrPlacementPerStep);
            System.out.println("id:          "+id);
            // An existing trace turns the run into a no-op, so rerunning a generated script only
            // fills in missing runs. An existing file is never overwritten, even if it came from
            // an earlier run with different settings.
            if(fileExists(experiment, algorithm, nrIterations, nrPlacementPerStep, id)) {
                // trace already exists, nothing to do
            } else {
                String filename = getFilename(experiment, algorithm, nrIterations, nrPlacementPerStep, id);
                Experiment e = Causa.getExperiment(experiment); 
                OptimizationAlgorithm a = Causa.getAlgorithm(algorithm,nrPlacementPerStep); 
                Trace t = Simulator.runExperiment(e, a, nrIterations, false);
                File file = getFile(experiment, algorithm, nrIterations, nrPlacementPerStep, id);
                // The trace is written before any scoring, so it stays on disk even if evaluation
                // throws. Any exception is caught below and printed, not rethrown.
                Trace.Accessor.writeTrace(t, file);

                double[] eval = null;
                // Only these six algorithm codes get a score summary, and each pair shares one
                // global evaluation function. Any other code leaves eval null and skips the
                // printout.
                if(algorithm==51||algorithm==71) {
                    eval = Trace.getEvaluationScoresByStep(t, CPUCoreUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
                } else if(algorithm==54||algorithm==74) {
                    eval = Trace.getEvaluationScoresByStep(t, CPUCoreUtilizationRatioGlobalEvaluationFunction.SINGLETON);
                } else if(algorithm==52||algorithm==72) {
                    eval = Trace.getEvaluationScoresByStep(t, RAMUtilizationBalanceGlobalEvaluationFunction.SINGLETON);
                } 
                if(eval!=null) {
                    System.out.println("first eval: "+eval[0]);
                    System.out.println("last eval: "+eval[eval.length-1]);
                }
                System.out.println("experiment run, trace stored in '"+filename+"'");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    public static void main(String[] args) {
        try {
            // All four leading arguments are required, so the length fallbacks below never apply
            // to them. Only id is optional and defaults to 1.
            if(args.length<4) {
                System.out.println("Usage:");
                System.out.println("  java ExperimentRunner <experiment> <algorithm> <#iterations> <#placementsPerStep> [<id>]");
                System.out.println();
                return;
            }
            
            int experiment = (args.length>0)?Integer.parseInt(args[0]):1;
            int algorithm = (args.length>1)?Integer.parseInt(args[1]):1;
            int nrIterations = (args.length>2)?Integer.parseInt(args[2]):1000;
            int nrPlacementPerStep = (args.length>3)?Integer.parseInt(args[3]):1;
            int id = (args.length>4)?Integer.parseInt(args[4]):1;
            runExperiment(experiment,algorithm,nrIterations,nrPlacementPerStep,id);
        } catch(Exception e) {
            // A non-numeric argument surfaces here as a printed NumberFormatException, and main
            // then returns normally.
            e.printStackTrace();
        }
        
    }
    
    
}
