/*
 * Holds a machine's id and RAM amount, validated once in the constructor so every instance has a
 * non-empty id and RAM of at least one.
 */
package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * Basic machine (id and RAM).
 */
public abstract class AbstractMachine {
    // attributes
    private final String id;
    private final int ram;

    public AbstractMachine(String id, int ram) {
        // A null id fails here with NullPointerException before any check message.
        if (id.isEmpty()) throw new IllegalArgumentException("invalid id");
        if (ram < 1) throw new IllegalArgumentException("invalid RAM: " + ram);
        this.id  = id;
        this.ram = ram;
    }

    public String getId() { return id; }
    public int getRAM() { return ram; }
}
