/*
 * Models a data center as a fixed set of physical machines, virtual machines and constraints, and
 * judges placements of the virtual machines against them. A Configuration is an immutable list of
 * virtual-to-physical mappings with two lookup indexes built from it, and a new Configuration
 * comes from enacting an OptimizationPlan's placements and migrations one action at a time. At
 * construction, DataCenter sorts every constraint into a ConstraintMap: global constraints, plus
 * local ones filed under each machine they apply to. The validation and canHost methods then read
 * a Configuration through that map and resolve ids to machine objects through two id-keyed maps. A
 * virtual machine with exactly one mapping counts as placed and not migrating.
 */
package se.melsanor.cs.ds.causa.models;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import se.melsanor.cs.ds.causa.constraints.Constraint;
import se.melsanor.cs.ds.causa.constraints.global.GlobalConstraint;
import se.melsanor.cs.ds.causa.constraints.local.PhysicalMachineConstraint;
import se.melsanor.cs.ds.causa.constraints.local.VirtualMachineConstraint;
import se.melsanor.cs.ds.causa.util.Util;

// TODO: maybe only pass Id references around, and have DataCenter
// map Id to PhysicalMachine and VirtualMachine Objects...
public class DataCenter implements Serializable
{
	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = 1L;

	public static class Configuration implements Serializable
	{
		/**
		 * For serialization.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * One virtual-to-physical pairing. Equality and hashing use only the string id built from
		 * both ids, so two mappings are equal exactly when they name the same pair.
		 */
		public static class Mapping implements Serializable
		{
			/**
			 * For serialization.
			 */
			private static final long serialVersionUID = 1L;
			
			/**
			 * Orders mappings by virtual machine id first, then by physical machine id. Both use
			 * the ids' own compareTo.
			 */
			public static class _Comparator implements Comparator<Mapping>
			{
				public static _Comparator SINGLETON = new _Comparator();
				
				private _Comparator() {}
				
				public int compare(Mapping lhs, Mapping rhs)
				{
					int v0 = lhs.virtualMachine.compareTo(rhs.virtualMachine);
					if ( v0 != 0 ) {
						return v0;
					}
					int v1 = lhs.physicalMachine.compareTo(rhs.physicalMachine);
					if ( v1 != 0 ) {
						return v1;
					}
					return 0;
				}
			}
			
			private final VirtualMachine.Id virtualMachine;
			private final PhysicalMachine.Id physicalMachine;
			private final String id;
			
			public Mapping(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine)
			{
				this.virtualMachine = virtualMachine;
				this.physicalMachine = physicalMachine;
				// Joins the two ids with "@", for example a VM "v1" on PM "p1" gives "v1@p1". This
				// string drives equals, hashCode and toString.
				this.id = virtualMachine + "@" + physicalMachine;
			}
			
			public VirtualMachine.Id getVirtualMachine()
			{
				return virtualMachine;
			}
			
			public PhysicalMachine.Id getPhysicalMachine()
			{
				return physicalMachine;
			}

			@Override
			public boolean equals(Object o)
			{
				if ( !(o instanceof Mapping) ) {
					return false;
				}
				return id.equals(((Mapping)o).id);
			}
			
			@Override
			public int hashCode()
			{
				return id.hashCode();
			}
			
			@Override
			public String toString()
			{
				return id;
			}
		}
		
		/**
		 * Shorter configurations sort first. Configurations of equal length are compared mapping
		 * by mapping in array order, so the same mappings stored in a different order can compare
		 * as unequal.
		 */
		public static class _Comparator implements Comparator<Configuration>
		{
			public static _Comparator SINGLETON = new _Comparator();
			
			private _Comparator() {}
			
			public int compare(Configuration lhs, Configuration rhs)
			{
				if ( lhs.mappings.length != rhs.mappings.length ) {
					return lhs.mappings.length < rhs.mappings.length ? -1 : 1;
				}
				for ( int ii = 0; ii < lhs.mappings.length; ++ii ) {
					Mapping lhsMapping = lhs.mappings[ii];
					Mapping rhsMapping = rhs.mappings[ii];
					int v = Mapping._Comparator.SINGLETON.compare(lhsMapping, rhsMapping);
					if ( v != 0 ) {
						return v;
					}
				}
				return 0;
			}
		}
		
		/**
		 * Kept in the order given to the constructor. Both index maps below are derived from it
		 * and hold the same pairs.
		 */
		private final Mapping[] mappings;
		private final HashMap<VirtualMachine.Id,ArrayList<PhysicalMachine.Id> > vmToPMMap;
		private final HashMap<PhysicalMachine.Id,ArrayList<VirtualMachine.Id> > pmToVMMap;
		
		public Configuration()
		{
			this(new Mapping[0]);
		}
		
