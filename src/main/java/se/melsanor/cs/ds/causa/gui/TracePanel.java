/*
 * Draws a trace's data center as a row of physical-machine columns, each showing the machine's ID
 * button at the bottom and its hosted VMs stacked above. The constructor builds one column per
 * physical machine once, keyed by machine ID, then fills the columns with the VM placement from
 * the trace's first configuration. Later calls to setConfiguration reuse the same columns and only
 * replace the VM buttons inside them, so the set of machines is fixed when the panel is built.
 */
package se.melsanor.cs.ds.causa.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;

import se.melsanor.cs.ds.causa.models.DataCenter;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;
import se.melsanor.cs.ds.causa.simulator.Trace;

public class TracePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    // colors
    private static final Color
        COLOR_BACKGROUND     = Color.WHITE,
        COLOR_SEGMENT        = Color.GREEN,
        COLOR_PHYSICALMACHINE = Color.BLACK,
        COLOR_VIRTUALMACHINE  = Color.BLUE;

    // dimensions
    public static final int WIDTH  =  800,
                            HEIGHT = 1000;

    // attributes
    private final Trace trace;
    private final DataCenterPanel dataCenterPanel;

    public TracePanel(Trace trace) {
        this.trace = trace;
        // The inner panel must exist, with its columns, before a configuration is applied, because
        // setConfiguration looks each column up by machine ID.
        dataCenterPanel = new DataCenterPanel(trace.getDataCenter());
        dataCenterPanel.setConfiguration(trace.getFirstConfiguration());
        add(dataCenterPanel);
    }

    public Trace getTrace() { return trace; }

    private static class DataCenterPanel extends JPanel {
        private final DataCenter datacenter;
        /**
         * Filled once in the constructor so a new configuration can reach a machine's column
         * without rebuilding the layout.
         */
        private final HashMap<PhysicalMachine.Id,PhysicalMachinePanel> pmPanelMap;

        public DataCenterPanel(DataCenter datacenter) {
            this.datacenter = datacenter;
            pmPanelMap = new HashMap<PhysicalMachine.Id,PhysicalMachinePanel>();

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(2, 2, 2, 2);  // top, left, bottom, right
            c.gridx = 0;
            c.gridy = 0;
            // SOUTH anchoring pins each column to the bottom of its grid cell, so machines with
            // fewer VMs line up with taller ones along their ID buttons.
            c.anchor = GridBagConstraints.SOUTH;

            for (PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()) {
                PhysicalMachinePanel panel = new PhysicalMachinePanel(physicalMachine);
                pmPanelMap.put(physicalMachine.getId(), panel);
                add(panel, c);
                // Advancing only gridx places the machines side by side in one row, in the order
                // the data center returns them.
                c.gridx++;
            }
        }

        public void setConfiguration(DataCenter.Configuration configuration) {
            for (PhysicalMachine physicalMachine : datacenter.getPhysicalMachines()) {
                VirtualMachine[] virtualMachines = datacenter.getVirtualMachines(physicalMachine, configuration);
                // Sorting uses the VMs' natural ordering, so VirtualMachine must be Comparable or
                // this throws ClassCastException; the same VMs then appear in the same order
                // however they were listed.
                Arrays.sort(virtualMachines);
                PhysicalMachinePanel panel = pmPanelMap.get(physicalMachine.getId());
                panel.setVirtualMachines(virtualMachines);
            }
        }
    }

    public static class PhysicalMachinePanel extends JPanel {
        private static final int
            WIDTH  = 22,
            HEIGHT = 100;

        private final PhysicalMachine physicalMachine;
        private final VMPanel vmPanel;
        private final PMPanel pmPanel;

        public PhysicalMachinePanel(PhysicalMachine physicalMachine) {
            this.physicalMachine = physicalMachine;
            vmPanel = new VMPanel();
            pmPanel = new PMPanel(physicalMachine.getIdAsString());

            setLayout(new BorderLayout());
            add(vmPanel, BorderLayout.NORTH);
            add(pmPanel, BorderLayout.SOUTH);
        }

        public void setVirtualMachines(VirtualMachine[] virtualMachines) {
             vmPanel.setVirtualMachines(virtualMachines);
        }

        private static class VMPanel extends JPanel {
            public void setVirtualMachines(VirtualMachine[] virtualMachines) {
                // Clearing the old buttons first lets the same panel be refilled for each
                // configuration; an empty array leaves the column with no VMs.
                removeAll();
                setLayout(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                c.insets = new Insets(2, 2, 2, 2);  // top, left, bottom, right
                c.gridx = 0;
                c.gridy = 0;

                for (VirtualMachine virtualMachine : virtualMachines) {
                    VirtualMachinePanel panel = new VirtualMachinePanel(virtualMachine);
                    add(panel, c);
                    // Advancing gridy stacks the VMs vertically, the first sorted VM at the top.
                    c.gridy++;
                }
            }    
        }

        private static class PMPanel extends JPanel {
            public PMPanel(String id) {
                add(new JButton(id));
            }
        }
    }

    public static class VirtualMachinePanel extends JPanel {
        @SuppressWarnings("unused")
        private static final int
            WIDTH  = 20,
            HEIGHT = 10;

        private final VirtualMachine virtualMachine;

        public VirtualMachinePanel(VirtualMachine virtualMachine) {
            this.virtualMachine = virtualMachine;
            add(new JButton(virtualMachine.getIdAsString()));
        }
    }
}
