/*
 * Opens the trace visualizer on a one-step trace archive and inspects the window's AWT component
 * tree. window finds the visible frame titled with the archive path, and count and find walk the
 * tree recursively to tally or fetch components of a given type. The test checks the panel counts
 * and the side-by-side layout, then disposes the frame. It then reruns the visualizer with an
 * extra index argument and expects an IllegalArgumentException in the output and no window.
 */
package se.melsanor.cs.ds.causa.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import org.junit.Test;

import se.melsanor.cs.ds.causa.Causa;
import se.melsanor.cs.ds.causa.Fixtures;
import se.melsanor.cs.ds.causa.simulator.Simulator;
import se.melsanor.cs.ds.causa.simulator.Trace;

public class TraceVisualizerTest {

	private static final String ARCHIVE = "data/visualizer.tra";

	/**
	 * Returns the first visible frame whose title equals ARCHIVE, or null. The visibility check
	 * means a disposed frame no longer matches, which the final assertNull relies on.
	 */
	private static Frame window() {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && frame.getTitle().equals(ARCHIVE)) {
				return frame;
			}
		}
		return null;
	}

	/**
	 * Counts depth first over every descendant. A matching component that is also a Container is
	 * counted and then searched as well, so nested components of the same type each count.
	 */
	private static int count(Container container, Class<?> type) {
		int sum = 0;
		for (Component component : container.getComponents()) {
			sum += type.isInstance(component) ? 1 : 0;
			sum += (component instanceof Container) ? count((Container) component, type) : 0;
		}
		return sum;
	}

	/**
	 * Searches depth first in component order and returns the first match, or null; a matching
	 * component is returned without looking inside it.
	 */
	private static Component find(Container container, Class<?> type) {
		for (Component component : container.getComponents()) {
			Component found = type.isInstance(component) ? component : (component instanceof Container) ? find((Container) component, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void windowShowsOnePanelPerPhysicalMachineAndRefusesAnIndexOutside() throws Exception {
		Fixtures.run(() -> {
			Trace trace = Simulator.runExperiment(Causa.getExperiment(2), Causa.getAlgorithm(52), 1, false);
			// The archive is written under its bare file name, while the visualizer is given the
			// data/ path that ARCHIVE carries.
			Trace.Accessor.writeTraces(new Trace[] { trace }, Fixtures.fresh(new File(ARCHIVE).getName()));
		});
		Fixtures.run(() -> TraceVisualizer.main(new String[] { ARCHIVE }));
		Frame frame = window();
		// The frame is disposed in finally, so a failed assertion cannot leave the window showing
		// for the window() check below.
		try {
			// the Ulm infrastructure: 16 PMs hosting all 64 VMs
			assertEquals(16, count(frame, TracePanel.PhysicalMachinePanel.class));
			assertEquals(64, count(frame, TracePanel.VirtualMachinePanel.class));
			// the trace beside the control panel, at the same height, as its sizes and divider are set
			Component trace = find(frame, TracePanel.class), control = find(frame, ControlPanel.class);
			assertEquals(trace.getY(), control.getY());
			assertEquals(trace.getHeight(), control.getHeight());
			assertTrue(trace.getWidth() > control.getWidth());
		} finally {
			frame.dispose();
		}
		// Index 1 is refused for this single-trace archive. The exception must show in the
		// captured output, and no window may open.
		String output = Fixtures.run(() -> TraceVisualizer.main(new String[] { ARCHIVE, "1" }));
		assertTrue(output, output.contains("IllegalArgumentException"));
		assertNull(window());
	}
}