		/**
		 * Rejects any repeated pair: [v1@p1, v1@p1] gives a set of size 1 against a length of 2
		 * and throws. The same virtual machine may still be mapped to several physical machines.
		 * The array is cloned so that later changes by the caller cannot desynchronise it from the
		 * indexes.
		 */
		public Configuration(Mapping[] mappings)
		{
			HashSet<Mapping> set = new HashSet<Mapping>();
			set.addAll(Arrays.asList(mappings));
			if ( set.size() != mappings.length ) {
				throw new IllegalArgumentException();
			}
			this.mappings = mappings.clone();
			
			vmToPMMap = new HashMap<VirtualMachine.Id,ArrayList<PhysicalMachine.Id> >();
			// Builds the VM-to-PM index. Each list keeps the order in which the mappings appeared.
			for ( Mapping mapping : mappings ) {
				ArrayList<PhysicalMachine.Id> list = vmToPMMap.get(mapping.virtualMachine);
				if ( list == null ) {
					list = new ArrayList<PhysicalMachine.Id>();
					vmToPMMap.put(mapping.virtualMachine, list);
				}
				list.add(mapping.physicalMachine);
			}
			
			pmToVMMap = new HashMap<PhysicalMachine.Id,ArrayList<VirtualMachine.Id> >();
			for ( Mapping mapping : mappings ) {
				ArrayList<VirtualMachine.Id> list = pmToVMMap.get(mapping.physicalMachine);
				if ( list == null ) {
					list = new ArrayList<VirtualMachine.Id>();
					pmToVMMap.put(mapping.physicalMachine, list);
				}
				list.add(mapping.virtualMachine);
			}
		}
		
		public Mapping[] getMappings()
		{
			// Returns a copy, so callers cannot alter the mappings that the indexes were built
			// from.
			return mappings.clone();
		}
		
		/**
		 * Returns 0 for a virtual machine with no mapping. The other DataCenter methods use 0 for
		 * unplaced and 1 for placed and not migrating.
		 */
		public int getNrPhysicalMachines(VirtualMachine.Id virtualMachine)
		{
			ArrayList<PhysicalMachine.Id> list = vmToPMMap.get(virtualMachine);
			return list != null ? list.size() : 0;
		}
		
		/**
		 * Returns an empty array, never null, for an unmapped virtual machine.
		 */
		public PhysicalMachine.Id[] getPhysicalMachines(VirtualMachine.Id virtualMachine)
		{
			ArrayList<PhysicalMachine.Id> list = vmToPMMap.get(virtualMachine);
			return list != null ? list.toArray(new PhysicalMachine.Id[list.size()]) : new PhysicalMachine.Id[0];
		}
		
		public int getNrVirtualMachines(PhysicalMachine.Id physicalMachine)
		{
			ArrayList<VirtualMachine.Id> list = pmToVMMap.get(physicalMachine);
			return list != null ? list.size() : 0;
		}

		public VirtualMachine.Id[] getVirtualMachines(PhysicalMachine.Id physicalMachine)
		{
			ArrayList<VirtualMachine.Id> list = pmToVMMap.get(physicalMachine);
			return list != null ? list.toArray(new VirtualMachine.Id[list.size()]) : new VirtualMachine.Id[0];
		}
		
		public boolean isCurrentPlacement(VirtualMachine.Id virtualMachine, PhysicalMachine.Id physicalMachine)
		{
			ArrayList<PhysicalMachine.Id> list = vmToPMMap.get(virtualMachine);
			return list != null && list.contains(physicalMachine);
		}
		
		/**
		 * Keeps every mapping whose physical machine is in the given array, grouped by that
		 * array's order. Ids with no hosted VMs add nothing. An id repeated in the array yields
		 * repeated mappings, which makes the constructor throw.
		 */
		public Configuration getSubset(PhysicalMachine.Id[] physicalMachines)
		{
			ArrayList<Mapping> list = new ArrayList<Mapping>();
			for (PhysicalMachine.Id physicalMachine : physicalMachines) {
				ArrayList<VirtualMachine.Id> l = pmToVMMap.get(physicalMachine);
				if ( l == null ) {
					continue;
				}
				for (VirtualMachine.Id virtualMachine : l) {
					list.add(new Mapping(virtualMachine, physicalMachine));
				}
			}
			return new Configuration(list.toArray(new Mapping[list.size()]));
		}
		
