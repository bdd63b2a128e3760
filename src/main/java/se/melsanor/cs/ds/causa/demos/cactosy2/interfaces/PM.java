package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * Physical machine as the sensor sees it.
 */
public class PM extends AbstractMachine {
    // attributes
    private final boolean poweredUp;

    public PM(String id, int ram, boolean poweredUp) {
        super(id, ram);
        this.poweredUp = poweredUp;
    }

    public boolean getPoweredUp() { return poweredUp; }
}
