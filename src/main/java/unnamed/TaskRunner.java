/*
 * Runs one firmware upgrade on its own thread, taking modules from the end of a private copy of
 * the request's list. Each package of a module's firmware goes through the same chain: a download
 * start, the file transfer, a done command naming the file on the CPU, then up to 45 one-second
 * status polls. The command replies land in the base task and are read back with getResultCode
 * after each call. Every outcome reaches the request's handler as a DeviceEvent carrying the
 * module and a code.
 */
package unnamed;

import com.renlalio.comm.data.FirmwareFile;
import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.comm.data.ProjectFile;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Downloads the firmware of a TaskRequest's modules, the last first: for each, its image goes to
 * the CPU as a file, the CPU is told to write it and is asked until it has, and a module other
 * than the CPU is reset. Each step is reported to the request's handler as a DeviceEvent.
 */
public class TaskRunner extends BaseTask {
    private TaskRequest request = null;
    /**
     * A copy of the request's modules, so polling empties this list and leaves the request's own
     * list as it was.
     */
    private LinkedList<ModuleEntry> pendingModules = new LinkedList<>();
    private FirmwareFile firmware;
    /**
     * The CPU's own row, compared by identity with the modules: it decides whether a separate
     * download start is needed and which module skips the reset.
     */
    private ModuleEntry cpuEntry;

    public TaskRunner(TaskRequest request) {
        super(request.getLink());
        this.request = request;
        this.pendingModules.addAll(request.getModules());
        this.firmware = request.getFirmware();
        this.cpuEntry = request.getEntry();
        // The thread's body is this object's run method.
        this.setThread(new Thread(this));
    }

    @Override
    public void run() {
        ProjectLink cpu = this.request.getLink();
        ResponseHandler messageSink = this.request.getHandler();
        // A missing account list or current user gives a null name of length 0, which is still
        // sent with each download start.
        UserAccountList users = ConnectionRegistry.getInstance().getUserAccounts();
        UserAccount user = users == null ? null : users.getCurrentUser();
        String userName = user == null ? null : user.getUserName();
        int userNameLength = userName == null ? 0 : userName.length();
        // An aborted firmware file ends the task at once with one 802 event, then code 1 for each
        // module, last first, and no command is sent.
        if (this.firmware.isAborted()) {
            DeviceEvent msg = new DeviceEvent();
            msg.setCode(802);
            messageSink.onEvent(cpu, msg);

            while(!this.pendingModules.isEmpty()) {
                messageSink.onEvent(cpu, new DeviceEvent(this.pendingModules.pollLast(), 1));
            }

        } else {
            // The list is worked from its end, so peekLast is the first module to be upgraded.
            ModuleEntry head = this.pendingModules.peekLast();
            // When that module is not the CPU's row, a download start is first made for the CPU.
            // If the CPU refuses, the first module gets 809, every module including it gets 1, and
            // nothing is transferred.
            if (head != this.cpuEntry) {
                this.startDownload(cpu, this.cpuEntry, userNameLength, userName);
                if (this.getResultCode() != 0) {
                    if (messageSink != null) {
                        messageSink.onEvent(cpu, new DeviceEvent(head, 809));

                        while(!this.pendingModules.isEmpty()) {
                            messageSink.onEvent(cpu, new DeviceEvent(this.pendingModules.pollLast(), 1));
                        }
                    }

                    return;
                }
            }

            // Each module is removed before its work, so a failure still moves on to the next one.
            while(!this.pendingModules.isEmpty()) {
                int result = 0;
                ModuleEntry module = this.pendingModules.pollLast();
                List<ProjectFile> fileList = this.firmware.getPackages(module.getModuleId());
                // A module with no packages keeps result 0, gets no reset, and is reported as 0.
                int total = fileList.size();
                int index = 0;

                for (ProjectFile cpuPackage : fileList) {
                    // The first failing package stops this module, and the code of the failed step
                    // decides its final event.
                    if (!this.downloadFile(cpu, module, cpuPackage, userNameLength, userName)) {
                        result = this.getResultCode();
                        break;
                    }
                    ++index;
                }

                // Only after every package succeeded is a module other than the CPU's row reset
                // through SET_MODULE with its port key. A failed reset adds event 814 and makes
                // the module's end code 1.
                if (result == 0 && total > 0 && index == total && module != this.cpuEntry) {
                    this.sendCommand(Command.CommandType.SET_MODULE, new Vector(Arrays.asList(module.getPortKey())), this);
                    result = this.getResultCode();
                    if (messageSink != null && result != 0) {
                        messageSink.onEvent(cpu, new DeviceEvent(module, 814));
                    }
                }

                // Each polled module ends with one event: 0 when all its steps worked, otherwise
                // 1.
                messageSink.onEvent(cpu, new DeviceEvent(module, result == 0 ? 0 : 1));
            }

        }
    }