		// Returns a subset of this configuration, consisting only of
		// those mappings that involve a physical machine being used
		// by the optimization plan.
		public Configuration getAffectedSubset(OptimizationPlan plan)
		{
			// Collects the physical machines the plan touches: the target of each placement, and
			// both the source and the destination of each migration. Any other action type throws
			// IllegalStateException.
			HashSet<PhysicalMachine.Id> set = new HashSet<PhysicalMachine.Id>();
			for (OptimizationPlan.Action action : plan.getActions()) {
				if ( action instanceof OptimizationPlan.Placement ) {
					OptimizationPlan.Placement placement = (OptimizationPlan.Placement) action;
					set.add(placement.getPhysicalMachine());
				} else if ( action instanceof OptimizationPlan.Migration ) {
					OptimizationPlan.Migration migration = (OptimizationPlan.Migration) action;
					set.add(migration.getSourcePhysicalMachine());
					set.add(migration.getDestinationPhysicalMachine());
				} else {
					throw new IllegalStateException();
				}
			}
			ArrayList<Mapping> list = new ArrayList<Mapping>();
			// Walks a HashSet, so the order of the resulting mappings follows hash order, not plan
			// order. This matters to Configuration._Comparator.
			for (PhysicalMachine.Id pm : set) {
				ArrayList<VirtualMachine.Id> l = pmToVMMap.get(pm);
				if ( l == null ) {
					continue;
				}
				for (VirtualMachine.Id vm : l) {
					list.add(new Mapping(vm, pm));
				}
			}
			return new Configuration(list.toArray(new Configuration.Mapping[list.size()]));
		}
		
		public String toString()
		{
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			pw.println("----------");
			// Prints one line per physical machine that hosts something, in HashMap order.
			// Unmapped virtual machines do not appear.
			for ( PhysicalMachine.Id pm : pmToVMMap.keySet() ) {
				pw.println(pm + " -> " + pmToVMMap.get(pm));
			}
			pw.println("----------");
			pw.flush();
			return sw.toString();
		}
		
		/**
		 * Returns a new Configuration and never changes the one passed in.
		 */
		private static Configuration enact(Configuration configuration, OptimizationPlan.Action action)
		{
			if ( action instanceof OptimizationPlan.Placement ) {
				OptimizationPlan.Placement placement = (OptimizationPlan.Placement) action;
				ArrayList<Mapping> list = new ArrayList<Mapping>();
				// A placement appends a new pair. If that exact pair already exists, the
				// Configuration constructor throws IllegalArgumentException.
				list.addAll(Arrays.asList(configuration.mappings));
				list.add(new Configuration.Mapping(placement.getVirtualMachine(), placement.getPhysicalMachine()));
				return new Configuration(list.toArray(new Configuration.Mapping[list.size()]));
			} else if ( action instanceof OptimizationPlan.Migration ) {
				OptimizationPlan.Migration migration = (OptimizationPlan.Migration) action;
				PhysicalMachine.Id[] pms = configuration.getPhysicalMachines(migration.getVirtualMachine());
				// A migration needs the virtual machine to sit on exactly one physical machine.
				// Zero or several mappings throw IllegalStateException.
				if ( pms.length != 1 ) {
					throw new IllegalStateException();
				}
				Configuration.Mapping[] mappings = configuration.mappings.clone();
				// Replaces only the first mapping that matches both the virtual machine and the
				// migration source. The rest of the array keeps its positions.
				for ( int ii = 0; ii < mappings.length; ++ii ) {
					Configuration.Mapping mapping = mappings[ii];
					if ( mapping.virtualMachine.equals(migration.getVirtualMachine())
							&& mapping.physicalMachine.equals(migration.getSourcePhysicalMachine()) )
					{
						mapping = new Configuration.Mapping(
								migration.getVirtualMachine(),
								migration.getDestinationPhysicalMachine());
						mappings[ii] = mapping;
						break;
					}
				}
				return new Configuration(mappings);
			}
			throw new IllegalStateException();
		}
		
		/**
		 * Applies the plan's actions in order, each to the result of the one before. For example,
		 * placing v1 on p1 and then migrating v1 from p1 to p2 ends with the single mapping v1@p2.
		 * An empty plan returns the same instance.
		 */
		public static Configuration enact(Configuration configuration, OptimizationPlan plan)
		{
			Configuration c = configuration;
			for ( OptimizationPlan.Action action : plan.getActions() ) {
				c = enact(c, action);
			}
			return c;
		}
	}
	
	/**
	 * Compares the physical machine arrays first, by length and then element by element, and
	 * compares the virtual machine arrays only on a tie. Elements are compared with
	 * AbstractMachine._Comparator in stored order.
	 */
	public static class _Comparator implements Comparator<DataCenter>
	{
		public static _Comparator SINGLETON = new _Comparator();
		
		private _Comparator() {}
		
