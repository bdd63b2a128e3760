/*
 * Holds an ordered, fixed list of actions: placing a virtual machine on a physical machine,
 * migrating one between physical machines, and powering a physical machine up or down. A plan is
 * built from an array, which is copied, from a Builder that collects actions one by one, or by
 * merge, which concatenates plans. getActions returns a copy, so a plan cannot change after
 * construction. toString prints a header with the action count, followed by one indented line per
 * action.
 */
package se.melsanor.cs.ds.causa.models;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

public class OptimizationPlan implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared plan with no actions, for which isEmpty returns true.
	 */
	public static final OptimizationPlan EMPTY = new OptimizationPlan(new Action[0]);
	
	public OptimizationPlan(Action action) {
		this(new Action[] { action });
	}
	
	public OptimizationPlan(Action[] actions) {
		// Shallow copy, so later writes to the caller's array don't reach the plan.
		this.actions = actions.clone();
	}
	
	private final Action[] actions;
	
	public Action[] getActions() {
		return actions.clone();
	}
	
	public boolean isEmpty() {
        // Empty means zero actions. A plan holding null elements still counts as non-empty.
        if (this.actions.length < 1) {
            return true;
        }
        else {
            return false;
        }
	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// A plan with one placement prints "OPT PLAN (1 action(s))" and then "  PLACE vm1 @ pm1".
		pw.println("OPT PLAN (" + actions.length + " action(s))");
		for (Action action : actions) {
			pw.println("  " + action);
		}
		pw.flush();
		return sw.toString();
	}
	
	public void print() {
		System.out.print(toString());
	}

	/**
	 * Concatenates plans in argument order, keeping each plan's actions in their own order and
	 * keeping duplicates. Plans [A, B] and [C] give [A, B, C], and an empty array gives a new
	 * empty plan.
	 */
	public static OptimizationPlan merge(OptimizationPlan[] plans) {
		ArrayList<Action> list = new ArrayList<Action>();
		for (OptimizationPlan plan : plans) {
			for (Action action : plan.actions) {
				list.add(action);
			}
		}
		return new OptimizationPlan(list.toArray(new Action[list.size()]));
	}
	
	// *** INNER CLASSES ***
	
	public static interface Action {
	}
	
	public static class Placement implements Action, Serializable {

		private static final long serialVersionUID = 1L;

		private final VirtualMachine.Id virtualMachine;
		
		private final PhysicalMachine.Id physicalMachine;
		
		public Placement(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine) {
			this.virtualMachine = virtualMachine;
			this.physicalMachine = physicalMachine;
		}
		
		public VirtualMachine.Id getVirtualMachine() {
			return virtualMachine;
		}
		
		public PhysicalMachine.Id getPhysicalMachine() {
			return physicalMachine;
		}
		
		@Override
		public String toString() {
			return "PLACE " + virtualMachine + " @ " + physicalMachine;
		}
	}
	
	public static class Migration implements Action, Serializable {
		
		private static final long serialVersionUID = 1L;

		private final VirtualMachine.Id virtualMachine;
		
		private final PhysicalMachine.Id sourcePhysicalMachine;
		
		private final PhysicalMachine.Id desinationPhysicalMachine;
		
		public Migration(VirtualMachine.Id virtualMachine,
				PhysicalMachine.Id sourcePhysicalMachine,
				PhysicalMachine.Id destinationPhysicalMachine) {
			this.virtualMachine = virtualMachine;
			this.sourcePhysicalMachine = sourcePhysicalMachine;
			this.desinationPhysicalMachine = destinationPhysicalMachine;
		}
		
		public VirtualMachine.Id getVirtualMachine() {
			return virtualMachine;
		}
		
		public PhysicalMachine.Id getSourcePhysicalMachine() {
			return sourcePhysicalMachine;
		}
		
		public PhysicalMachine.Id getDestinationPhysicalMachine() {
			return desinationPhysicalMachine;
		}
		
		@Override
		public String toString() {
			// Prints as "MIGRATE vm1 from pm1 to pm2".
			return "MIGRATE " + virtualMachine + " from " + sourcePhysicalMachine
					+ " to " + desinationPhysicalMachine;
		}
	}
	
	public static class PowerUp implements Action, Serializable {

		private static final long serialVersionUID = 1L;
		
		private final PhysicalMachine.Id physicalMachine;
		
		public PowerUp(PhysicalMachine.Id physicalMachine) {
			this.physicalMachine = physicalMachine;
		}
		
		public PhysicalMachine.Id getPhysicalMachine() {
			return physicalMachine;
		}
		
		@Override
		public String toString() {
			return "POWER UP " + physicalMachine;
		}
	}
	
	public static class PowerDown implements Action, Serializable {

		private static final long serialVersionUID = 1L;
		
		private final PhysicalMachine.Id physicalMachine;
		
		public PowerDown(PhysicalMachine.Id physicalMachine) {
			this.physicalMachine = physicalMachine;
		}
		
		public PhysicalMachine.Id getPhysicalMachine() {
			return physicalMachine;
		}
		
		@Override
		public String toString() {
			return "POWER DOWN " + physicalMachine;
		}
	}
	
	/**
	 * Collects actions in the order they are added. constructOptimizationPlan can be called more
	 * than once, and each call returns a new plan of everything added so far, because the list is
	 * copied into a fresh array.
	 */
	public static class Builder {
		
		private final ArrayList<Action> list = new ArrayList<Action>();
				
		public void add(Action action) {
			list.add(action);
		}
		
		public void addAll(Action[] actions) {
			// Appends the array's elements in array order.
			Collections.addAll(list, actions);
		}
		
		public OptimizationPlan constructOptimizationPlan() {
			return new OptimizationPlan(list.toArray(new Action[list.size()]));
		}
	}
}
