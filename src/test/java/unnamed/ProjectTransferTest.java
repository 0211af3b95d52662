package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.comm.data.PortKey;
import com.renlalio.comm.data.ProjectFile;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plc.StandInPlc;

/**
 * The project transfer job below the main window: a project unpacked by ProjectArchive and sent
 * by LibraryTransferTask to a stand-in CPU, connected and set up as CpuLoaderFrame does it.
 */
class ProjectTransferTest
{
    @TempDir
    File temp;
    StandInPlc plc;
    File dataDir;
    String cpuModel;
    List<String> scanKit;
    /**
     * Fixed seeds give the same contents on every run. Different seeds make the two files differ,
     * so a mix-up between them fails the byte comparisons.
     */
    final byte[] tags = new byte[3000], lib = new byte[1500];

    @BeforeEach
    void start() throws Exception
    {
        plc = Devices.start("127.0.0.6", "CPU-T", "00 60 7A 00 00 6E");
        plc.project.folder = new File(temp, "cpu");
        new Random(6).nextBytes(tags);
        new Random(7).nextBytes(lib);
        // The scan kit named kit1 in the config has its file under a kit1 folder in the archive.
        File project = zip(new File(temp, "p.adprx"), "config.properties", "CPU_MODEL=P2-550\nSCAN_KIT=kit1\n".getBytes(),
            "project.csv", "a,b\n".getBytes(), "tags.bin", tags, "kit1/lib.bin", lib);
        dataDir = new File(temp, "data");
        // unpack returns 0 on success, and 1 for each bad archive in
        // cpuTypeMismatchAndInvalidProjectFiles.
        assertEquals(0, ProjectArchive.unpack(project.getPath(), ProjectArchive.ArchiveFormat.PSLOADER, dataDir.getPath()));
        // what CpuLoaderFrame.readProjectConfig reads, before it deletes the file
        Properties config = new Properties();
        File configFile = new File(dataDir, "config.properties");
        try (FileReader reader = new FileReader(configFile))
        {
            config.load(reader);
        }
        // Deleting it leaves dataDir as the frame leaves it before a transfer.
        configFile.delete();
        cpuModel = config.getProperty("CPU_MODEL");
        // A comma-separated list, here the single kit kit1.
        scanKit = Arrays.asList(config.getProperty("SCAN_KIT").split(","));
    }

    @AfterEach
    void stop()
    {
        VpnConnectTest.connector().connectModule(null, true);
        plc.stop();
    }