		public int compare(DataCenter lhs, DataCenter rhs)
		{
			if ( lhs.physicalMachines.length != rhs.physicalMachines.length ) {
				return lhs.physicalMachines.length < rhs.physicalMachines.length ? -1 : 1;
			}
			for ( int ii = 0; ii < lhs.physicalMachines.length; ++ii ) {
				PhysicalMachine lhsPhysicalMachine = lhs.physicalMachines[ii];
				PhysicalMachine rhsPhysicalMachine = rhs.physicalMachines[ii];
				int v = AbstractMachine._Comparator.SINGLETON.compare(lhsPhysicalMachine, rhsPhysicalMachine);
				if ( v != 0 ) {
					return v;
				}
			}
			if ( lhs.virtualMachines.length != rhs.virtualMachines.length ) {
				return lhs.virtualMachines.length < rhs.virtualMachines.length ? -1 : 1;
			}
			for ( int ii = 0; ii < lhs.virtualMachines.length; ++ii ) {
				VirtualMachine lhsVirtualMachine = lhs.virtualMachines[ii];
				VirtualMachine rhsVirtualMachine = rhs.virtualMachines[ii];
				int v = AbstractMachine._Comparator.SINGLETON.compare(lhsVirtualMachine, rhsVirtualMachine);
				if ( v != 0 ) {
					return v;
				}
			}
			return 0;
		}
	}
	
	/**
	 * Size limits enforced by the DataCenter constructor: at least 1 and at most 10000 physical
	 * machines, and at most 100000 virtual machines.
	 */
	public static final int MIN_NRPHYSICALMACHINES = 1;
	public static final int MAX_NRPHYSICALMACHINES = 10000;
	public static final int MIN_NRVIRTUALMACHINES = 0;
	public static final int MAX_NRVIRTUALMACHINES = 100000;
	
	/**
	 * Precomputes, once per DataCenter, which constraints apply to each machine, so validation
	 * does not test every constraint's isSubject on every call.
	 */
	private static class ConstraintMap implements Serializable
	{
		/**
		 * For serialization.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * Shared empty results for machines with no constraints. The getters hand these same
		 * instances to every such caller.
		 */
		private static final ArrayList<PhysicalMachineConstraint> EMPTY_PMCONSTRAINTS = new ArrayList<PhysicalMachineConstraint>();
		private static final ArrayList<VirtualMachineConstraint> EMPTY_VMCONSTRAINTS = new ArrayList<VirtualMachineConstraint>();
		
		private final ArrayList<GlobalConstraint> global;
		private final HashMap<PhysicalMachine.Id,ArrayList<PhysicalMachineConstraint> > pm;
		private final HashMap<VirtualMachine.Id,ArrayList<VirtualMachineConstraint> > vm;
		
		/**
		 * Works in two passes over the constraints. The first files the global constraints and
		 * attaches each local constraint to every machine whose isSubject accepts it. The second
		 * asks each global constraint to derive local constraints from the machine arrays and
		 * files those the same way. A constraint that implements several of these interfaces is
		 * filed under each one.
		 */
		public ConstraintMap(PhysicalMachine[] physicalMachines, VirtualMachine[] virtualMachines, Constraint[] constraints)
		{
			this.global = new ArrayList<GlobalConstraint>();
			this.pm = new HashMap<PhysicalMachine.Id,ArrayList<PhysicalMachineConstraint> >();
			this.vm = new HashMap<VirtualMachine.Id,ArrayList<VirtualMachineConstraint> >();
			for ( Constraint constraint : constraints ) {
				if ( constraint instanceof GlobalConstraint ) {
					global.add((GlobalConstraint)constraint);
				}
				if ( constraint instanceof PhysicalMachineConstraint ) {
					PhysicalMachineConstraint pmc = (PhysicalMachineConstraint) constraint;
					for ( PhysicalMachine pm : physicalMachines ) {
						if ( pmc.isSubject(pm) ) {
							ArrayList<PhysicalMachineConstraint> list = this.pm.get(pm.getId());
							if ( list == null ) {
								list = new ArrayList<PhysicalMachineConstraint>();
								this.pm.put(pm.getId(), list);
							}
							list.add(pmc);
						}
					}
				}
				if ( constraint instanceof VirtualMachineConstraint ) {
					VirtualMachineConstraint vmc = (VirtualMachineConstraint) constraint;
					for ( VirtualMachine vm : virtualMachines ) {
						if ( vmc.isSubject(vm) ) {
							ArrayList<VirtualMachineConstraint> list = this.vm.get(vm.getId());
							if ( list == null ) {
								list = new ArrayList<VirtualMachineConstraint>();
								this.vm.put(vm.getId(), list);
							}
							list.add(vmc);
						}
					}
				}
			}
			// Derived constraints are computed here only, against the machines passed to this
			// constructor.
			for ( Constraint constraint : constraints ) {
				if ( constraint instanceof GlobalConstraint ) {
					GlobalConstraint gc = (GlobalConstraint) constraint;
					PhysicalMachineConstraint[] pmcs = gc.deriveLocalConstraints(physicalMachines);
					for ( PhysicalMachineConstraint pmc : pmcs ) {
						for ( PhysicalMachine pm : physicalMachines ) {
							if ( pmc.isSubject(pm) ) {
								ArrayList<PhysicalMachineConstraint> list = this.pm.get(pm.getId());
								if ( list == null ) {
									list = new ArrayList<PhysicalMachineConstraint>();
									this.pm.put(pm.getId(), list);
								}
								list.add(pmc);
							}
						}
					}
					VirtualMachineConstraint[] vmcs = gc.deriveLocalConstraints(virtualMachines);
					for ( VirtualMachineConstraint vmc : vmcs ) {
						for ( VirtualMachine vm : virtualMachines ) {
							if ( vmc.isSubject(vm) ) {
								ArrayList<VirtualMachineConstraint> list = this.vm.get(vm.getId());
								if ( list == null ) {
									list = new ArrayList<VirtualMachineConstraint>();
									this.vm.put(vm.getId(), list);
								}
								list.add(vmc);
							}
						}
					}
				}
			}
		}
		
