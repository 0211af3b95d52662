/*
 * Drives the CPU loader main window end to end through one CpuLoaderFrame shared by all tests.
 * open() points user.home at a temporary folder, starts three StandInPlc devices, two answering
 * discovery broadcasts and one written only to the saved link file, and then shows the frame.
 * Helpers read and select table rows, click buttons on a later event-queue turn and answer option
 * panes by polling the open windows. Each test first waits with awaitRows for the expected rows,
 * and tests that change a device put it back, so the next test finds the same three rows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.ProjectLink;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plc.StandInPlc;

/**
 * The main window's jobs, driven through the real frame under Xvfb against stand-in CPUs: two
 * found by broadcast and one saved link.
 */
class CpuLoaderFrameTest
{
    /**
     * Static, so every test of the class shares it; open() sets user.home to it and close() puts
     * back the value kept in realHome.
     */
    @TempDir
    static Path home;
    static String realHome;
    static StandInPlc a, b, saved;
    static CpuLoaderFrame frame;

    @BeforeAll
    static void open() throws Exception
    {
        realHome = System.getProperty("user.home");
        // Set before ProjectLink.defaultFile() is called below and before the frame is built.
        System.setProperty("user.home", home.toString());
        a = found("127.0.0.11", "CPU-A", "00 60 7A 00 00 1A");
        b = found("127.0.0.12", "CPU-B", "00 60 7A 00 00 1B");
        a.programName = "line1.csv";
        saved = new StandInPlc();
        saved.bindAddress = "127.0.0.13";
        saved.name = "Saved";
        // This device gets no discovery port, so it is reached only through the saved link file
        // written on the next line.
        saved.discoveryPort = -1;
        saved.start();
        // Written before the frame exists, so the frame finds this link when it first loads.
        ProjectLink.saveToFile(ProjectLink.defaultFile(), List.of(Devices.link(saved)));
        // The frame is built and shown on the event thread; awaitLong then polls until it is
        // showing.
        SwingUtilities.invokeLater(() -> {
            frame = new CpuLoaderFrame(null);
            frame.setVisible(true);
        });
        awaitLong(() -> frame != null && frame.isShowing() ? frame : null);
    }

    /** Like Gui.await, for the jobs that browse for CPUs: up to a minute. */
    static <T> T awaitLong(java.util.function.Supplier<T> value) throws InterruptedException
    {
        // 1200 polls at 50 ms each give the one-minute limit.
        for (int i = 0; i < 1200; i++)
        {
            T v = value.get();
            if (v != null)
                return v;
            Thread.sleep(50);
        }
        // The message lists the table rows when a frame exists, to show what was listed instead;
        // rowsText turns a failure to read them into text.
        throw new AssertionError("timed out " + (frame == null ? "" : rowsText()));
    }

    static String rowsText()
    {
        try
        {
            return rows().toString();
        }
        catch (Exception e)
        {
            return e.toString();
        }
    }

    /** A CPU found by broadcast: it answers on the CPU port of its own address. */
    static StandInPlc found(String address, String name, String mac) throws Exception
    {
        // Unlike Devices.start, this sets the CPU port to ProjectLink.defaultPort, the port a CPU
        // found by broadcast is reached on.
        StandInPlc plc = new StandInPlc();
        plc.port = ProjectLink.defaultPort;
        plc.bindAddress = address;
        plc.name = name;
        plc.discoveryPort = Devices.DISCOVERY_PORT;
        plc.ports.get(0).ip = address;
        plc.ports.get(0).mac = mac;
        return plc.start();
    }

    @AfterAll
    static void close()
    {
        frame.dispose();
        Stream.of(a, b, saved).forEach(StandInPlc::stop);
        System.setProperty("user.home", realHome);
    }

