/*
 * Reads a trace archive from the command line, selects one trace by index and shows it in a window
 * split between a trace panel and a control panel. main checks the arguments and hands the chosen
 * trace to getInstance, which sets the look and feel, builds the panel and opens the frame.
 */
package se.melsanor.cs.ds.causa.gui;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

import se.melsanor.cs.ds.causa.simulator.Trace;

public class TraceVisualizer extends JPanel {
    private static final long serialVersionUID = 1L;

    // components
    private final TracePanel tracePanel;
    private final ControlPanel controlPanel;

    private TraceVisualizer(Trace trace) {
        tracePanel = new TracePanel(trace);
        controlPanel = new ControlPanel();

        final JSplitPane splitPane
            = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // In a horizontal split the top component is placed on the left and the bottom component
        // on the right.
        splitPane.setTopComponent(tracePanel);
        splitPane.setBottomComponent(controlPanel);
        tracePanel.setMinimumSize(new Dimension(700,TracePanel.HEIGHT));
        controlPanel.setMinimumSize(new Dimension(100,TracePanel.HEIGHT));
        // The divider starts at 700 pixels, matching the trace panel's minimum width, and leaves
        // the rest of the 800-pixel preferred width to the control panel.
        splitPane.setDividerLocation(700);
        splitPane.setPreferredSize(new Dimension(TracePanel.WIDTH,TracePanel.HEIGHT));
        add(splitPane);
    }

    public static TraceVisualizer getInstance(Trace trace, String title) {
        try {
            // Set before any component is created so the new components pick up the system look; a
            // failure only prints a warning and keeps the default look.
            UIManager.setLookAndFeel(
                 UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.err.println("WARNING: unable to use system look and feel");
        }
        TraceVisualizer gui = new TraceVisualizer(trace);
        JFrame frame = new JFrame(title);
        // Closing the window ends the whole JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(gui);
        frame.pack();
        frame.setVisible(true);
        return gui;
    }

    public static void main(String[] args) {
        try {
            if (args.length < 1) {
                System.out.println("Usage");
                System.out.println("  java TraceVisualizer <trace archive> [trace index]");
                System.out.println();
                return;
            }
            String filename  = (args.length > 0)? args[0]         : "";
            // The index defaults to 0; a non-numeric value throws NumberFormatException, which the
            // outer catch prints.
            int traceIndex   = (args.length > 1)? Integer.parseInt(args[1]) : 0;

            System.out.println("trace archive: '" + filename + "'");
            System.out.println("trace index:   " + traceIndex);

            File file = new File(filename);
            if (!file.exists()) throw new IOException();
            Trace[] traces = Trace.Accessor.readTraces(file);
            // Rejects an index outside 0 to length − 1 before the array access; an archive of 3
            // traces accepts only 0, 1 and 2.
            if (traceIndex < 0 || traceIndex >= traces.length) {
                throw new IllegalArgumentException();
            }
            Trace trace = traces[traceIndex];
            TraceVisualizer.getInstance(trace, filename); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