    private boolean downloadFile(ProjectLink cpu, ModuleEntry fw, ProjectFile p, int userNameLength, String userName) {
        ResponseHandler messageSink = this.request.getHandler();
        // A download start is made for every package, not once per module, and a refusal is
        // reported as 809.
        this.startDownload(cpu, fw, userNameLength, userName);
        if (this.getResultCode() != 0) {
            if (messageSink != null) {
                messageSink.onEvent(cpu, new DeviceEvent(fw, 809));
            }

            return false;
        } else {
            this.prepareFile(cpu, fw, p);
            int result = this.getResultCode();
            if (result != 0) {
                if (messageSink != null) {
                    // A transfer result of 1 is reported as 811, and other failure codes pass
                    // through unchanged.
                    messageSink.onEvent(cpu, new DeviceEvent(fw, result == 1 ? 811 : result));
                }

                return false;
            } else {
                // The name on the CPU is the last part of the remote path, placed in the target
                // directory when there is one; remote path a/fw.bin with directory d gives d, a
                // separator and fw.bin, 8 characters.
                String fileName = (new File(p.getRemotePath())).getName();
                String basePath = this.getTargetDir(p);
                File remoteFile = basePath == null ? new File(fileName) : new File(basePath, fileName);
                String filePath = remoteFile.getPath();
                int lfpLength = 0;
                if (filePath != null) {
                    lfpLength = filePath.length();
                }

                // The done command names the file just transferred so the CPU writes it, and a
                // refusal is reported as 810.
                this.sendCommand(Command.CommandType.FIRMWARE_DOWNLOAD_DONE, new Vector(Arrays.asList(this.request.getTaskId(), fw, lfpLength, filePath)), this);
                if (this.getResultCode() != 0) {
                    if (messageSink != null) {
                        messageSink.onEvent(cpu, new DeviceEvent(fw, 810));
                    }

                    return false;
                } else {
                    // 804 and 11 both mean the CPU is still working on the file, and starting at
                    // 804 makes the loop run at least once.
                    int code = 804;
                    int size = p.getSize();
                    // With no progress, the 45 polls take about 45 seconds.
                    int counter = 45;
                    int lastProgress = -1;

                    // Poll once a second while the file is still being processed; progress replies restart the countdown.
                    while (counter > 0 && (code == 804 || code == 11)) {
                        --counter;
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }

                        this.sendCommand(Command.CommandType.FIRMWARE_FILE_AVAILABLE, new Vector(Arrays.asList(fw)), this);
                        code = this.getResultCode();
                        DeviceEvent msg = null;
                        // The timeout test comes first, so a still-working answer on the last poll
                        // gives 904 even when it carried new progress.
                        if (counter <= 0 && (code == 804 || code == 11)) {
                            msg = new DeviceEvent(fw, 904);
                        } else if (code == 1) {
                            msg = new DeviceEvent(fw, 813);
                        } else if (code != 11 && code != 804) {
                            if (code != 0) {
                                msg = new DeviceEvent(fw, code);
                            } else {
                                // On success the bytes not yet counted are added; size 1000 with
                                // last progress 700 adds 300. msg stays null, so this
                                // full-progress 11 event is the only one sent.
                                this.addTransferredBytes(size - (lastProgress < 0 ? 0 : lastProgress));
                                if (messageSink != null) {
                                    DeviceEvent doneMsg = new DeviceEvent(fw, 11);
                                    doneMsg.setProgress(size, size);
                                    messageSink.onEvent(cpu, doneMsg);
                                }
                            }
                        } else {
                            // Both 804 and 11 give a progress event, but only an 11 answer fills
                            // in its figures.
                            msg = new DeviceEvent(fw, 11);
                            if (code == 11) {
                                // A progress reply carries the countdown at 0 and the bytes done
                                // at 1. Only a changed value adds its difference and resets the
                                // countdown, so size 1000 with 300 and then 700 adds 300 and then
                                // 400.
                                List<Object> data = (List)this.getPayload();
                                int progress = (Integer)data.get(1);
                                if (lastProgress != progress) {
                                    this.addTransferredBytes(progress - (lastProgress < 0 ? 0 : lastProgress));
                                    lastProgress = progress;
                                    counter = (Integer)data.get(0);
                                }

                                msg.setProgress(size, progress);
                            }
                        }

                        if (messageSink != null && msg != null) {
                            messageSink.onEvent(cpu, msg);
                        }
                    }

                    // True only when the last poll answered 0.
                    return code == 0;
                }
            }
        }
    }

    private void startDownload(ProjectLink cpu, ModuleEntry fw, int userNameLength, String userName) {
        // The reply's payload, when present, gives the remote directory at 0 and a flag at 1. The
        // optional entry at 2 becomes the local directory only when the flag is above 0.
        this.sendCommand(Command.CommandType.START_FIRMWARE_DOWNLOAD, new Vector(Arrays.asList(this.request.getProjectId(), this.request.getStationId(), this.request.getCpuNumber(), this.request.getTransferMode(), fw, userNameLength, userName)), (o, reply) -> {
            Object responseData = reply.getPayload();
            if (responseData != null) {
                Vector<Object> responseFields = (Vector)responseData;
                this.setRemoteDir((String)responseFields.get(0));
                int flag = (Integer)responseFields.get(1);
                Object defaultDir = responseFields.size() <= 2 ? null : responseFields.get(2);
                this.setLocalDir(flag <= 0 ? null : (String)defaultDir);
            }

            this.setFinalStatus(reply.getResultCode());
        });
    }

    /**
     * Reports the new file (code 13 with its size) and transfers it to the CPU.
     */
    private void prepareFile(ProjectLink cpu, ModuleEntry fw, ProjectFile p) {
        ResponseHandler messageSink = this.request.getHandler();
        String basePath = this.getTargetDir(p);
        // The 13 event announces the file with its size and 0 bytes done before the transfer
        // starts.
        DeviceEvent msg = new DeviceEvent(fw, 13);
        msg.setProgress(p.getSize(), 0);
        messageSink.onEvent(cpu, msg);
        String fileName = (new File(p.getRemotePath())).getName();
        File localFile = new File(p.getLocalPath());
        // A null or empty base path leaves the bare file name.
        File targetFile = basePath == null ? new File(fileName) : (basePath.length() == 0 ? new File(fileName) : new File(basePath, fileName));
        String filePath = targetFile.getPath();
        // The transfer's result becomes the result code that downloadFile reads next.
        this.setResultCode(this.transferFile(filePath, localFile));
    }
}
