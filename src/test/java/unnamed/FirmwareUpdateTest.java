/*
 * Drives FirmwareUpdateDialog against StandInPlc devices. start() gives each test a CPU with a
 * three-entry rack; open() builds the dialog over a blank JFrame and shows it on its own thread,
 * because setVisible on a modal dialog blocks. Helpers read the tables on the event thread, and
 * awaitIdle is called between steps, since the dialog shows its glass pane while busy. firmware()
 * writes zip files with a properties manifest and one image per module; stop() closes the frame,
 * releases the link and stops the device after each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.VersionId;

import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plc.StandInPlc;

/**
 * The Firmware Update window against stand-in CPUs, driven the way CpuLoaderFrame opens it.
 */
class FirmwareUpdateTest
{
    /**
     * HSI and RS repeat the ids of rack entries added in start(); CPU is the id written for the
     * CPU image in cpuAndRsFirmware().
     */
    static final int CPU = 0x6800FF42, HSI = 0x80000041, RS = 0x70000042;

    @TempDir
    Path dir;
    StandInPlc plc;
    ProjectLink link;
    JFrame owner;
    FirmwareUpdateDialog dialog;
    Thread modal;

    @BeforeEach
    void start() throws Exception
    {
        plc = Devices.start("127.0.0.31", "CPU-F", "00 60 7A 00 00 31");
        plc.firmwareMode = 2;
        plc.rack.add("0/1/3:0x80000041:P2-HSI:1.0.2.0");
        // The first test shows that this module, of no known type, is left out of the table.
        plc.rack.add("0/1/4:0x00000041:P2-08ND3:1.0.0.0");
        plc.rack.add("1/1/2:0x70000042:P2-RS:1.0.0.0");
        link = Devices.link(plc);
    }

    @AfterEach
    void stop() throws Exception
    {
        if (owner != null)
            SwingUtilities.invokeAndWait(() -> owner.dispose());
        // Runs before plc.stop(), while the device can still be reached.
        RequestDispatcher.release(link);
        plc.stop();
    }

