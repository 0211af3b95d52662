/*
 * Modal dialog that edits a CPU's per-port IP settings, its shared gateway and DNS routing, and
 * its name, then writes them to the device. buildContent makes one PortConfigPanel card per
 * enabled port entry, and each card registers with a single NetworkRoutingPanel that holds gateway
 * and DNS for whichever port its selector names. OK runs applyChanges off the event thread. It
 * validates cards and routing, builds a copy of the CPU carrying only changed entries, probes
 * whether the new address is free and writes the name. It then calls applyConfig directly, or from
 * a disconnect callback when the connected port's address changes. propertyChange drops the
 * connected CPU when it goes offline.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import com.renlalio.comm.data.ProjectLink;
import com.renlalio.comm.data.ProjectLink.PortEntry;
import com.renlalio.data.NetUtils;

public class IpConfigDialog extends ModalDialog implements ActionListener, PropertyChangeListener {
    /**
     * Card names and combo labels: port 1's card takes the first, the next enabled port the
     * second; choosing a combo label shows the card of the same name.
     */
    private static String[] portNames = new String[]{"Ethernet Port","Remote Port"};

    private JButton cancelButton;
    private JButton okButton;
    private JTextField cpuNameField;

    /**
     * The CPU being edited; its enabled entries seed the cards and it is passed to every name and
     * config write.
     */
    private ProjectLink cpu;
    /**
     * Set true once a write is attempted or the CPU is reported unavailable; read through
     * isUpdated.
     */
    private boolean  updated;
    /**
     * Used only when its MAC address matches cpu; propertyChange sets it to null when it goes
     * offline.
     */
    private ProjectLink connectedCpu;
    private JComboBox<String> portCombo;
    private JPanel cardPanel;
    /**
     * May be null; when set, it reconnects the CPU after a config write that resets the session.
     */
    private ModuleConnector onApplied;
    private NetworkRoutingPanel routingPanel;

    public IpConfigDialog(ProjectLink cpu, ProjectLink connectedCpu, ModuleConnector onApplied) {
        // The parent is the first active window, or null when none is active.
        super(Stream.of(Window.getWindows()).filter(window -> window.isActive()).findFirst().orElse(null),
                "Change IP Address / CPU Name", DEFAULT_MODALITY_TYPE);
        setResizable(false);

        this.connectedCpu = connectedCpu;
        this.cpu = cpu;
        this.onApplied = onApplied;

        buildContent();

        // Registered here; dispose and the disruptive path of applyChanges unregister it.
        EventBus.register(this);
        pack();
        setLocationRelativeTo(getParent());
    }

    public boolean isUpdated() {
        return updated;
    }

    protected JPanel createButtonPanel() {
        JPanel panel = new JPanel(new GridLayout(1, 0, 5, 0));

        //Set up OK and Cancel buttons.
        okButton = new JButton("OK");
        // Both buttons report to actionPerformed, which tells them apart by event source.
        okButton.addActionListener(this);
        panel.add(okButton);

        //Cancel button
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        panel.add(cancelButton);

        configureDefaultButtons(okButton, cancelButton);

        return panel;
    }

    private void buildContent() {
        JComponent contentPane = (JComponent) getContentPane();
        contentPane.setBorder(new EmptyBorder(12,12,11,11));

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        contentPane.add(panel,BorderLayout.SOUTH);
        panel.add(createButtonPanel());

        Box portBox = Box.createVerticalBox();
        portBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5,5,5,5),
                BorderFactory.createEtchedBorder()));

        routingPanel = new NetworkRoutingPanel();

        portCombo = new JComboBox<>(portNames);
        // Its selection switches cards in actionPerformed; it is added to the dialog only when
        // more than one port is enabled.
        portCombo.addActionListener(this);

        Map<Integer, PortEntry> map = cpu.getEnabledEntries();

        cardPanel = new JPanel(new CardLayout());
        // Port 1 always gets the first card and the first label.
        cardPanel.add(new PortConfigPanel(1, map.get(1), routingPanel, portNames[0]), portNames[0]);

        if (map.size() > 1) {
            JPanel portSelectorPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            portSelectorPanel.add(portCombo);
            portBox.add(portSelectorPanel);

            // Labels for the other ports start at the second name, handed out in the map's stream
            // order.
            ListIterator<String> labelIterator = Arrays.asList(portNames).listIterator(1);
            map.entrySet().stream().filter(entry -> entry.getKey() != 1)
                    .map(entry -> new PortConfigPanel(entry.getKey(), entry.getValue(), routingPanel, labelIterator.next()))
                    .forEach(panel1 -> cardPanel.add(panel1, panel1.getName()));
        }

        // Enabled state is set before populate; onPortChanged does nothing yet, since the selector
        // model is empty and no card name equals its null selection.
        Stream.of(cardPanel.getComponents()).forEach(component -> ((PortConfigPanel) component).updateEnabledState());
        // populate must follow the creation of every card, because each card's constructor
        // registered it through addPort and the selector lists those ports.
        routingPanel.populate();
        portBox.add(cardPanel);

        Box assignBox = Box.createVerticalBox();
        assignBox.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                "Assign the following IP to CPU",
                TitledBorder.CENTER, TitledBorder.TOP));
        assignBox.add(portBox);
        assignBox.add(routingPanel);

        Box centerBox = Box.createVerticalBox();
        contentPane.add(centerBox,BorderLayout.CENTER);

        centerBox.add(assignBox);

        JPanel configPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        centerBox.add(configPanel);

        configPanel.add(new JLabel("CPU Name"));
        cpuNameField = new JTextField(15);
        // Limits the CPU name to 16 characters
        cpuNameField.setDocument(new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                // An insert that would pass the limit is dropped whole, not cut: with 14
                // characters present, pasting three more inserts none.
                if (getLength() + str.length() <= 16) {
                    super.insertString(offs, str, a);
                }
            }
        });
        cpuNameField.setText(cpu.getDisplayName());
        configPanel.add(cpuNameField);
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // Card names equal the combo labels, so the selected label picks its card.
        if (source == portCombo) {
            ((CardLayout) cardPanel.getLayout()).show(cardPanel,(String) portCombo.getSelectedItem());
        } else if (source == cancelButton) {
            dispose();
        } else if (source == okButton) {
            // applyChanges waits on the network, up to 5 s for the reachability probe plus the
            // write calls and a 2 s pause, so it runs on its own thread and the dialog stays
            // responsive.
            new Thread(() -> applyChanges()).start();
        }
    }

    public void dispose() {
        // Also hides the glass pane that applyChanges shows while writing.
        EventBus.unregister(this);
        setGlassVisible(false);
        super.dispose();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only an Online change to false clears it; later reads in applyChanges and applyConfig
        // then see no connected CPU.
        if (event.getPropertyName().equals("Online") && event.getNewValue().equals(false)) {
            connectedCpu = null;
        }
    }

    private void applyChanges() {
        ProjectLink moduleToSet = null;
        List<Integer> portIds = new ArrayList<>();
        boolean connectedDisruptively = false;

        List<PortConfigPanel> panels = Stream.of(cardPanel.getComponents())
                .map(component -> (PortConfigPanel) component).collect(Collectors.toList());

        // isChanged(true) counts routing edits too; when no card changed, moduleToSet stays null
        // and only the name can be written.
        if (panels.stream().anyMatch(panel -> panel.isChanged(true))) {
            for (int i = 0, count = panels.size(); i < count; ++i) {
                // Cards are checked in order. The first failure shows its message, selects that
                // card, and nothing is sent.
                if (!panels.get(i).validateInput()) {
                    // Card order and combo order match, so index i selects the failing card
                    // through actionPerformed.
                    portCombo.setSelectedIndex(i);
                    return;
                }
            }

            // A routing failure also returns with nothing sent and the dialog open.
            if (!routingPanel.validateRouting()) return;

            // The connected CPU is only used when its MAC address matches the CPU being edited. It
            // is read once, since going offline clears the field on the event thread.
            ProjectLink connected = connectedCpu;
            boolean connectedCpuFound = connected != null && cpu.getMacAddress().equals(connected.getMacAddress());
            // Without a matching connection, a status other than 0 stops here; updated is set
            // although nothing is written, and the dialog stays open.
            if (!connectedCpuFound && cpu.getStatus() != 0) {
                JOptionPane.showMessageDialog(this, "The CPU is not available.", "Error", JOptionPane.ERROR_MESSAGE);
                updated = true;
                return;
            }

            // The target starts from the connected CPU when it matches, else from cpu, and then
            // receives only the entries that differ.
            moduleToSet = connectedCpuFound ? connected.copy() : cpu.copy();

            for (PortConfigPanel panel : panels) {
                Map.Entry<Integer, PortEntry> configEntry = panel.buildConfigEntry();
                // null means the rebuilt entry equals the original, so that port is neither listed
                // nor overwritten.
                if (configEntry != null) {
                    Integer portId = configEntry.getKey();
                    portIds.add(portId);
                    moduleToSet.getEntries().put(portId, configEntry.getValue());

                    // Only a change to the address settings of the port the connection goes
                    // through counts as disruptive; routing-only edits do not (isChanged(false)).
                    // An effective type of 0 never counts.
                    if (connectedCpuFound && connected.getEffectiveType() != 0
                            && connected.getProfileIndex() == portId.intValue()
                            && panel.isChanged(false)) {
                        connectedDisruptively = true;
                    }
                }
            }
        }

        String name = cpuNameField.getText();
        // A name is written only when the text differs from the display name shown at start; with
        // no name change and no config change the dialog just closes.
        boolean setName = !cpuNameField.getText().equals(cpu.getDisplayName()) && name != null;
        if (!setName && moduleToSet == null) {
            dispose();
            return;
        }

        // Cancelling the warning returns with the dialog open and nothing sent.
        if (connectedDisruptively
                && JOptionPane.showConfirmDialog(this,
                "The CPU will be disconnected. Do you want to continue?",
                "Warning", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // The glass pane stays up until the dialog closes or an error is shown; each error path
        // below hides it before showing its message.
        setGlassVisible(true);

        // Only the port the connection goes through is probed; with no connected CPU the id is 0,
        // so only a card with port id 0 would be probed.
        int connectedPortId = (connectedCpu == null ? 0 : connectedCpu.getProfileIndex());
        for (PortConfigPanel panel : panels) {
            String address;
            // getStaticAddress gives null for a DHCP port or an unchanged address, which skips the
            // probe.
            if (panel.portId == connectedPortId && (address = panel.getStaticAddress()) != null) {
                try {
                    // isReachable waits up to 5000 ms; any reply means another host already
                    // answers at the new address, so the apply stops before anything is written.
                    if (InetAddress.getByAddress(NetUtils.toAddressBytes(address)).isReachable(5000)) {
                        setGlassVisible(false);
                        JOptionPane.showMessageDialog(this,
                                String.format("The IP address '%s' is already on the network.\nPlease use a different address.",
                                        address), "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    setGlassVisible(false);
                    JOptionPane.showMessageDialog(this, "Failed to determine if the IP address is in use",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }

        if (setName) {
            updated = true;
            // updated is set before the write, so it stays true even if the write fails; code 8 is
            // reported as a network problem and any other nonzero code as a CPU error.
            int errorCode = ModuleFinder.getInstance().writeModuleLabel(cpu, name);
            if (errorCode != 0) {
                setGlassVisible(false);
                JOptionPane.showMessageDialog(this, "Cannot change CPU name due to " +
                                ((errorCode == 8) ? "network problem" : "CPU error"),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // A name-only change is complete once the name is written.
        if (moduleToSet == null) {
            dispose();
        } else if (connectedDisruptively) {
            // Unregistered before the disconnect, so the dialog no longer gets events through
            // EventBus while applyConfig still reads connectedCpu.
            EventBus.unregister(this);
            final ProjectLink finalTarget = moduleToSet;
            // The config is sent from the disconnect callback. The session is reset and
            // reconnected unless the target takes its address from DHCP.
            AppContext.getDispatcher().submit(new Request(cpu, Command.CommandType.DISCONNECT, null,
                    (o, p) -> applyConfig(finalTarget, portIds, !finalTarget.isDhcpMode())));
        } else {
            // Non-disruptive changes are written directly, with no reset, on this background
            // thread.
            applyConfig(moduleToSet, portIds, false);
        }
    }

    private void applyConfig(ProjectLink target, List<Integer> portIds, boolean reset) {
        updated = true;
        // With reset, RequestDispatcher.release(cpu) runs before any port is written.
        if (reset) RequestDispatcher.release(cpu);

        // Every listed port is written in order, even after one fails; 0 is the only result
        // treated as success.
        List<Integer> results = portIds.stream()
                .map(portId -> ModuleFinder.getInstance().writeModuleConfig(target, cpu, portId.intValue(), 0))
                .collect(Collectors.toList());

        if (results.stream().allMatch(result -> result == 0)) {
            try {
                // After full success it waits 2 s before updating or closing; an interrupt just
                // ends the wait early.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }

            if (reset) {
                setGlassVisible(true);
                // The connected CPU takes the written target's address, revision, notes, link
                // revision and entries before onApplied reconnects with it.
                connectedCpu.setAccessIpAddress(target.getAccessIpAddress());
                connectedCpu.setRevision(target.getRevision());
                connectedCpu.setAccessNotes(target.getAccessNotes());
                connectedCpu.setLinkRevision(target.getLinkRevision());
                connectedCpu.setEntries(target.getEntries());

                if (onApplied != null) {
                    // The reconnect runs on a new thread, and the dialog closes only after
                    // connectModule returns.
                    new Thread(() -> {
                        onApplied.connectModule(connectedCpu, true);
                        dispose();
                    }).start();
                } else {
                    dispose();
                }
            } else {
                dispose();
            }
        } else {
            setGlassVisible(false);
            // Reports the first nonzero result in port order: results [0, -5] give "due to an IP
            // address conflict.", and any unlisted code gives "due to CPU error.".
            int errorCode = results.stream().filter(result -> result != 0).findFirst().get();
            JOptionPane.showMessageDialog(this, "Cannot change IP configuration " +
                            (errorCode == 8 ? "due to network problem." :
                                    (errorCode == -1 ? "due to MAC Id mismatch error." :
                                            (errorCode == -2 ? "due to invalid port error." :
                                                    (errorCode == -3 ? "because DHCP is not supported." :
                                                            (errorCode == -4 ? "because user-defined mode is not supported." :
                                                                    (errorCode == -5 ? "due to an IP address conflict." :
                                                                            "due to CPU error.")))))),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * One card per enabled port. It keeps the port's original entry and the DHCP, address and mask
     * inputs, and compares them with that entry to decide what applyChanges sends.
     */
    private class PortConfigPanel extends JPanel implements ActionListener {
        private int portId;
        private PortEntry portConfig;

        private JLabel ipLabel = new JLabel("IP Address");
        private JLabel maskLabel = new JLabel("Subnet Mask");
        private IpAddressField ipField = new IpAddressField();
        private IpAddressField maskField = new IpAddressField();
        private JCheckBox dhcpCheck = new JCheckBox("Obtain Address From DHCP");

        private NetworkRoutingPanel routingPanel;

        private PortConfigPanel(int portId, PortEntry portConfig, NetworkRoutingPanel routingPanel, String name) {
            this.portId = portId;
            this.portConfig = portConfig;
            // portId is assigned first because addPort reads it to decide whether this port is
            // listed for routing.
            routingPanel.addPort(this);
            this.routingPanel = routingPanel;
            // The name is both the card key and the routing selector label.
            setName(name);
            setLayout(new GridBagLayout());

            dhcpCheck.addActionListener(this);
            add(dhcpCheck,
                    new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 10), 0, 0));
            add(ipLabel,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                            new Insets(0, 20, 5, 5), 0, 0));
            add(ipField,
                    new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 0, 5, 10), 0, 0));
            add(maskLabel,
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                            new Insets(0, 20, 5, 5), 0, 0));
            add(maskField,
                    new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 0, 5, 10), 0, 0));

            // Fields start from the stored entry; their enabled state is set later by
            // updateEnabledState from buildContent.
            dhcpCheck.setSelected(portConfig.isDhcp());
            ipField.setText(portConfig.getIpAddress());
            maskField.setText(portConfig.getSubnetMask());
        }

        /**
         * Returns the typed address only when the port is static and the field differs from the
         * stored address, else null.
         */
        private String getStaticAddress() {
            String address = portConfig.getIpAddress();
            return (!dhcpCheck.isSelected() && !ipField.matches(address) ? ipField.getText() : null);
        }

        /**
         * True when DHCP was toggled, or the port is static and the address or mask differs. With
         * DHCP on both before and after, field edits don't count. checkRouting adds the routing
         * panel's changes for this port.
         */
        private boolean isChanged(boolean checkRouting) {
            boolean selected = dhcpCheck.isSelected();
            return selected != portConfig.isDhcp()
                    || (!selected && (!ipField.matches(portConfig.getIpAddress())
                    || !maskField.matches(portConfig.getSubnetMask())))
                    || (checkRouting && routingPanel.hasChanges(this));
        }

        /**
         * NetUtils shows each problem over this card and gives false, which stops applyChanges.
         * The last argument is true when the CPU has extensions, or when this is the only card and
         * the model is restricted.
         */
        private boolean validateInput() {
            // The conflict part compares this card's address and mask with every other static
            // card; a DHCP card on either side is skipped.
            return (dhcpCheck.isSelected() || NetUtils.validateAddress(this, ipField.getText(), maskField.getText(),
                    (cpu.getExtensionCount() > 0 || (getParent().getComponentCount() < 2
                            && ModuleCodes.isBetween50And60(cpu.getCpuModel())))))
                    && (dhcpCheck.isSelected() || Stream.of(getParent().getComponents())
                    .filter(component -> component != this).map(component -> (PortConfigPanel) component)
                    .allMatch(panel -> (panel.dhcpCheck.isSelected() || NetUtils.validateNoConflict(this,
                            ipField.getText(), maskField.getText(),
                            panel.ipField.getText(), panel.maskField.getText()))));
        }

        private Map.Entry<Integer, PortEntry> buildConfigEntry() {
            boolean selected = dhcpCheck.isSelected();
            // With DHCP on, address and mask are sent empty; gateway and DNS are empty for every
            // port except the one the routing selector names.
            String address = (selected ? "" : ipField.getText());
            String mask = (selected ? "" : maskField.getText());
            String gateway = routingPanel.getGateway(this);
            String[] dnsAddresses = routingPanel.getDnsAddresses(this);

            PortEntry config = new PortEntry(portConfig, address, mask, gateway,
                    dnsAddresses[0], dnsAddresses[1], selected, routingPanel.isDhcpDns(this));
            // null when nothing differs from the original entry, which tells applyChanges to skip
            // this port.
            return (config.equals(portConfig) ? null : Map.entry(portId,config));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == dhcpCheck) updateEnabledState();
        }

        private void updateEnabledState() {
            // Disables the address inputs under DHCP, then lets the routing panel follow when this
            // is its selected port.
            boolean enabled = !dhcpCheck.isSelected();
            Stream.of(ipLabel,ipField,maskLabel,maskField).forEach(component -> component.setEnabled(enabled));
            routingPanel.onPortChanged(this);
        }
    }

    /**
     * One gateway and DNS editor shared by all cards. It edits the routing of the single port its
     * selector names and keeps that port's starting values to detect changes.
     */
    private class NetworkRoutingPanel extends JPanel implements ActionListener {
        /**
         * Counts every registered card, while ports holds only the cards the CPU model supports
         * for routing.
         */
        private int portCount;

        private List<PortConfigPanel> ports = new ArrayList<>();
        private JLabel portLabel = new JLabel("Assigned Port");
        private JComboBox<String> portSelector = new JComboBox<>();
        private JCheckBox dnsFromDhcpCheck = new JCheckBox("Obtain DNS from DHCP");
        private JLabel gatewayLabel = new JLabel("Default Gateway");
        private JLabel preferredDnsLabel = new JLabel("Preferred DNS address");
        private JLabel alternateDnsLabel = new JLabel("Alternate DNS address");
        private IpAddressField gatewayField = new IpAddressField();
        private IpAddressField preferredDnsField = new IpAddressField();
        private IpAddressField alternateDnsField = new IpAddressField();

        /**
         * Values at populate time, compared by hasChanges.
         */
        private String initialPort;
        private String initialGateway;
        private boolean initialDhcpDns;
        private String initialPreferredDns;
        private String initialAlternateDns;

        private NetworkRoutingPanel() {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(0, 5, 5, 5),
                    BorderFactory.createTitledBorder("Network Routing")));

            // Rows from top: port selector, gateway, DNS-from-DHCP check, preferred DNS, alternate
            // DNS.
            int row = 0;
            add(portLabel,
                    new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                            new Insets(5, 5, 0, 5), 0, 0));
            add(portSelector,
                    new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(5, 0, 0, 10), 0, 0));
            add(gatewayLabel,
                    new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                            new Insets(5, 5, 5, 5), 0, 0));
            add(gatewayField,
                    new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(5, 0, 5, 10), 0, 0));

            dnsFromDhcpCheck.addActionListener(event -> updateDnsEnabled());
            add(dnsFromDhcpCheck,
                    new GridBagConstraints(0, row++, 3, 1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
            add(preferredDnsLabel,
                    new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 20, 5, 0), 0, 0));
            add(preferredDnsField,
                    new GridBagConstraints(2, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 5, 5, 5), 0, 0));
            add(alternateDnsLabel,
                    new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 20, 5, 0), 0, 0));
            add(alternateDnsField,
                    new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 5, 5, 5), 0, 0));
        }

        private void addPort(PortConfigPanel panel) {
            ++portCount;
            int[] supported = ModuleCodes.getVersion62Flags(cpu.getCpuModel());
            // A null flag list means every port is supported; otherwise binarySearch needs it
            // sorted ascending. Flags {1} with ports 1 and 2 give portCount 2 but list only port
            // 1.
            if (supported == null || Arrays.binarySearch(supported,panel.portId) >= 0) {
                ports.add(panel);
            }
        }

        private void populate() {
            // Prefer the first port with a static address and a gateway set
            int defaultIndex = IntStream.range(0,ports.size())
                    .filter(index -> Stream.of(ports.get(index).portConfig)
                            .noneMatch(config -> config.isDhcp() || NetUtils.isBlank(config.getGateway())))
                    .findFirst().orElse(0);

            // Selector labels are card names in registration order. Port 1 on DHCP and port 2
            // static with a gateway give default index 1; with no such port the first is chosen.
            portSelector.setModel(new DefaultComboBoxModel<>(ports.stream()
                    .map(panel -> panel.getName()).toArray(String[]::new)));

            portSelector.setSelectedIndex(defaultIndex);
            initialPort = (String) portSelector.getSelectedItem();
            // The listener is added after the initial selection, so setting that selection does
            // not run actionPerformed.
            portSelector.addActionListener(this);
            // A single registered port hides the selector, which also makes hasChanges ignore
            // selection changes.
            if (portCount < 2) {
                Stream.of(portLabel,portSelector).forEach(component -> component.setVisible(false));
            } else if (ports.size() < 2) {
                // Only one choice: hide the arrow button and block the popup
                Stream.of(portSelector.getComponents())
                        .filter(component -> (component instanceof JButton))
                        .forEach(component -> component.setVisible(false));
                portSelector.removeMouseListener(((ComboPopup) portSelector.getUI()
                        .getAccessibleChild(portSelector, 0)).getMouseListener());
            }

            // Each supported card's DHCP check gets this listener beside its own, and both reach
            // onPortChanged for the selected port.
            ports.stream().forEach(panel->panel.dhcpCheck.addActionListener(
                    event -> onPortChanged(panel)));

            // The alternate DNS row shows only when the model's base number is valid;
            // getDnsAddresses and validateRouting treat a hidden alternate as empty.
            boolean dnsEnabled = (cpu != null && ModuleCodes.isBaseNumberValid(cpu.getCpuModel()));
            alternateDnsLabel.setVisible(dnsEnabled);
            alternateDnsField.setVisible(dnsEnabled);

            Predicate<PortEntry> dhcpPredicate = config -> config.isDhcp();
            Supplier<Stream<PortEntry>> portConfigs = () -> ports.stream().map(panel -> panel.portConfig);
            // The gateway is editable when any supported port is static, and the DNS check when
            // any is on DHCP; the check starts selected if any DHCP port takes DNS from DHCP.
            boolean hasStatic = portConfigs.get().anyMatch(dhcpPredicate.negate());
            Stream.of(gatewayLabel,gatewayField).forEach(component -> component.setEnabled(hasStatic));

            PortEntry defaultConfig = ports.get(defaultIndex).portConfig;
            initialGateway = defaultConfig.getGateway();
            gatewayField.setText(initialGateway);
            dnsFromDhcpCheck.setEnabled(portConfigs.get().anyMatch(dhcpPredicate));
            initialDhcpDns = portConfigs.get().filter(dhcpPredicate)
                    .anyMatch(config -> config.isDnsFromDhcp());
            dnsFromDhcpCheck.setSelected(initialDhcpDns);

            // The default port's preferred DNS is read from its tag and the alternate from its
            // comment, as actionPerformed does for a newly chosen port.
            initialPreferredDns = defaultConfig.getTag();
            preferredDnsField.setText(initialPreferredDns);
            initialAlternateDns = defaultConfig.getComment();
            alternateDnsField.setText(initialAlternateDns);
            updateDnsEnabled();
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Choosing a port reloads gateway and DNS from that port's stored entry, dropping
            // edits in those fields, then sets enabled state for it.
            String selectedItem = (String) portSelector.getSelectedItem();
            PortConfigPanel selected = ports.stream().filter(panel -> panel.getName().equals(selectedItem))
                    .findFirst().orElse(null);
            if (selected != null) {
                PortEntry config = selected.portConfig;
                gatewayField.setText(config.getGateway());
                preferredDnsField.setText(config.getTag());
                alternateDnsField.setText(config.getComment());
                onPortChanged(selected);
            }
        }

        private void onPortChanged(PortConfigPanel panel) {
            // Only the selected port drives the fields. DHCP disables the gateway and checks
            // DNS-from-DHCP. Static enables the gateway and clears and disables the check, which
            // leaves the DNS fields editable.
            if (panel.getName().equals(portSelector.getSelectedItem())) {
                boolean selected = panel.dhcpCheck.isSelected();
                boolean enabled = !selected;
                Stream.of(gatewayLabel,gatewayField).forEach(component -> component.setEnabled(enabled));
                dnsFromDhcpCheck.setEnabled(selected);
                dnsFromDhcpCheck.setSelected(selected);
                updateDnsEnabled();
            }
        }

        private void updateDnsEnabled() {
            boolean enabled = !dnsFromDhcpCheck.isSelected();
            Stream.of(preferredDnsLabel,preferredDnsField,alternateDnsLabel,alternateDnsField)
                    .forEach(component -> component.setEnabled(enabled));
        }

        private boolean isDhcpDns(PortConfigPanel panel) {
            // Only the selected port can take DNS from DHCP; every other port gets false.
            return (panel.getName().equals(portSelector.getSelectedItem()) && dnsFromDhcpCheck.isSelected());
        }

        private String[] getDnsAddresses(PortConfigPanel panel) {
            // Always two elements, which buildConfigEntry indexes; both empty for an unselected
            // port or DNS from DHCP, and the alternate empty when hidden.
            return (panel.getName().equals(portSelector.getSelectedItem()) && !dnsFromDhcpCheck.isSelected()
                    ? Stream.of(preferredDnsField, alternateDnsField).map(field -> (field.isVisible() ? field.getText() : ""))
                    : Stream.of("", ""))
                    .toArray(String[]::new);
        }

        private boolean hasChanges(PortConfigPanel panel) {
            // A selector change counts for every port, but only while the selector is visible.
            // Field edits count only for the port selected at start, only in enabled fields, and
            // for the alternate only when visible.
            return (portSelector.isVisible() && !portSelector.getSelectedItem().equals(initialPort))
                    || (panel.getName().equals(initialPort)
                    && ((gatewayField.isEnabled() && !gatewayField.getText().equals(initialGateway))
                    || (dnsFromDhcpCheck.isEnabled() && (dnsFromDhcpCheck.isSelected()) != initialDhcpDns)
                    || (preferredDnsField.isEnabled() && !preferredDnsField.getText().equals(initialPreferredDns))
                    || (alternateDnsField.isVisible() && alternateDnsField.isEnabled()
                    && !alternateDnsField.getText().equals(initialAlternateDns))));
        }

        /**
         * The gateway is always checked; DNS only when editable, the alternate one only when not
         * empty. The restriction flag uses portCount, which counts all ports and not only the
         * supported ones.
         */
        private boolean validateRouting() {
            Component root = SwingUtilities.getRoot(this);
            String alternateDns = (alternateDnsField.isVisible() ? alternateDnsField.getText() : "");
            boolean restricted = (cpu.getExtensionCount() > 0 || (portCount < 2
                            && ModuleCodes.isBetween50And60(cpu.getCpuModel())));
            // By operator precedence, a disabled preferred field skips both DNS checks, and a
            // blank alternate skips only its own.
            return NetUtils.validateGateway(root, gatewayField.getText())
                    && (!preferredDnsField.isEnabled() || NetUtils.validateDns(root, preferredDnsField.getText(), restricted)
                    && (NetUtils.isBlank(alternateDns) || NetUtils.validateDns(root, alternateDns, restricted)));
        }

        private String getGateway(PortConfigPanel panel) {
            String text = gatewayField.getText();
            try {
                // Only the selected static port gets the gateway text; every other port gets
                // empty.
                return (!panel.getName().equals(portSelector.getSelectedItem()) || panel.dhcpCheck.isSelected() ? "" : text);
            } catch(IllegalArgumentException e) {
                return "";
            }
        }
    }
}
