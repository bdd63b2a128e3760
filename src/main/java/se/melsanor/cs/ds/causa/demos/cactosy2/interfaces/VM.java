package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * Virtual machine as the sensor sees it, with the id of its PM ("" when unplaced).
 */
public class VM extends AbstractMachine {
    // attributes
    private final String pm;

    public VM(String id, int ram, String pm) {
        super(id, ram);
        this.pm = pm;
    }

    public String getPM() { return pm; }
}