		/**
		 * Returns the internal list itself, not a copy.
		 */
		public ArrayList<GlobalConstraint> getGlobalConstraints()
		{
			return global;
		}
		
		/**
		 * Returns the stored list for the id, or the shared empty list when no constraint applies
		 * to that machine.
		 */
		public ArrayList<PhysicalMachineConstraint> getPhysicalMachineConstraints(PhysicalMachine.Id id)
		{
			ArrayList<PhysicalMachineConstraint> list = pm.get(id);
			return list != null ? list : EMPTY_PMCONSTRAINTS;
		}
		
		public ArrayList<VirtualMachineConstraint> getVirtualMachineConstraints(VirtualMachine.Id id)
		{
			ArrayList<VirtualMachineConstraint> list = vm.get(id);
			return list != null ? list : EMPTY_VMCONSTRAINTS;
		}
	}
	
	private final PhysicalMachine[] physicalMachines;
	private final VirtualMachine[] virtualMachines;
	private final Constraint[] constraints;
	/**
	 * These two maps turn ids from a Configuration into machine objects. They are filled from the
	 * same arrays as the fields above.
	 */
	private final HashMap<PhysicalMachine.Id,PhysicalMachine> physicalMachineMap;
	private final HashMap<VirtualMachine.Id,VirtualMachine> virtualMachineMap;
	private final ConstraintMap constraintMap;
	
	/**
	 * Checks the machine counts against the limits and rejects duplicate machines (as judged by
	 * the machine classes' equals) before anything is stored. Any failure throws
	 * IllegalArgumentException. The arrays are cloned, but the machines and constraints inside
	 * them are shared with the caller.
	 */
	public DataCenter(PhysicalMachine[] physicalMachines, VirtualMachine[] virtualMachines, Constraint[] constraints)
	{
		if ( physicalMachines.length < MIN_NRPHYSICALMACHINES ) {
			throw new IllegalArgumentException();
		}
		if ( physicalMachines.length > MAX_NRPHYSICALMACHINES ) {
			throw new IllegalArgumentException();
		}
		if ( virtualMachines.length < MIN_NRVIRTUALMACHINES ) {
			throw new IllegalArgumentException();
		}
		if ( virtualMachines.length > MAX_NRVIRTUALMACHINES ) {
			throw new IllegalArgumentException();
		}
		{
			HashSet<PhysicalMachine> set = new HashSet<PhysicalMachine>();
			set.addAll(Arrays.asList(physicalMachines));
			if ( set.size() != physicalMachines.length ) {
				throw new IllegalArgumentException();
			}
			HashSet<VirtualMachine> set2 = new HashSet<VirtualMachine>();
			set2.addAll(Arrays.asList(virtualMachines));
			if ( set2.size() != virtualMachines.length ) {
				throw new IllegalArgumentException();
			}
		}
		this.physicalMachines = physicalMachines.clone();
		this.virtualMachines = virtualMachines.clone();
		this.constraints = constraints.clone();
		this.physicalMachineMap = new HashMap<PhysicalMachine.Id,PhysicalMachine>();
		for (PhysicalMachine physicalMachine : physicalMachines) {
			this.physicalMachineMap.put(physicalMachine.getId(), physicalMachine);
		}
		this.virtualMachineMap = new HashMap<VirtualMachine.Id,VirtualMachine>();
		for (VirtualMachine virtualMachine : virtualMachines) {
			this.virtualMachineMap.put(virtualMachine.getId(), virtualMachine);
		}
		// Built last, from the same arrays, so that the constraint lookups cover exactly the
		// machines held by this DataCenter.
		this.constraintMap = new ConstraintMap(physicalMachines, virtualMachines, constraints);
 	}
	
