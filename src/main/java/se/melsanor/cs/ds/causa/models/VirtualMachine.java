package se.melsanor.cs.ds.causa.models;

/**
 * Machine model used for virtual machines in a cloud system.
 */
public class VirtualMachine extends AbstractMachine {
	
	private static final long serialVersionUID = 1L;
	
	public static class Id extends AbstractId {
		private static final long serialVersionUID = 1L;
		public Id(String value) { super(value); }
	}
	public static class Label extends AbstractLabel {
		private static final long serialVersionUID = 1L;
		public Label(String value) { super(value); }
	}
	
	private final Id id;
	private Label[] labels;
	
	public VirtualMachine(Id id, CPU[] cpus, int ram, int storageCapacity, int storagePerformance, int networkCapacity, int networkPerformance) {
		// Delegates with an empty label array, so getLabels returns an empty array and hasLabel
		// returns false for any argument.
		this(id, new Label[]{}, cpus, ram, storageCapacity, storagePerformance, networkCapacity, networkPerformance);
	}
	
	public VirtualMachine(Id id, Label[] labels, CPU[] cpus, int ram, int storageCapacity, int storagePerformance, int networkCapacity, int networkPerformance) {
		super(cpus, ram, storageCapacity, storagePerformance, networkCapacity, networkPerformance);
		this.id = id;
		// Copies the array so later changes to the caller's array leave these labels intact; the
		// label objects stay shared, and a null array throws NullPointerException.
		this.labels = labels.clone();
	}
	
	public Id getId() {
		return this.id;
	}
	
	@Override
	public String getIdAsString() {
		return this.id.toString();
	}
	
	public Label[] getLabels() {
		// Returns a fresh array on each call, so callers cannot replace the stored labels.
		return this.labels.clone();
	}
	
	public boolean hasLabel(Label label) {
		// Linear scan using each stored label's equals, returning on the first match.
		for (Label l : this.labels) {
			if (l.equals(label))
				return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Same text as getIdAsString.
		return this.id.toString();
	}
}