    /** The rows of the table: name, part number, type, IP, MAC, status, program file name. */
    static List<List<Object>> rows() throws Exception
    {
        List<List<Object>> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JTable table = Gui.find(frame, JTable.class, t -> true);
            for (int r = 0; r < table.getRowCount(); r++)
            {
                List<Object> row = new ArrayList<>();
                for (int c = 0; c < table.getColumnCount(); c++)
                    row.add(c == 0 ? ((ProjectLink)table.getValueAt(r, 0)).getDisplayName() : table.getValueAt(r, c));
                rows.add(row);
            }
        });
        return rows;
    }

    /** Waits until a refresh is over and the table lists the names. */
    static List<List<Object>> awaitRows(String... names) throws Exception
    {
        // Any exception while reading the rows gives null, so the poll simply tries again.
        return awaitLong(() -> {
            try
            {
                List<List<Object>> rows = rows();
                // A visible WaitDialog means a browse is still under way, so the rows are not
                // final yet.
                boolean browsing = Stream.of(Window.getWindows()).anyMatch(w -> w instanceof WaitDialog && w.isShowing());
                // Both lists are sorted before comparing, so the order of the rows does not
                // matter; extra or missing names keep the poll waiting.
                return !browsing && rows.stream().map(r -> r.get(0)).sorted().toList().equals(Stream.of(names).sorted().toList()) ? rows : null;
            }
            catch (Exception e)
            {
                return null;
            }
        });
    }

    static void select(String name) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JTable table = Gui.find(frame, JTable.class, t -> true);
            // When no row has the name, the selection is left as it was.
            for (int r = 0; r < table.getRowCount(); r++)
                if (((ProjectLink)table.getValueAt(r, 0)).getDisplayName().equals(name))
                    table.setRowSelectionInterval(r, r);
        });
    }

    /** Clicks a button of the frame; later, since it may open a modal dialog. */
    static void click(String text)
    {
        // invokeAndWait would hang here, because doClick does not return while a modal dialog it
        // opens is showing.
        SwingUtilities.invokeLater(() -> Gui.find(frame.getRootPane(), JButton.class, b -> b.getText().equals(text)).doClick());
    }

    /** Answers the next message or question and gives its text. */
    static String answer(Object value) throws Exception
    {
        // The Connection dialog is skipped, so only the message panes it raises are answered and
        // not the dialog itself.
        JOptionPane pane = Gui.await(() -> Stream.of(Window.getWindows())
            .filter(w -> w.isShowing() && w instanceof JDialog && !"Connection".equals(((JDialog)w).getTitle()))
            .map(w -> Gui.find(w, JOptionPane.class, p -> true)).filter(p -> p != null).findFirst().orElse(null));
        Object message = pane.getMessage();
        // A message is either a string or a component, whose first label gives the text.
        String text = message instanceof String ? (String)message : Gui.find((java.awt.Container)message, javax.swing.JLabel.class, l -> true).getText();
        // Setting the value closes the pane; the wait after it keeps the next answer from finding
        // the same pane again.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        Gui.await(() -> pane.isShowing() ? null : pane);
        return text;
    }

    static <T extends Window> T awaitWindow(Class<T> type) throws Exception
    {
        return Gui.await(() -> Stream.of(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).findFirst().orElse(null));
    }

    @Test
    void listsTheFoundCpusAndTheSavedLinkWithTheirProgramFile() throws Exception
    {
        List<List<Object>> rows = awaitRows("CPU-A", "CPU-B", "Saved");
        List<Object> cpuA = rows.stream().filter(r -> r.get(0).equals("CPU-A")).findFirst().get();
        // The values are expected exactly as the table gives them, including the trailing space
        // after "Ethernet".
        assertEquals(List.of("CPU-A", "P2-550", "Ethernet ", "127.0.0.11", "00 60 7A 00 00 1A", "Available", "line1.csv"), cpuA);
        // The link read from the file shows its address and port joined by a colon in the IP
        // column.
        assertEquals("127.0.0.13:" + saved.port, rows.stream().filter(r -> r.get(0).equals("Saved")).findFirst().get().get(3));

        click("Help");
        Window help = Gui.await(() -> Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w instanceof java.awt.Frame
            && ((java.awt.Frame)w).getTitle().equals("PS Loader Help")).findFirst().orElse(null));
        SwingUtilities.invokeAndWait(help::dispose);
    }

    @Test
    void addAndRemoveCpuChangeTheSavedLinks() throws Exception
    {
        StandInPlc added = new StandInPlc();
        added.bindAddress = "127.0.0.14";
        added.name = "Added";
        added.discoveryPort = -1;
        added.start();
        try
        {
            awaitRows("CPU-A", "CPU-B", "Saved");
            click("Add CPU");
            CpuPickerDialog picker = awaitWindow(CpuPickerDialog.class);
            SwingUtilities.invokeAndWait(() -> {
                Gui.find(picker, IpAddressField.class, f -> true).setText("127.0.0.14");
                // The port field is the only text field here that is not an IpAddressField.
                Gui.find(picker, JTextField.class, f -> !(f instanceof IpAddressField)).setText(String.valueOf(added.port));
                Gui.find(picker, JButton.class, b -> b.getText().equals("OK")).doClick();
            });
            awaitRows("CPU-A", "CPU-B", "Saved", "Added");
            // The link file holds one line per link as address and port joined by a comma, the
            // form Devices.link parses.
            assertTrue(Files.readAllLines(ProjectLink.defaultFile().toPath()).contains("127.0.0.14," + added.port));

            select("Added");
            click("Remove CPU");
            awaitRows("CPU-A", "CPU-B", "Saved");
            // Removing the row also drops its line from the file.
            assertFalse(Files.readAllLines(ProjectLink.defaultFile().toPath()).contains("127.0.0.14," + added.port));
        }
        finally
        {
            added.stop();
        }
    }

    @Test
    void changeIpShowsAddressErrorsAndWritesAGoodAddressAndName() throws Exception
    {
        awaitRows("CPU-A", "CPU-B", "Saved");
        select("CPU-B");
        click("Change IP/Name");
        IpAddressDialog dialog = awaitWindow(IpAddressDialog.class);
        IpAddressField ip = Gui.find(dialog, IpAddressField.class, f -> true);
        JButton ok = Gui.find(dialog, JButton.class, b -> b.getText().equals("OK"));
        SwingUtilities.invokeAndWait(() -> {
            ip.setText("10.99.0.300");
            ok.doClick();
        });
        // 300 is out of the 0 to 255 range of an address byte, so the dialog refuses it.
        assertEquals("'10.99.0.300' is not a valid IP address.", answer(JOptionPane.OK_OPTION));
        // The pause gives the dialog time to close if it wrongly did.
        Thread.sleep(500);
        assertTrue(dialog.isShowing(), "the dialog stays open with the edits");

        // DHCP turned off unticks and disables "Obtain DNS from DHCP"; a typed DNS is still checked.
        JCheckBox dhcp = Gui.find(dialog, JCheckBox.class, c -> c.getText().equals("Obtain Address From DHCP"));
        IpAddressField dns = Gui.find(Gui.find(dialog, JCheckBox.class, c -> c.getText().equals("Obtain DNS from DHCP")).getParent(), IpAddressField.class, f -> true);
        SwingUtilities.invokeAndWait(() -> {
            ip.setText("10.99.0.5");
            // Two clicks bring the box back to its first state after passing through the change
            // both ways.
            dhcp.doClick();
            dhcp.doClick();
            dns.setText("10.0.0.300");
            ok.doClick();
        });
        assertEquals("'10.0.0.300' is not a valid DNS address.", answer(JOptionPane.OK_OPTION));
        Thread.sleep(500);
        assertTrue(dialog.isShowing() && b.ports.get(0).preferredDns.equals("0.0.0.0"), "nothing written");

        SwingUtilities.invokeAndWait(() -> {
            // An empty DNS field is accepted, unlike the bad one before.
            dns.setText("");
            Gui.find(dialog, JTextField.class, f -> f.getText().equals("CPU-B")).setText("Line 2");
            ok.doClick();
        });
        awaitRows("CPU-A", "Line 2", "Saved");
        assertEquals("10.99.0.5", b.ports.get(0).ip);
        // The device is reset to its first name and address and the table refreshed, so later
        // tests still find CPU-B.
        b.name = "CPU-B";
        b.ports.get(0).ip = "127.0.0.12";
        click("Refresh");
        awaitRows("CPU-A", "CPU-B", "Saved");
    }

    @Test
    void removeProjectNeedsTheSwitchInStop() throws Exception
    {
        awaitRows("CPU-A", "CPU-B", "Saved");
        a.switchStop = false;
        select("CPU-A");
        click("Remove Project");
        // The first answer confirms the removal; the second pane carries the outcome.
        answer(JOptionPane.OK_OPTION);
        assertEquals("127.0.0.11(CPU-A): Switch not in stop position", answer(JOptionPane.OK_OPTION));
        assertEquals("line1.csv", a.programName);

        a.switchStop = true;
        // Waits until the failed job's WaitDialog has closed before trying again.
        Gui.await(() -> Stream.of(Window.getWindows()).anyMatch(w -> w instanceof WaitDialog && w.isShowing()) ? null : frame);
        select("CPU-A");
        click("Remove Project");
        answer(JOptionPane.OK_OPTION);
        assertEquals("Project removed", answer(JOptionPane.OK_OPTION));
        assertEquals("", a.programName);
        // Restored because listsTheFoundCpusAndTheSavedLinkWithTheirProgramFile expects this file
        // name.
        a.programName = "line1.csv";
    }

    @Test
    void transferButtonSendsTheProjectToTheSelectedCpu() throws Exception
    {
        // ProjectTransferTest.zip takes pairs of entry name and bytes; the config lists kit1 and
        // kit2 as scan kits.
        File project = ProjectTransferTest.zip(home.resolve("line.adprx").toFile(), "config.properties", "CPU_MODEL=P2-550\nSCAN_KIT=kit1, kit2\n".getBytes(),
            "project.csv", "a,b\n".getBytes(), "kit1/lib.bin", "1".getBytes(), "kit2/lib.bin", "2".getBytes());
        awaitRows("CPU-A", "CPU-B", "Saved");
        // The path field is found by its accessible name.
        JTextField path = Gui.find(frame, JTextField.class, f -> "projectPathField".equals(f.getAccessibleContext().getAccessibleName()));
        SwingUtilities.invokeAndWait(() -> path.setText(project.getPath()));
        select("CPU-B");
        click("Transfer");
        answer(JOptionPane.OK_OPTION);
        ResultsDialog results = awaitLong(() -> Stream.of(Window.getWindows()).filter(w -> w instanceof ResultsDialog && w.isShowing())
            .map(ResultsDialog.class::cast).findFirst().orElse(null));
        String text = Gui.find(results, JTextPane.class, p -> true).getText();
        assertTrue(text.contains("CPU-B") && text.contains("Project transferred"), text);
        SwingUtilities.invokeAndWait(results::dispose);
        // project.csv ends up under fw_image in the device's project folder.
        assertEquals("a,b\n", new String(Files.readAllBytes(new File(b.project.folder, "fw_image/project.csv").toPath())));
        assertEquals("2", new String(Files.readAllBytes(new File(b.project.folder, "kit2/lib.bin").toPath())), "each listed kit goes");

        // An archive without the config file is refused, not sent as the earlier project's model.
        File noConfig = ProjectTransferTest.zip(home.resolve("other.adprx").toFile(), "config.properties/", new byte[0], "project.csv", "c,d\n".getBytes());
        SwingUtilities.invokeAndWait(() -> path.setText(noConfig.getPath()));
        select("CPU-B");
        click("Transfer");
        answer(JOptionPane.OK_OPTION);
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Invalid PSLoader project file."));
        // The project sent before is still in place on the device.
        assertEquals("a,b\n", new String(Files.readAllBytes(new File(b.project.folder, "fw_image/project.csv").toPath())));
    }

    @Test
    void connectionTimeoutOutsideOneToThirtyIsRejectedAndAValidOneKept() throws Exception
    {
        awaitRows("CPU-A", "CPU-B", "Saved");
        // Clicked on a later event-queue turn, since the menu item opens a modal dialog.
        SwingUtilities.invokeLater(() -> {
            JMenuItem item = (JMenuItem)((javax.swing.JMenu)frame.getJMenuBar().getMenu(0)).getMenuComponent(0);
            item.doClick();
        });
        JDialog dialog = Gui.await(() -> Stream.of(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing() && "Connection".equals(((JDialog)w).getTitle()))
            .map(JDialog.class::cast).findFirst().orElse(null));
        JTextField field = Gui.find(dialog, JTextField.class, f -> true);
        SwingUtilities.invokeAndWait(() -> field.setText("45"));
        // The field turns 45 away as it is typed and stays empty.
        assertEquals("", field.getText(), "45 is not taken");
        JButton ok = Gui.find(dialog, JButton.class, b -> b.getText().equals("OK"));
        SwingUtilities.invokeLater(ok::doClick);
        assertEquals("Invalid timeout value", answer(JOptionPane.OK_OPTION));
        SwingUtilities.invokeAndWait(() -> {
            // Deleting the first character of 10 leaves 0, which the field keeps and OK refuses.
            field.setText("10");
            field.select(0, 1);
            field.replaceSelection("");
        });
        SwingUtilities.invokeLater(ok::doClick);
        assertEquals("Invalid timeout value", answer(JOptionPane.OK_OPTION), "0 left by a deletion");
        SwingUtilities.invokeAndWait(() -> {
            field.setText("12");
            field.setCaretPosition(0);
            // With nothing selected and the caret at 0, replaceSelection inserts, so the text
            // becomes 012.
            field.replaceSelection("0");
            ok.doClick();
        });
        // A new AppSettings reads the stored value; the next line sets it to 3 so later tests do
        // not run with 12.
        assertEquals(12, new AppSettings().getCommTimeout(), "012 is twelve, kept for the next start");
        AppSettings.getInstance().setCommTimeout(3);
    }
}
