package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.ProjectLink;

import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class IpAddressDialogTest
{
    @Test
    void badAddressShowsTheValidationError() throws Exception
    {
        ProjectLink cpu = new ProjectLink();
        Vector<Vector<?>> rows = new Vector<>();
        rows.add(new Vector<>(List.of("192.168.1.10", "255.255.255.0", "192.168.1.1", "00:11:22:33:44:55", 0)));
        cpu.loadEntries(rows);
        cpu.setStatus(0);
        IpAddressDialog[] dialog = new IpAddressDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new IpAddressDialog(cpu, null, null));
        Thread modal = new Thread(() -> dialog[0].setVisible(true));
        modal.start();
        Gui.await(() -> dialog[0].isShowing() ? dialog[0] : null);

        SwingUtilities.invokeAndWait(() -> {
            Gui.find(dialog[0], IpAddressField.class, f -> true).setText("192.168.1.300");
            Gui.find(dialog[0], JButton.class, b -> b.getText().equals("OK")).doClick();
        });
        JOptionPane message = Gui.awaitMessage();
        assertEquals("'192.168.1.300' is not a valid IP address.", message.getMessage());
        SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
        modal.join(10000);
        assertFalse(modal.isAlive(), "nothing was written, so the dialog closes");
        assertFalse(dialog[0].isChanged());
    }
}
