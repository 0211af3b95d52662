/*
 * Edits the network settings of a CPU's ports, and the CPU's name, in a modal dialog. One card is
 * built per port: the Ethernet entry under key 1 and, when more enabled entries exist, the first
 * other one, with a combo box to switch between them. Pressing OK runs applyChanges on a new
 * thread. It validates the showing card, checks that the CPU is available, probes a new static
 * address, writes the name, then writes the port config either directly or after a disconnect
 * request, and may reconnect through the callback. An EventBus registration keeps onlineCpu in
 * step with the connection until the dialog is disposed or a disconnect begins.
 */
package unnamed;

import com.renlalio.comm.data.ProjectLink;
import com.renlalio.comm.data.ProjectLink.PortEntry;
import com.renlalio.data.NetUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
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
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class IpAddressDialog extends GlassDialog implements ActionListener, PropertyChangeListener {

    private JButton cancelButton;
    private JButton okButton;
    private JTextField cpuNameField;

    /**
     * A CardLayout panel holding one PortConfigPanel per port, keyed by the port names set in
     * buildLayout.
     */
    private JPanel portCards;
    private JComboBox<String> portSelector;
    /**
     * Set once a write is attempted or the CPU is reported unavailable, not only on success;
     * callers read it through isChanged.
     */
    private boolean changed;
    /**
     * The CPU being configured; a copy of it becomes the new settings unless it is the connected
     * CPU.
     */
    private ProjectLink cpu;
    /**
     * The connected CPU, or null once an Online=false event arrives; it is compared with cpu by
     * MAC address.
     */
    private ProjectLink onlineCpu;
    /**
     * May be null, in which case no reconnect is started.
     */
    private ModuleConnector callback;

    public IpAddressDialog(ProjectLink cpu, ProjectLink onlineCpu, ModuleConnector callback) {
        // The parent is the first active window, or null when none is active.
        super(Stream.of(Window.getWindows())
                        .filter((window) -> window.isActive())
                        .findFirst()
                        .orElse(null),
                "Change IP Address / CPU Name",
                Dialog.DEFAULT_MODALITY_TYPE);
        setResizable(false);
        this.onlineCpu = onlineCpu;
        this.cpu = cpu;
        this.callback = callback;
        buildLayout();
        // Registered before the dialog shows; dispose and the disconnect path unregister it.
        EventBus.register(this);
        pack();
        setLocationRelativeTo(getParent());
    }

    public boolean isChanged() {
        return changed;
    }

    protected JPanel createButtonPanel() {
        JPanel panel = new JPanel(new GridLayout(1, 0));
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        panel.add(okButton);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        panel.add(cancelButton);
        configureButtons(okButton, cancelButton);
        return panel;
    }

    private void buildLayout() {
        JComponent contentPane = (JComponent) getContentPane();
        contentPane.setBorder(new EmptyBorder(12, 12, 11, 11));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(createButtonPanel());

        Box mainBox = Box.createVerticalBox();
        contentPane.add(mainBox, BorderLayout.CENTER);

        Box portBox = Box.createVerticalBox();
        portBox.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "Assign the following IP to CPU", TitledBorder.CENTER, TitledBorder.TOP));
        String[] portNames = new String[]{"Ethernet Port", "Remote Port"};
        // Item names double as CardLayout keys, so the selected item names the card to show.
        portSelector = new JComboBox(portNames);
        portSelector.addActionListener(this);
        Map<Integer, PortEntry> entries = cpu.getEnabledEntries();
        portCards = new JPanel(new CardLayout());
        portCards.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createEtchedBorder()));
        // Expects the enabled entries to contain key 1 for the Ethernet card.
        portCards.add(new IpAddressDialog.PortConfigPanel(1, entries.get(1)), portNames[0]);
        // With only one enabled entry, the selector is left out and only the Ethernet card exists.
        if (entries.size() > 1) {
            JPanel selectorPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            selectorPanel.add(portSelector);
            portBox.add(selectorPanel);
            // The second card configures the first port other than the Ethernet port
            Entry<Integer, PortEntry> otherEntry = entries.entrySet().stream()
                    .filter(e -> e.getKey() != 1)
                    .findFirst()
                    .orElse(null);
            // otherEntry is non-null here, since there are at least two entries and map keys are
            // unique.
            portCards.add(new IpAddressDialog.PortConfigPanel(otherEntry.getKey(), otherEntry.getValue()), portNames[1]);
        }
        portBox.add(portCards);
        mainBox.add(portBox);

        JPanel cpuNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mainBox.add(cpuNamePanel);
        cpuNamePanel.add(new JLabel("CPU Name"));
        this.cpuNameField = new JTextField(15);
        // Any insertion that would take the text past 16 characters is dropped whole rather than
        // cut; for example, 14 characters plus a pasted 3 are refused.
        this.cpuNameField.setDocument(new PlainDocument() {
            public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
                if (this.getLength() + text.length() <= 16) {
                    super.insertString(offset, text, attributes);
                }
            }
        });
        this.cpuNameField.setText(cpu.getDisplayName());
        cpuNamePanel.add(this.cpuNameField);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == portSelector) {
            ((CardLayout) portCards.getLayout()).show(portCards, (String) portSelector.getSelectedItem());
        } else if (source == cancelButton) {
            dispose();
        } else if (source == okButton) {
            // applyChanges probes the network, waits on writes and sleeps, so it runs off the
            // event thread.
            new Thread(() -> applyChanges()).start();
        }
    }

    @Override
    public void dispose() {
        // Stops property events and clears the blocking state before the window goes away.
        EventBus.unregister(this);
        setBlocking(false);
        super.dispose();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Once the CPU goes offline, applyChanges treats the configured CPU as not connected.
        if (event.getPropertyName().equals("Online") && event.getNewValue().equals(false)) {
            onlineCpu = null;
        }
    }

    private void applyChanges() {
        ProjectLink target = null;
        int port = 0;
        boolean disconnect = false;
        // Only the displayed card is showing, so its settings are the ones applied.
        IpAddressDialog.PortConfigPanel panel = Stream.of(portCards.getComponents())
                .filter(component -> component.isShowing())
                .map(component -> (IpAddressDialog.PortConfigPanel) component)
                .findFirst()
                .orElse(null);
        // With no change, target stays null and only a name change can proceed. Failed validation
        // returns with the dialog still open.
        if (panel.hasChanges()) {
            if (!panel.validateInput()) {
                return;
            }
            // A matching MAC address means the configured CPU is the connected one; otherwise a
            // nonzero status blocks the write.
            boolean sameCpu = onlineCpu != null && cpu.getMacAddress().equals(onlineCpu.getMacAddress());
            if (!sameCpu && cpu.getStatus() != 0) {
                JOptionPane.showMessageDialog(this, "The CPU is not available.", "Error", JOptionPane.ERROR_MESSAGE);
                changed = true;
                return;
            }
            // The entry keys the edited PortEntry by this card's port number.
            Entry<Integer, PortEntry> entry = panel.buildConfigEntry();
            port = entry.getKey();
            // The copy receives the edited port entry, so the source objects are left as they
            // were.
            target = sameCpu ? onlineCpu.copy() : cpu.copy();
            target.getEntries().put(port, entry.getValue());
            // Changing the port the CPU is connected through drops the connection
            disconnect = sameCpu
                    && onlineCpu.getEffectiveType() != 0
                    && onlineCpu.getProfileIndex() == port;
        }
        ProjectLink newConfig = target;
        String name = cpuNameField.getText();
        // A name is written only when the text differs from the stored display name.
        final boolean nameChanged = !cpuNameField.getText().equals(cpu.getDisplayName()) && name != null;
        // With nothing to write, the dialog simply closes.
        if (!nameChanged && newConfig == null) {
            dispose();
            return;
        }
        // OK_OPTION and YES_OPTION share the value 0, so pressing OK continues, while cancelling
        // or closing the box leaves the dialog open.
        if (disconnect && JOptionPane.showConfirmDialog(this, "The CPU will be disconnected. Do you want to continue?", "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // Each error return below clears the blocking state before showing its message.
        setBlocking(true);
        // Non-null only for a static address that differs from the stored one.
        String manualIp = panel.getManualIp();
        if (manualIp != null) {
            try {
                InetAddress inetAddress = InetAddress.getByAddress(NetUtils.toAddressBytes(manualIp));
                // A reply within 5000 ms means the address is taken, so nothing is written.
                if (inetAddress.isReachable(5000)) {
                    setBlocking(false);
                    JOptionPane.showMessageDialog(this, String.format("The IP address '%s' is already on the network.\nPlease use a different address.", manualIp), "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } catch (Exception e) {
                AppLog.logException(e);
                setBlocking(false);
                JOptionPane.showMessageDialog(this, "Failed to determine if the IP address is in use", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        if (nameChanged) {
            // Set before the write, so a failed name change still reports as changed.
            changed = true;
            int result = ModuleFinder.getInstance().writeModuleLabel(cpu, name);
            if (result != 0) {
                setBlocking(false);
                // Result 8 is shown as a network problem, and any other nonzero value as a CPU
                // error.
                JOptionPane.showMessageDialog(this, "Cannot change CPU name due to " + (result == 8 ? "network problem" : "CPU error"), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // port is reassigned above, so it is copied into an effectively final local for use inside
        // the callback lambda.
        int targetPort = port;
        // A name-only change is finished once the name has been written.
        if (newConfig == null) {
            dispose();
        } else if (disconnect) {
            // Unregistering first keeps an Online=false event from clearing onlineCpu, which the
            // reconnect path reads.
            EventBus.unregister(this);
            AppContext.getDispatcher().submit(new Request(cpu, Command.CommandType.DISCONNECT, null, (source, reply) -> {
                // The config is written after the disconnect reply, and a reconnect follows only
                // when the new config is not in DHCP mode.
                applyNetworkConfig(newConfig, targetPort, !newConfig.isDhcpMode());
            }));
        } else {
            // Without a disconnect the connection stays as it is, so no reconnect is requested.
            applyNetworkConfig(newConfig, targetPort, false);
        }
    }

    private void applyNetworkConfig(ProjectLink target, int port, boolean reconnect) {
        changed = true;
        if (reconnect) {
            // When reconnecting, the CPU is released from the dispatcher before the write.
            RequestDispatcher.release(cpu);
        }
        // Zero is success; 8 and -1 to -5 map to the specific messages below, and any other value
        // to a CPU error.
        int result = ModuleFinder.getInstance().writeModuleConfig(target, cpu, port, 0);
        if (result == 0) {
            try {
                // Waits two seconds after a successful write; an interrupt only cuts the wait
                // short.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            if (reconnect) {
                setBlocking(true);
                // The connected CPU takes the written address, revisions, notes and entries, so
                // the reconnect uses the new settings.
                onlineCpu.setAccessIpAddress(target.getAccessIpAddress());
                onlineCpu.setRevision(target.getRevision());
                onlineCpu.setAccessNotes(target.getAccessNotes());
                onlineCpu.setLinkRevision(target.getLinkRevision());
                onlineCpu.setEntries(target.getEntries());
                if (callback != null) {
                    // Connecting runs on its own thread and closes the dialog when it returns.
                    new Thread(() -> {
                        callback.connectModule(onlineCpu, true);
                        dispose();
                    }).start();
                }
            } else {
                dispose();
            }
        } else {
            setBlocking(false);
            if (result == 8) {
                JOptionPane.showMessageDialog(this, "Cannot change IP configuration due to network problem.", "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, "Cannot change IP configuration " + (result == -1 ? "due to MAC Id mismatch error."
                        : result == -2 ? "due to invalid port error."
                        : result == -3 ? "because DHCP is not supported."
                        : result == -4 ? "because user-defined mode is not supported."
                        : result == -5 ? "due to an IP address conflict."
                        : "due to CPU error."), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private class PortConfigPanel extends JPanel implements ActionListener {

        /**
         * Key of this port within the CPU's entries; port 1 is the only one given gateway and DNS
         * controls.
         */
        private int port;
        /**
         * The stored settings that the fields start from and are compared against.
         */
        private PortEntry config;
        private IpAddressField ipField = new IpAddressField();
        private IpAddressField maskField = new IpAddressField();
        private IpAddressField gatewayField = new IpAddressField();
        private IpAddressField preferredDnsField = new IpAddressField();
        private IpAddressField alternateDnsField = new IpAddressField();
        private JCheckBox dhcpCheck = new JCheckBox("Obtain Address From DHCP");
        private JCheckBox dnsDhcpCheck = new JCheckBox("Obtain DNS from DHCP");
        private JLabel gatewayLabel = new JLabel("Default Gateway");
        private JLabel preferredDnsLabel = new JLabel("Preferred DNS address");
        private JLabel alternateDnsLabel = new JLabel("Alternate DNS address");

        private PortConfigPanel(int port, PortEntry config) {
            this.port = port;
            this.config = config;
            setLayout(new GridBagLayout());
            dhcpCheck.addActionListener(this);
            add(dhcpCheck, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
            add(new JLabel("IP Address"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
            add(ipField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));
            add(new JLabel("Subnet Mask"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
            add(maskField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));
            // Other ports never add the gateway and DNS controls, so their isShowing checks fail
            // and buildConfigEntry keeps the stored values.
            if (port == 1) {
                add(gatewayLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 5, 5), 0, 0));
                add(gatewayField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));
                JPanel dnsPanel = new JPanel(new GridBagLayout());
                add(dnsPanel, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                dnsPanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(5, 5, 5, 5),
                        BorderFactory.createEtchedBorder()));
                dnsDhcpCheck.addActionListener(this);
                dnsPanel.add(dnsDhcpCheck, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                dnsPanel.add(preferredDnsLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 5, 0), 0, 0));
                dnsPanel.add(preferredDnsField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
                dnsPanel.add(alternateDnsLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 5, 0), 0, 0));
                dnsPanel.add(alternateDnsField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
                // The alternate DNS row is shown only when the CPU model passes
                // ModuleCodes.isBaseNumberValid; while hidden, its stored comment is kept.
                boolean dnsSupported = cpu != null
                        && ModuleCodes.isBaseNumberValid(cpu.getCpuModel());
                alternateDnsLabel.setVisible(dnsSupported);
                alternateDnsField.setVisible(dnsSupported);
            }
            add(Box.createVerticalGlue(), new GridBagConstraints(0, 6, 2, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
            // Preferred DNS is stored as the entry's tag, alternate DNS as its comment and
            // DNS-from-DHCP as its dnsFromDhcp flag. buildConfigEntry writes them back the same way.
            dhcpCheck.setSelected(config.isDhcp());
            ipField.setText(config.getIpAddress());
            maskField.setText(config.getSubnetMask());
            gatewayField.setText(config.getGateway());
            dnsDhcpCheck.setSelected(config.isDnsFromDhcp());
            preferredDnsField.setText(config.getTag());
            alternateDnsField.setText(config.getComment());
            // Brings the enabled states in line with the check boxes just loaded.
            updateFieldStates();
        }

        private String getManualIp() {
            String ip = config.getIpAddress();
            // Returns the typed address only when DHCP is off and the text does not match the
            // stored address; otherwise null, and no probe is made.
            return !dhcpCheck.isSelected() && !ipField.matches(ip) ? ipField.getText() : null;
        }

        private boolean hasChanges() {
            boolean selected = dhcpCheck.isSelected();
            boolean dnsSelected;
            // True when the DHCP choice differs; when static address, mask or showing gateway
            // fields differ; or when showing DNS controls differ in the DNS-from-DHCP flag or,
            // with that flag off, in either DNS field. Example: on a static port 2 card with only
            // the mask edited, this returns true.
            return selected != config.isDhcp()
                    || !selected && (!ipField.matches(config.getIpAddress()) || !maskField.matches(config.getSubnetMask()) || gatewayField.isShowing() && !gatewayField.matches(config.getGateway()))
                    || dnsDhcpCheck.isShowing() && ((dnsSelected = dnsDhcpCheck.isSelected()) != config.isDnsFromDhcp() || !dnsSelected && (!preferredDnsField.matches(config.getTag()) || !alternateDnsField.matches(config.getComment())));
        }

        private boolean validateInput() {
            // True when the card container holds only this card, which is the case for a CPU with
            // a single port card.
            boolean onlyChild = getParent().getComponents().length == 1;
            String ip = ipField.getText();
            // Address fields disabled by DHCP are not validated, and the first failed check
            // returns false.
            if (ipField.isEnabled() && !NetUtils.validateAddress(this, ip, maskField.getText(), onlyChild)) {
                return false;
            }
            String gateway;
            // A blank gateway is allowed and is not validated.
            if (gatewayField.isShowing() && gatewayField.isEnabled() && !NetUtils.isBlank(gateway = gatewayField.getText()) && !NetUtils.validateGateway(this, gateway)) {
                return false;
            }
            String preferredDns;
            String alternateDns;
            // DNS fields are checked only when shown, enabled and not taken from DHCP, and a blank
            // field is skipped.
            if (dnsDhcpCheck.isShowing() && preferredDnsField.isEnabled() && !dnsDhcpCheck.isSelected() && (!NetUtils.isBlank(preferredDns = preferredDnsField.getText()) && !NetUtils.validateDns(this, preferredDns, onlyChild) || !NetUtils.isBlank(alternateDns = alternateDnsField.getText()) && !NetUtils.validateDns(this, alternateDns, onlyChild))) {
                return false;
            }
            return true;
        }

        /**
         * DHCP blanks the address, mask and gateway, and DNS-from-DHCP blanks both DNS entries.
         * Fields that are not showing keep the stored values, so the port 2 card carries over
         * gateway, DNS and DNS-from-DHCP unchanged.
         */
        private Entry<Integer, PortEntry> buildConfigEntry() {
            boolean dhcp = dhcpCheck.isSelected();
            String ip = dhcp ? "" : ipField.getText();
            String mask = dhcp ? "" : maskField.getText();
            // Example: the port 2 card always keeps config.getGateway(), while port 1 with DHCP on
            // writes an empty gateway.
            String gateway = gatewayField.isShowing() ? dhcp ? "" : gatewayField.getText() : config.getGateway();
            boolean dnsFromDhcp = dnsDhcpCheck.isShowing() ? dnsDhcpCheck.isSelected() : config.isDnsFromDhcp();
            String tag = preferredDnsField.isShowing() ? dnsFromDhcp ? "" : preferredDnsField.getText() : config.getTag();
            String comment = alternateDnsField.isShowing() ? dnsFromDhcp ? "" : alternateDnsField.getText() : config.getComment();
            return Map.entry(port, new ProjectLink.PortEntry(config, ip, mask, gateway, tag, comment, dhcp, dnsFromDhcp));
        }

        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == dhcpCheck) {
                onDhcpToggled();
            } else if (source == dnsDhcpCheck) {
                updateDnsStates();
            }
        }

        private void onDhcpToggled() {
            boolean selected = dhcpCheck.isSelected();
            // Turning DHCP on checks and enables DNS-from-DHCP; turning it off clears and disables
            // it.
            this.dnsDhcpCheck.setEnabled(selected);
            this.dnsDhcpCheck.setSelected(selected);
            updateFieldStates();
        }

        private void updateFieldStates() {
            boolean enabled = !dhcpCheck.isSelected();
            ipField.setEnabled(enabled);
            maskField.setEnabled(enabled);
            gatewayField.setEnabled(enabled);
            updateDnsStates();
        }

        private void updateDnsStates() {
            // DNS fields stay editable unless both DHCP and DNS-from-DHCP are checked; for
            // example, DHCP on with DNS-from-DHCP cleared leaves them enabled.
            boolean enabled = !dhcpCheck.isSelected() || !dnsDhcpCheck.isSelected();
            preferredDnsLabel.setEnabled(enabled);
            preferredDnsField.setEnabled(enabled);
            // A hidden alternate DNS row keeps its enabled state as it was.
            if (alternateDnsField.isVisible()) {
                alternateDnsLabel.setEnabled(enabled);
                alternateDnsField.setEnabled(enabled);
            }
        }
    }
}
