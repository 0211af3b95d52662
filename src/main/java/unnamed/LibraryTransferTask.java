package unnamed;

import com.renlalio.comm.data.ProjectFile;
import com.renlalio.comm.data.ProjectLink;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Transfers an unpacked project to the connected CPU on its own thread: switches the CPU to
 * download mode, downloads the files, leaves the mode again, and then calls done, whatever the
 * outcome. Each file sent goes to messages ("Sent x to"); the outcome goes into results
 * under the target link.
 * The project files go to the CPU's project folder. A scan kit that the project names is a
 * library folder of the unpacked project; it goes to the CPU folder of the same name.
 */
public class LibraryTransferTask extends CpuModeManager implements Runnable
{
    private final File dataDir;
    private final List<String> scanKit;
    private final Consumer<String> messages;
    private final Map<ProjectLink, String> results;
    private final Runnable done;
    private final CountDownLatch finished = new CountDownLatch(1);
    /** Set when the upload started, or when the task gave up waiting for it. */
    private boolean uploading, abandoned;

    /**
     * @param scanKit the names of the scan kits the project uses, or null for none
     */
    public LibraryTransferTask(FtpRequestData device, File dataDir, List<String> scanKit, Consumer<String> messages,
        Map<ProjectLink, String> results, Runnable done)
    {
        super(device);
        device.setCallback(this);
        this.dataDir = dataDir;
        this.scanKit = scanKit == null ? Collections.emptyList() : scanKit;
        this.messages = messages;
        this.results = results;
        this.done = done;
    }

    public void start()
    {
        new Thread(this, "Library Transfer").start();
    }

    @Override
    public void run()
    {
        ProjectLink target = device.getTarget();
        try
        {
            File[] files = dataDir.listFiles();
            Arrays.sort(files);
            List<ProjectFile> list = new ArrayList<>();
            for (File file : files)
                list.add(new ProjectFile(file.getPath(), file.getName(), scanKit.contains(file.getName()) ? file.getName() : null, list.size(), false));
            setEntries(list, null);
            // Only a CPU in state 0 is switched; in any other state nothing would start.
            if (getCurrentState() != 0)
                handleStatus(target, new StatusReport(906));
            else
            {
                startIfReady();
                // The CPU must switch to download mode within the transfer timeout.
                boolean ended = finished.await(Defaults.defaultTimeoutSeconds(), TimeUnit.SECONDS);
                synchronized (this)
                {
                    abandoned = !ended && !uploading;
                }
                if (abandoned)
                {
                    ConnectionRegistry.getInstance().removeListener(this);
                    handleStatus(target, new StatusReport(906));
                }
                finished.await();
            }
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            handleStatus(target, new StatusReport(1));
        }
        finally
        {
            exitCpuMode();
            done.run();
        }
    }

    @Override
    protected int getCurrentState()
    {
        Integer state = ConnectionRegistry.getInstance().getState();
        return state == null ? -1 : state;
    }

    @Override
    protected void startUpload()
    {
        synchronized (this)
        {
            if (abandoned)
                return;
            uploading = true;
        }
        try
        {
            super.startUpload();
        }
        finally
        {
            finished.countDown();
        }
    }

    /** A refused mode switch ends the transfer. */
    @Override
    public void handleReply(Object sender, Reply reply)
    {
        super.handleReply(sender, reply);
        if (reply.getResultCode() != 0)
            handleStatus(device.getTarget(), new StatusReport(906));
    }

    @Override
    public void handleStatus(ProjectLink link, StatusReport report)
    {
        int code = report.getCode();
        if (code == 13)
        {
            String name = new File(report.getFile().getLocalPath()).getName();
            messages.accept((report.getFileResult() == 854 ? "Sent " : "Failed to send ") + name + " to");
        }
        else if (code == 854)
            messages.accept("Finishing the transfer to");
        else
        {
            results.put(link, code == 0 ? "Project transferred"
                : code == 802 ? "Project file not found"
                : code == 809 ? "CPU refused the project transfer"
                : code == 810 ? "CPU did not complete the project transfer"
                : code == 811 ? "Project file transfer failed"
                : code == 812 ? "Project name not set"
                : code == 815 ? "Connection to the CPU lost"
                : code == 906 ? "CPU did not switch to download mode"
                : "Project transfer failed (" + code + ")");
            finished.countDown();
        }
    }
}