    static File zip(File file, Object... entries) throws Exception
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            // Entries alternate a name and its bytes. An odd count fails with an index exception,
            // and other types fail with a cast exception.
            for (int i = 0; i < entries.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry((String)entries[i]));
                zip.write((byte[])entries[i + 1]);
            }
        }
        return file;
    }

    /** Connects as CpuLoaderFrame.connectAndWait does: through a connector, then the first "State". */
    ProjectLink connect() throws Exception
    {
        ProjectLink target = Devices.link(plc);
        // The listener is registered before connecting, so a State event fired during
        // connectModule still counts. It is removed in finally so it cannot outlive this call.
        CountDownLatch state = new CountDownLatch(1);
        PropertyChangeListener listener = e -> {
            if (e.getPropertyName().equals("State"))
                state.countDown();
        };
        ConnectionRegistry.getInstance().addListener(listener);
        try
        {
            assertTrue(VpnConnectTest.connector().connectModule(target, true));
            assertTrue(state.await(10, TimeUnit.SECONDS));
        }
        finally
        {
            ConnectionRegistry.getInstance().removeListener(listener);
        }
        return target;
    }

    /** Runs the transfer with the request CpuLoaderFrame.transferSelected builds; the outcome text. */
    String transfer(ProjectLink target, boolean retentive) throws Exception
    {
        FtpRequestData r = new FtpRequestData();
        r.setTarget(target);
        r.setBlockMode(0);
        r.setTransferRate(0);
        // A retentive transfer sets the SRAM option to 1, which the old-CPU test relies on.
        r.setSramOption(retentive ? 1 : 0);
        r.setDocOption(1);
        Map<ProjectLink, String> results = new LinkedHashMap<>();
        CountDownLatch done = new CountDownLatch(1);
        // The message sink ignores progress. results.get returns null if the task stored no
        // outcome for this link.
        new LibraryTransferTask(r, dataDir, scanKit, m -> {}, results, done::countDown).start();
        assertTrue(done.await(60, TimeUnit.SECONDS), "the task always ends");
        return results.get(target);
    }

    @Test
    void projectArrivesIntactAndTheCpuReportsItLoaded() throws Exception
    {
        plc.firmwareMode = 2;
        ProjectLink target = connect();
        assertTrue(ModuleCodes.isSameModuleCode(target.getCpuModel(), cpuModel));
        assertEquals("Project transferred", transfer(target, false));
        File drive = plc.project.folder;
        // Project files land under fw_image on the CPU drive, and a scan kit file under its own
        // kit folder. The program name the CPU reports is the project's CSV file.
        assertEquals("a,b\n", new String(Files.readAllBytes(new File(drive, "fw_image/project.csv").toPath())));
        assertArrayEquals(tags, Files.readAllBytes(new File(drive, "fw_image/tags.bin").toPath()));
        assertArrayEquals(lib, Files.readAllBytes(new File(drive, "kit1/lib.bin").toPath()), "a scan kit goes to its own folder");
        assertEquals("project.csv", plc.programName);
    }

    @Test
    void uploadKeepsTheFailureOfAnEarlierFile() throws Exception
    {
        ProjectLink target = connect();
        // The CPU drive holds both files, so this task reads them from the CPU into the local
        // paths.
        plc.project.folder.mkdirs();
        Files.write(new File(plc.project.folder, "a.bin").toPath(), tags);
        Files.write(new File(plc.project.folder, "b.bin").toPath(), lib);
        // the first file's local folder does not exist, the second file arrives
        Vector<ProjectFile> files = new Vector<>(Arrays.asList(new ProjectFile(new File(temp, "gone/a.bin").getPath(), "a.bin", null, 0, false),
            new ProjectFile(new File(temp, "b.bin").getPath(), "b.bin", null, 1, false)));
        // Codes other than 13 are collected. A lone 1 means the task's result keeps the failure of
        // a.bin even though b.bin was written.
        List<Integer> outcome = new ArrayList<>();
        new ProjectTransferTask(new FtpRequestData(target, (link, report) -> {
            if (report.getCode() != 13)
                outcome.add(report.getCode());
        }), files, 1).run();
        assertArrayEquals(lib, Files.readAllBytes(new File(temp, "b.bin").toPath()));
        assertEquals(List.of(1), outcome);
    }

    @Test
    void cpuTypeMismatchAndInvalidProjectFiles() throws Exception
    {
        // A lower-case model with a trailing letter counts as P2-550; P2-622 does not.
        assertTrue(ModuleCodes.isSameModuleCode("P2-550", "p2-550A"));
        assertFalse(ModuleCodes.isSameModuleCode("P2-550", "P2-622"));
        File notZip = new File(temp, "bad.adprx");
        Files.write(notZip.toPath(), "not a project".getBytes());
        File noConfig = zip(new File(temp, "noconfig.adprx"), "project.csv", new byte[1]);
        // Text that is not a zip, a zip without config.properties, and a missing file all give 1.
        for (File bad : new File[] { notZip, noConfig, new File(temp, "missing.adprx") })
            assertEquals(1, ProjectArchive.unpack(bad.getPath(), ProjectArchive.ArchiveFormat.PSLOADER, new File(temp, "out").getPath()));
    }

    @Test
    void retentiveTransferRefusedByAnOldCpu() throws Exception
    {
        plc.configVersion = new VersionId("1.2.0.0");
        ProjectLink target = connect();
        // The version query itself succeeds with result 0 and carries a VersionId.
        Reply version = Devices.send(target, Command.CommandType.GET_MOD_CONFIG_VERSION, new Vector<>(Arrays.asList(PortKey.getDefault())));
        assertEquals(0, version.getResultCode());
        assertFalse(((VersionId)version.getPayload()).getIntValue() > 0x1020000, "CpuLoaderFrame's test of the version");
        assertEquals("CPU refused the project transfer", transfer(target, true));
        // The refusal comes before any file is written, so no fw_image folder appears.
        assertFalse(new File(plc.project.folder, "fw_image").exists());
    }

    @Test
    void loginRequiredRefusesWrongPasswordsAndUsersWithoutDownloadRight() throws Exception
    {
        // Two accounts: op with password secret and the download right, and viewer with password
        // look but without it, as the checks below confirm.
        plc.accounts.add("op:secret:2");
        plc.accounts.add("viewer:look:1");
        ProjectLink target = connect();
        UserAccountList users = ConnectionRegistry.getInstance().getUserAccounts();
        // the check of CpuLoaderFrame.promptLogin
        assertTrue(UserAccountList.isProjectSecure(users));
        UserAccount op = users.getUserAccount("op"), viewer = users.getUserAccount("viewer");
        assertFalse(users.validateUserAccount(op, "wrong"));
        assertTrue(users.validateUserAccount(viewer, "look") && !viewer.canDownload());
        assertTrue(users.validateUserAccount(op, "secret") && op.canDownload());
        // the download names the logged-in user, and the CPU checks the user's right
        users.setCurrentUser(viewer);
        // The CPU checks the current user's right, so viewer is refused although its password is
        // valid.
        assertEquals("CPU refused the project transfer", transfer(target, false));
        // CpuLoaderFrame connects anew for each transfer
        VpnConnectTest.connector().connectModule(null, true);
        target = connect();
        // The accounts are read again from the registry after the new connect rather than taken
        // from users.
        ConnectionRegistry.getInstance().getUserAccounts().setCurrentUser(op);
        assertEquals("Project transferred", transfer(target, false));
    }
}