    private void open(ProjectLink... cpus) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // the main window it opens from
            owner = new JFrame();
            owner.pack();
            // The supplier gives the temporary folder to the dialog; the last callback does
            // nothing here.
            dialog = new FirmwareUpdateDialog(owner, Arrays.asList(cpus), () -> dir.toString(), p -> {});
        });
        // setVisible blocks until the dialog closes, so it runs on this thread; the upgrade test
        // joins it to see the dialog close.
        modal = new Thread(() -> dialog.setVisible(true));
        modal.start();
        awaitIdle();
    }

    /** Waits until the dialog takes input again. */
    private void awaitIdle() throws Exception
    {
        Gui.await(() -> dialog.isShowing() && !dialog.getRootPane().getGlassPane().isVisible() ? dialog : null);
    }

    private <T> T onEdt(Callable<T> read) throws Exception
    {
        // The array carries the result out of the lambda, and a checked exception is wrapped to
        // leave the Runnable.
        Object[] value = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                value[0] = read.call();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T)value[0];
        return t;
    }

    private List<JTable> tables()
    {
        return dialog.getTables();
    }

    private String cell(JTable table, int row, int column) throws Exception
    {
        return onEdt(() -> String.valueOf(table.getValueAt(row, column)));
    }

    private void awaitReport(String text) throws Exception
    {
        JTextArea report = Gui.find(dialog, JTextArea.class, a -> true);
        Gui.await(() -> report.getText().contains(text) ? report : null);
    }

    private JButton button(String text)
    {
        return Gui.find(dialog, JButton.class, b -> b.getText().equals(text));
    }

    /** Types the path and leaves the field, as a user does. */
    private void choose(File file) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // The path field is the one made 40 columns wide.
            JTextField path = Gui.find(dialog, JTextField.class, f -> f.getColumns() == 40);
            path.setText(file.getPath());
            // Calls the dialog's focusLost directly, since it reads the file when the path field
            // loses focus.
            dialog.focusLost(new FocusEvent(path, FocusEvent.FOCUS_LOST));
        });
    }

    /** A firmware file: each module as id, part number, version, image length, declared size. */
    private File firmware(String name, int format, Object... modules) throws Exception
    {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            StringBuilder manifest = new StringBuilder("format=" + format + "\n");
            // Modules come in groups of five values; n numbers them from 1, so two modules give
            // image1.bin and image2.bin and keys module.1 and module.2.
            for (int i = 0, n = 1; i < modules.length; i += 5, n++)
            {
                String image = "image" + n + ".bin";
                manifest.append(String.format("module.%d.id=0x%X%nmodule.%d.partNumber=%s%nmodule.%d.version=%s%nmodule.%d.image=%s%nmodule.%d.size=%d%n",
                    n, modules[i], n, modules[i + 1], n, modules[i + 2], n, image, n, modules[i + 4]));
                zip.putNextEntry(new ZipEntry(image));
                // The image is as long as given, which may differ from the declared size written
                // in the manifest; short.fw uses 100 against 3000.
                byte[] bytes = new byte[(Integer)modules[i + 3]];
                Arrays.fill(bytes, (byte)n);
                zip.write(bytes);
            }
            zip.putNextEntry(new ZipEntry("firmware.properties"));
            // The manifest is the last entry, written after every image.
            zip.write(manifest.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    private File cpuAndRsFirmware() throws Exception
    {
        // Both images have lengths equal to their declared sizes.
        return firmware("p2.fw", 1, CPU, "P2-550", "1.2.0.0", 3000, 3000, RS, "P2-RS", "1.0.0.0", 500, 500);
    }

    @Test
    void inventoryAndVersionsOfEachCpuAreRead() throws Exception
    {
        StandInPlc old = Devices.start("127.0.0.32", "CPU-O", "00 60 7A 00 00 32");
        old.firmwareMode = 2;
        old.firmware = new VersionId("1.0.8.0");
        // With no discovery polls the older CPU lists only itself, as its table's single row
        // shows.
        old.rack.discoveryPolls = 0;
        ProjectLink oldLink = Devices.link(old);
        try
        {
            open(link, oldLink);
            // The assertions show the table of link last in the list and that of oldLink first.
            JTable a = tables().get(tables().size() - 1), b = tables().get(0);
            assertEquals(3, (int)onEdt(() -> a.getRowCount()), "the I/O module of no known type is left out");
            assertEquals("P2-550 0 1 0 1.1.0.0", cell(a, 0, 0) + " " + cell(a, 0, 1) + " " + cell(a, 0, 2) + " " + cell(a, 0, 3) + " " + cell(a, 0, 4));
            assertEquals("P2-HSI 0 1 1 1.0.2.0", cell(a, 1, 0) + " " + cell(a, 1, 1) + " " + cell(a, 1, 2) + " " + cell(a, 1, 3) + " " + cell(a, 1, 4));
            assertEquals("P2-RS 1 1 0 1.0.0.0", cell(a, 2, 0) + " " + cell(a, 2, 1) + " " + cell(a, 2, 2) + " " + cell(a, 2, 3) + " " + cell(a, 2, 4));
            assertEquals(1, (int)onEdt(() -> b.getRowCount()), "the CPU with older firmware runs a system discovery first");
            assertEquals("P2-550 1.0.8.0", cell(b, 0, 0) + " " + cell(b, 0, 4));
            assertFalse(EventBus.isOnline(), "each CPU is disconnected after its inventory");
        }
        finally
        {
            RequestDispatcher.release(oldLink);
            old.stop();
        }
    }

    @Test
    void aCpuInServiceModeEndsTheRetrievalOnce() throws Exception
    {
        // firmwareMode 0 puts the CPU in the state the test name calls service mode.
        plc.firmwareMode = 0;
        // the job of one CPU, built and hooked up as the window builds it
        JTable table = new JTable();
        table.setModel(new FirmwareTableModel(new JTable(new ModuleTableModel())));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ModuleUpgradeJob job = new ModuleUpgradeJob(table, () -> link, null, true, executor);
        job.initConnection(controller -> VpnConnectTest.connector());
        List<String> hooks = new CopyOnWriteArrayList<>();
        job.setCallbacks(() -> hooks.add("upgrade state"), () -> hooks.add("retrieve state"), () -> hooks.add("unblock"),
            () -> hooks.add("reload"), (j, m) -> {}, (j, m) -> {}, null, null, null, null, null);
        job.queryModuleInfo();
        executor.shutdown();
        // shutdown followed by awaitTermination makes every queued task finish before the table is
        // read.
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        assertEquals("* P2-550", table.getValueAt(0, 0));
        assertEquals(List.of("upgrade state", "retrieve state", "unblock", "reload"), hooks);
        assertFalse(EventBus.isOnline());
    }

    @Test
    void inventoryEndsWhenAnInterfaceModuleIsReadLast() throws Exception
    {
        // Without the RS module, the HSI interface module is the last one read.
        plc.rack.modules.removeIf(m -> m.partNumber.equals("P2-RS"));
        open(link);
        JTable table = tables().get(0);
        assertEquals("P2-HSI 1.0.2.0", cell(table, 1, 0) + " " + cell(table, 1, 4));
        assertFalse(EventBus.isOnline(), "the CPU is disconnected after its inventory");
    }

    @Test
    void controllerOfAPsAmcTypeIsListed() throws Exception
    {
        plc.rack.add("2/1/2:0x600000C1:PS-AMC:1.0.0.0");
        open(link);
        JTable table = tables().get(0);
        // The PS-AMC entry is fourth in the table and is shown as "PS_AMC-?".
        assertEquals("PS_AMC-? 2 1 0 1.0.0.0", cell(table, 3, 0) + " " + cell(table, 3, 1) + " " + cell(table, 3, 2) + " " + cell(table, 3, 3) + " " + cell(table, 3, 4));
    }

    @Test
    void firmwareFileSelectsTheModulesItUpgrades() throws Exception
    {
        open(link);
        choose(cpuAndRsFirmware());
        awaitIdle();
        JTable table = tables().get(0);
        Gui.await(() -> table.getSelectedRowCount() > 0 ? table : null);
        FilteredSelectionModel selection = (FilteredSelectionModel)table.getSelectionModel();
        // Only the CPU row is selected; the file's RS version equals the one installed.
        assertArrayEquals(new int[] { 0 }, onEdt(() -> table.getSelectedRows()), "only the CPU has an older version than the file");
        assertEquals("1.2.0.0", cell(table, 0, 5));
        assertFalse(onEdt(() -> selection.isSelectable(1)), "the file has no image for the P2-HSI");
        assertTrue(onEdt(() -> selection.isSelectable(2)));
        assertTrue(onEdt(() -> button("Upgrade").isEnabled()));
    }

    /** Opens the dialog for the link, loads the CPU and RS firmware, and presses Upgrade. */
    private JTable startUpgrade() throws Exception
    {
        open(link);
        choose(cpuAndRsFirmware());
        awaitIdle();
        JTable table = tables().get(0);
        Gui.await(() -> table.getSelectedRowCount() > 0 ? table : null);
        // invokeAndWait is used here, since the click does not open a modal dialog.
        SwingUtilities.invokeAndWait(() -> button("Upgrade").doClick());
        return table;
    }

    @Test
    void upgradeWritesTheModuleAndTheNewVersionIsReadBack() throws Exception
    {
        JTable table = startUpgrade();
        awaitReport("Firmware upgrade succeeded.");
        awaitIdle();
        assertEquals(new VersionId("1.2.0.0"), plc.firmware);
        assertEquals("Succeeded", cell(table, 0, 6));

        SwingUtilities.invokeAndWait(() -> button("<html><center>Retrieve All</center>Firmware Versions</html>").doClick());
        awaitIdle();
        Gui.await(() -> "1.2.0.0".equals(table.getValueAt(0, 4)) ? table : null);

        SwingUtilities.invokeAndWait(() -> button("Close").doClick());
        // The question shown on close is answered with the "Reboot System" option.
        JOptionPane reboot = Gui.awaitMessage();
        SwingUtilities.invokeAndWait(() -> reboot.setValue("Reboot System"));
        // Waits up to 20 seconds for the dialog's thread to return from setVisible.
        modal.join(20000);
        assertFalse(modal.isAlive(), "the dialog closes after the reboot");
        // Exactly one restart, of entry 0, was recorded.
        assertEquals(List.of(0), plc.rack.restarts, "the CPU is rebooted");
        Map<ProjectLink, List<String>> results = dialog.getModuleDescriptions();
        assertTrue(results.get(link).stream().anyMatch(m -> m.startsWith("Upgrade completed for P2-550 module at")), results.toString());
    }

    @Test
    void upgradeIsRefusedWhileTheSwitchIsInRun() throws Exception
    {
        plc.switchStop = false;
        JTable table = startUpgrade();
        awaitReport("Switch not in stop position");
        awaitIdle();
        assertEquals(new VersionId("1.1.0.0"), plc.firmware);
        assertEquals("Failed", cell(table, 0, 6));
    }

    @Test
    void badFirmwareFilesAreRejected() throws Exception
    {
        open(link);
        // The image is 100 bytes against a declared 3000, so the file is refused.
        choose(firmware("short.fw", 1, CPU, "P2-550", "1.2.0.0", 100, 3000));
        JOptionPane message = Gui.awaitMessage();
        assertEquals("The firmware file is not valid", message.getMessage());
        SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
        awaitIdle();
        assertFalse(onEdt(() -> button("Upgrade").isEnabled()));
        assertEquals(0, (int)onEdt(() -> tables().get(0).getSelectedRowCount()));

        // Format 2, one above the format 1 files used elsewhere, asks for newer software.
        choose(firmware("newer.fw", 2, CPU, "P2-550", "1.2.0.0", 100, 100));
        JOptionPane newer = Gui.awaitMessage();
        assertEquals("A newer version of software is required to open the firmware file", newer.getMessage());
        SwingUtilities.invokeAndWait(() -> newer.setValue(JOptionPane.OK_OPTION));
    }
}