	public boolean hasPhysicalMachine(PhysicalMachine.Id id)
	{
		return physicalMachineMap.containsKey(id);
	}
	
	// TODO: For ALL getX methods, throw exceptions ONLY IF the requested
	// entity is NOT part of the DataCenter, NOT if null...
	public PhysicalMachine getPhysicalMachine(PhysicalMachine.Id id)
	{
		PhysicalMachine physicalMachine = physicalMachineMap.get(id);
		if ( physicalMachine == null ) {
			throw new IllegalArgumentException();
		}
		return physicalMachine;
	}
	
	public boolean hasVirtualMachine(VirtualMachine.Id id)
	{
		return virtualMachineMap.containsKey(id);
	}
	
	/**
	 * Same rule as getPhysicalMachine: an unknown id throws IllegalArgumentException rather than
	 * returning null.
	 */
	public VirtualMachine getVirtualMachine(VirtualMachine.Id id)
	{
		VirtualMachine virtualMachine = virtualMachineMap.get(id);
		if ( virtualMachine == null ) {
			throw new IllegalArgumentException();
		}
		return virtualMachine;
	}
	
	public PhysicalMachine[] getPhysicalMachines()
	{
		return physicalMachines.clone();
	}
	
	public VirtualMachine[] getVirtualMachines()
	{
		return virtualMachines.clone();
	}
	
	public Constraint[] getConstraints()
	{
		return constraints.clone();
	}
	
	// NB: Even though this method looks up the virtual machines
	// that have been mapped by the configuration and are hosted
	// by the given physical machine, no check is made to ensure
	// that the configuration is indeed a valid configuration;
	// that is, that the virtual machine in question has only
	// been mapped to that physical machine.
	public boolean isValidLocalConfiguration(PhysicalMachine physicalMachine, Configuration configuration)
	{
		VirtualMachine[] virtualMachines = getVirtualMachines(physicalMachine, configuration);
		return isValidLocalConfiguration(physicalMachine, virtualMachines);
	}

