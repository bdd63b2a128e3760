package se.melsanor.cs.ds.causa.gui;

import javax.swing.JPanel;

/**
 * Right-hand side of the {@link TraceVisualizer} split pane.
 */
public class ControlPanel extends JPanel {
    /**
     * Set explicitly because JPanel is Serializable; without it the compiler derives an ID that
     * changes whenever the class changes.
     */
    private static final long serialVersionUID = 1L;
}
