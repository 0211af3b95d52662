package unnamed;

import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.AddressUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that takes the IP address and port of a remote CPU and makes a saved (kind 1)
 * link of them, as a line of the saved links file would. A link equal to one in the given list
 * is refused. An index of 0 or more starts from that link's address and port; -1 starts empty.
 */
public class CpuPickerDialog extends GlassDialog
{
    private final List<ProjectLink> listed;
    private final IpAddressField addressField = new IpAddressField();
    private final JTextField portField = new JTextField(6);
    private ProjectLink selectedCpu;

    public CpuPickerDialog(Window owner, List<ProjectLink> listed, String title, int index)
    {
        super(owner, title, Dialog.DEFAULT_MODALITY_TYPE);
        this.listed = listed;
        ProjectLink start = index >= 0 ? listed.get(index) : null;
        addressField.setText(start != null ? start.getAccessIpAddress() : "");
        portField.setText(Integer.toString(start != null ? start.getPortNumber() : ProjectLink.defaultPort));

        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("IP Address"));
        fields.add(addressField);
        fields.add(new JLabel("Port"));
        fields.add(portField);
        getContentPane().add(fields, BorderLayout.CENTER);

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(e -> accept());
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        configureButtons(okButton, cancelButton);
        setResizable(false);
        pack();
        setLocationRelativeTo(owner);
    }

    /** The new link after OK, else null. */
    public ProjectLink getSelectedCpu()
    {
        return selectedCpu;
    }

    private void accept()
    {
        String address = AddressUtils.normalize(addressField.getText());
        int port;
        try
        {
            port = Integer.parseInt(portField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            port = 0;
        }
        String error = address == null ? "Invalid IP address" : port < 1 || port > 65535 ? "Invalid port number" : null;
        ProjectLink link = new ProjectLink();
        if (error == null)
        {
            link.parseLine(address + "," + port);
            if (listed.contains(link))
                error = "This CPU is already in the list";
        }
        if (error != null)
        {
            JOptionPane.showMessageDialog(this, error, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        selectedCpu = link;
        dispose();
    }
}