	// NB: No check is made to ensure that the virtual machines are
	// actually mapped to the physical machine, or that they indeed
	// are participants.
	public boolean isValidLocalConfiguration(
			PhysicalMachine physicalMachine,
			VirtualMachine[] virtualMachines
	)
	{
		// Only the physical machine's constraints are tested, including those derived from global
		// constraints. A machine with no constraints is always valid, even with virtual machines
		// on it.
		final ArrayList<PhysicalMachineConstraint> constraints = constraintMap.getPhysicalMachineConstraints(physicalMachine.getId());
		for ( PhysicalMachineConstraint constraint : constraints ) {
			if ( !constraint.satisfied(physicalMachine, virtualMachines) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false at the first failure. The checks run in order from cheapest and most basic to
	 * the global constraints, so that later steps can look machines up by id without hitting
	 * unknown-id exceptions.
	 */
	public boolean validate(Configuration configuration)
	{
		// 1. Ensure physical and virtual machines referenced in configuration
		// are part of data center.
		for ( Configuration.Mapping mapping : configuration.mappings ) {
			if ( !physicalMachineMap.containsKey(mapping.physicalMachine) ) {
				return false;
			}
			if ( !virtualMachineMap.containsKey(mapping.virtualMachine) ) {
				return false;
			}
		}
		// 2. For each physical machine, ensure that it can handle its assigned workload.
		for ( PhysicalMachine physicalMachine : physicalMachines ) {
			// Every virtual machine mapped to the physical machine counts here, including any that
			// is also mapped elsewhere.
			if ( !isValidLocalConfiguration(physicalMachine, configuration) ) {
				return false;
			}
		}
		// 3. For each virtual machine placed on exactly one physical
		// machine, check its local constraints.
		nextVM :
		for ( VirtualMachine virtualMachine : virtualMachines ) {
			final PhysicalMachine[] pms = getPhysicalMachines(virtualMachine, configuration);
			// A virtual machine with zero mappings, or with several, has no single host to check
			// against, so its own constraints are skipped.
			if ( pms.length != 1 ) {
				continue nextVM;
			}
			final PhysicalMachine physicalMachine = pms[0];
			final ArrayList<VirtualMachineConstraint> list = constraintMap.getVirtualMachineConstraints(virtualMachine.getId());
			for ( VirtualMachineConstraint constraint : list ) {
				// Each virtual machine constraint sees the host and the full set of virtual
				// machines on that host.
				if ( !constraint.satisfied(physicalMachine, getVirtualMachines(physicalMachine, configuration)) ) {
					return false;
				}
			}
		}
		// 4. Ensure that configuration satisfies all global constraints.
		for ( GlobalConstraint constraint : constraintMap.getGlobalConstraints() ) {
			// Global constraints get the whole DataCenter and configuration and do their own
			// lookups.
			if ( !constraint.satisfied(this, configuration) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks whether the physical machine stays locally valid once the candidates are added to the
	 * virtual machines it already hosts in the configuration. The configuration itself is not
	 * changed.
	 */
	private boolean _canHost(
			PhysicalMachine physicalMachine,
			VirtualMachine[] virtualMachines,
			Configuration configuration
	)
	{
		final VirtualMachine[] existingVMs = getVirtualMachines(physicalMachine, configuration);
		final VirtualMachine[] vms = Util.merge(existingVMs, virtualMachines);
		return isValidLocalConfiguration(physicalMachine, vms);
	}

	public boolean canHost(
			PhysicalMachine.Id physicalMachine,
			VirtualMachine.Id virtualMachine,
			Configuration configuration
	)
	{
		return canHost(
				physicalMachine,
				new VirtualMachine.Id[] { virtualMachine },
				configuration);
	}
	
	/**
	 * Resolves every id first and throws IllegalArgumentException on the first unknown one, so
	 * _canHost only ever sees known machines.
	 */
	public boolean canHost(
			PhysicalMachine.Id physicalMachine,
			VirtualMachine.Id[] virtualMachines,
			Configuration configuration
	)
	{
		final PhysicalMachine pm = physicalMachineMap.get(physicalMachine);
		if ( pm == null ) {
			throw new IllegalArgumentException();
		}
		final VirtualMachine[] vms = new VirtualMachine[virtualMachines.length];
		for ( int ii = 0; ii < vms.length; ++ii ) {
			final VirtualMachine vm = virtualMachineMap.get(virtualMachines[ii]);
			if ( vm == null ) {
				throw new IllegalArgumentException();
			}
			vms[ii] = vm;
		}
		return _canHost(pm, vms, configuration);		
	}
	
	public boolean canHost(
			PhysicalMachine physicalMachine,
			VirtualMachine virtualMachine,
			Configuration configuration
	)
	{
		return canHost(
				physicalMachine,
				new VirtualMachine[] { virtualMachine },
				configuration);
	}

	/**
	 * Checks object arguments by their ids, so a machine whose id is known here passes even if the
	 * object was built elsewhere.
	 */
	public boolean canHost(
			PhysicalMachine physicalMachine,
			VirtualMachine[] virtualMachines,
			Configuration configuration
	)
	{
		if ( !physicalMachineMap.containsKey(physicalMachine.getId()) ) {
			throw new IllegalArgumentException();
		}
		for ( VirtualMachine virtualMachine : virtualMachines ) {
			if ( !virtualMachineMap.containsKey(virtualMachine.getId()) ) {
				throw new IllegalArgumentException();
			}
		}
		return _canHost(physicalMachine, virtualMachines, configuration);
	}
	
	/**
	 * Resolves the ids the configuration maps to this physical machine, keeping the
	 * configuration's order. An unknown physical machine throws. An unknown virtual machine also
	 * throws, with the message naming its id.
	 */
	public VirtualMachine[] getVirtualMachines(PhysicalMachine.Id physicalMachine, Configuration configuration)
	{
		PhysicalMachine pm = physicalMachineMap.get(physicalMachine);
		if ( pm == null ) {
			throw new IllegalArgumentException();
		}
		VirtualMachine.Id[] vmIds = configuration.getVirtualMachines(physicalMachine);
		VirtualMachine[] vms = new VirtualMachine[vmIds.length];
		for ( int ii = 0; ii < vms.length; ++ii ) {
			VirtualMachine vm = virtualMachineMap.get(vmIds[ii]);
			if ( vm == null ) {
				throw new IllegalArgumentException(vmIds[ii].toString());
			}
			vms[ii] = vm;
		}
		return vms;
	}
	
	public VirtualMachine[] getVirtualMachines(PhysicalMachine physicalMachine, Configuration configuration)
	{
		return getVirtualMachines(physicalMachine.getId(), configuration);
	}
	
	/**
	 * Returns the same virtual machines as getVirtualMachines, minus any mapped to more than one
	 * physical machine. Unknown ids throw IllegalArgumentException.
	 */
	public VirtualMachine[] getNonMigratingVirtualMachines(PhysicalMachine.Id physicalMachine, Configuration configuration)
	{
		// NB. This gives the virtual machines on the physical machine,
		// ignoring migration based on the configuration given; they
		// are weeded out later through plan validation.
		PhysicalMachine pm = physicalMachineMap.get(physicalMachine);
		if ( pm == null ) {
			throw new IllegalArgumentException();
		}
		VirtualMachine.Id[] vmIds = configuration.getVirtualMachines(physicalMachine);
		ArrayList<VirtualMachine> list = new ArrayList<VirtualMachine>();
		for ( VirtualMachine.Id vmId : vmIds ) {
			// NB. While entering a plan into the data center, we assume that
			// it has actually be enacted (and consequent changes thus needs
			// to be inflicted on the configuration as well); this means that
			// the virtual machine will either be on the source or the destination
			// server; either way, the configuration provides a mapping only to
			// the current server hosting the virtual machine.
			// Therefore, all of the mapped virtual machines can be treated as
			// non-migrating, since their previous state has already been erased
			// by the enactment of plans. (NB. This is assumed throughout the
			// data center; e.g., validation methods also depend upon such an
			// assumption.) THIS IS WHY NO CHECKS ARE BEING MADE BELOW;
			if ( configuration.getNrPhysicalMachines(vmId) == 1 )
			{
				VirtualMachine vm = virtualMachineMap.get(vmId);
				if ( vm == null ) {
					throw new IllegalArgumentException();
				}
				list.add(vm);
			}
		}
		return list.toArray(new VirtualMachine[list.size()]);		
	}
	
	/**
	 * The reverse lookup: returns the physical machines the configuration maps this virtual
	 * machine to, in mapping order. An unknown id on either side throws IllegalArgumentException.
	 * An unplaced virtual machine gives an empty array.
	 */
	public PhysicalMachine[] getPhysicalMachines(VirtualMachine.Id virtualMachine, Configuration configuration)
	{
		VirtualMachine vm = virtualMachineMap.get(virtualMachine);
		if ( vm == null ) {
			throw new IllegalArgumentException();
		}
		PhysicalMachine.Id[] pmIds = configuration.getPhysicalMachines(virtualMachine);
		PhysicalMachine[] pms = new PhysicalMachine[pmIds.length];
		for ( int ii = 0; ii < pms.length; ++ii ) {
			PhysicalMachine pm = physicalMachineMap.get(pmIds[ii]);
			if ( pm == null ) {
				throw new IllegalArgumentException();
			}
			pms[ii] = pm;
		}
		return pms;
	}
	
	public PhysicalMachine[] getPhysicalMachines(VirtualMachine virtualMachine, Configuration configuration)
	{
		return getPhysicalMachines(virtualMachine.getId(), configuration);
	}
	
	/**
	 * Virtual machines with no mapping at all, in the DataCenter's stored order.
	 */
	public VirtualMachine[] getUnplacedVirtualMachines(Configuration configuration)
	{
		final ArrayList<VirtualMachine> vms = new ArrayList<VirtualMachine>();
		for ( VirtualMachine vm : virtualMachines ) {
			if ( configuration.getNrPhysicalMachines(vm.getId()) == 0 ) {
				vms.add(vm);
			}
		}
		return vms.toArray(new VirtualMachine[vms.size()]);
	}
	
	/**
	 * Virtual machines with exactly one mapping. Those with two or more appear in neither this
	 * list nor the unplaced one.
	 */
	public VirtualMachine[] getPlacedNonMigratingVirtualMachines(Configuration configuration)
	{
		final ArrayList<VirtualMachine> vms = new ArrayList<VirtualMachine>();
		for ( VirtualMachine vm : virtualMachines ) {
			// see comment in getNonMigratingVirtualMachines()
			if ( configuration.getNrPhysicalMachines(vm.getId()) == 1 ) {
				vms.add(vm);
			}
		}
		return vms.toArray(new VirtualMachine[vms.size()]);
	}
	
	/**
	 * Physical machines that host nothing in the configuration. Together with
	 * getNonIdlePhysicalMachines this splits every physical machine into exactly one of the two
	 * results.
	 */
	public PhysicalMachine[] getIdlePhysicalMachines(Configuration configuration)
	{
		final ArrayList<PhysicalMachine> pms = new ArrayList<PhysicalMachine>();
		for ( PhysicalMachine pm : physicalMachines ) {
			if ( configuration.getVirtualMachines(pm.getId()).length < 1 ) {
				pms.add(pm);
			}
		}
		return pms.toArray(new PhysicalMachine[pms.size()]);
	}

	public PhysicalMachine[] getNonIdlePhysicalMachines(Configuration configuration)
	{
		final ArrayList<PhysicalMachine> pms = new ArrayList<PhysicalMachine>();
		for ( PhysicalMachine pm : physicalMachines ) {
			if ( configuration.getVirtualMachines(pm.getId()).length > 0 ) {
				pms.add(pm);
			}
		}
		return pms.toArray(new PhysicalMachine[pms.size()]);
	}
}
