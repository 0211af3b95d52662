package unnamed;

import com.renlalio.comm.data.Cpu;
import com.renlalio.comm.data.CpuFilter;
import com.renlalio.comm.data.FirmwarePackage;
import com.renlalio.comm.data.FirmwareUpdate;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

public class FirmwareDownloadTask extends FileTransferTask {
    private DownloadJob job = null;
    private LinkedList<FirmwareUpdate> pendingFirmware = new LinkedList<>();
    private CpuFilter downloadPlan;
    private FirmwareUpdate currentFirmware;
    private SequenceRunner subDownload;

    public FirmwareDownloadTask(DownloadJob job) {
        super(job.getCpu());
        this.setDispatcher(RequestQueue.getInstance());
        this.job = job;
        this.pendingFirmware.addAll(job.getFirmwareList());
        this.downloadPlan = job.getFilter();
        this.currentFirmware = job.getCurrentFirmware();
        this.setThread(new Thread(this));
    }

    @Override
    public void run() {
        Cpu cpu = this.job.getCpu();
        MessageSink messageSink = (MessageSink)this.job.getReceiver();
        UserAccountList users = AppContext.getInstance().getUserAccounts();
        UserAccount user = users == null ? null : users.getCurrentUser();
        String userName = user == null ? null : user.getUserName();
        int userNameLength = userName == null ? 0 : userName.length();
        if (this.downloadPlan.isAborted()) {
            Message2 msg = new Message2();
            msg.setCode(802);
            messageSink.post(cpu, msg);

            while(!this.pendingFirmware.isEmpty()) {
                msg.setFirmware(this.pendingFirmware.pollLast());
                msg.setCode(1);
                messageSink.post(cpu, msg);
            }

        } else {
            FirmwareUpdate head = this.pendingFirmware.peekLast();
            if (head != this.currentFirmware) {
                this.startDownload(cpu, this.currentFirmware, userNameLength, userName);
                if (this.getResultCode() != 0) {
                    if (messageSink != null) {
                        Message2 msg = new Message2(head);
                        msg.setCode(809);

                        messageSink.post(cpu, msg);

                        while(!this.pendingFirmware.isEmpty()) {
                            msg.setFirmware(this.pendingFirmware.pollLast());
                            msg.setCode(1);
                            messageSink.post(cpu, msg);
                        }
                    }

                    return;
                }
            }

            while(!this.pendingFirmware.isEmpty()) {
                int result = 0;
                FirmwareUpdate fwUpdate = this.pendingFirmware.pollLast();
                List<FirmwarePackage> fileList = this.downloadPlan.getPackages(fwUpdate.getId());
                int total = fileList.size();
                int index = 0;

                for (FirmwarePackage cpuPackage : fileList) {
                    if (!this.downloadFile(cpu, fwUpdate, cpuPackage, userNameLength, userName)) {
                        result = this.getResultCode();
                        break;
                    }
                    ++index;
                }

                if (result == 0) {
                    this.downloadNextFile(cpu, fwUpdate);
                    result = this.getResultCode();
                }

                if (result == 0 && total > 0 && index == total && fwUpdate != this.currentFirmware) {
                    this.send(Event.RequestKind.SET_MODULE, new Vector(Arrays.asList(fwUpdate.getModule())), this);
                    result = this.getResultCode();
                    if (messageSink != null && result != 0) {
                        Message2 msg = new Message2(fwUpdate);
                        msg.setCode(814);
                        messageSink.post(cpu, msg);
                    }
                }

                Message2 msg = new Message2(fwUpdate);
                msg.setCode(result == 0 ? 0 : 1);
                messageSink.post(cpu, msg);
            }

        }
    }

    @Override
    public File getLocalFile() {
        return this.subDownload != null ? this.subDownload.getLocalFile() : super.getLocalFile();
    }

    @Override
    public int getTransferredBytes() {
        return super.getTransferredBytes() + (this.subDownload == null ? 0 : this.subDownload.getTransferredBytes());
    }

    private boolean downloadFile(Cpu cpu, FirmwareUpdate fw, FirmwarePackage p, int userNameLength, String userName) {
        MessageSink messageSink = (MessageSink)this.job.getReceiver();
        this.startDownload(cpu, fw, userNameLength, userName);
        if (this.getResultCode() != 0) {
            if (messageSink != null) {
                Message2 msg = new Message2(fw);
                msg.setCode(809);
                messageSink.post(cpu, msg);
            }

            return false;
        } else {
            this.prepareFile(cpu, fw, p);
            int result = this.getResultCode();
            if (result != 0) {
                if (messageSink != null) {
                    Message2 msg = new Message2(fw);
                    msg.setCode(result == 1 ? 811 : result);
                    messageSink.post(cpu, msg);
                }

                return false;
            } else {
                String fileName = (new File(p.getRemotePath())).getName();
                String basePath = this.resolvePath(p);
                File remoteFile = basePath == null ? new File(fileName) : new File(basePath, fileName);
                String filePath = remoteFile.getPath();
                int lfpLength = 0;
                if (filePath != null) {
                    lfpLength = filePath.length();
                }

                this.send(Event.RequestKind.FIRMWARE_DOWNLOAD_DONE, new Vector(Arrays.asList(this.job.getTaskId(), fw, lfpLength, filePath)), this);
                if (this.getResultCode() != 0) {
                    if (messageSink != null) {
                        Message2 msg = new Message2(fw);
                        msg.setCode(810);
                        messageSink.post(cpu, msg);
                    }

                    return false;
                } else {
                    int code = 804;
                    int size = p.getSize();
                    int counter = 45;
                    int lastProgress = -1;

                    // Poll once a second while the file is still being processed; progress replies restart the countdown.
                    while (counter > 0 && (code == 804 || code == 11)) {
                        --counter;
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }

                        this.send(Event.RequestKind.FIRMWARE_FILE_AVAILABLE, new Vector(Arrays.asList(fw)), this);
                        code = this.getResultCode();
                        Message2 msg = null;
                        if (counter <= 0 && (code == 804 || code == 11)) {
                            msg = new Message2(fw, 904);
                        } else if (code == 1) {
                            msg = new Message2(fw, 813);
                        } else if (code != 11 && code != 804) {
                            if (code != 0) {
                                msg = new Message2(fw, code);
                            } else {
                                this.addTransferredBytes(size - (lastProgress < 0 ? 0 : lastProgress));
                                if (messageSink != null) {
                                    Message2 doneMsg = new Message2(fw, 11);
                                    doneMsg.setProgress(size, size);
                                    messageSink.post(cpu, doneMsg);
                                }
                            }
                        } else {
                            msg = new Message2(fw, 11);
                            if (code == 11) {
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
                            messageSink.post(cpu, msg);
                        }
                    }

                    return code == 0;
                }
            }
        }
    }

    private void startDownload(Cpu cpu, FirmwareUpdate fw, int userNameLength, String userName) {
        this.send(Event.RequestKind.START_FIRMWARE_DOWNLOAD, new Vector(Arrays.asList(this.job.getProjectId(), this.job.getStationId(), this.job.getCpuNumber(), this.job.getTransferMode(), fw, userNameLength, userName)), (o, reply) -> {
            Object responseData = reply.getPayload();
            if (responseData != null) {
                Vector<Object> responseFields = (Vector)responseData;
                Object baseDir = responseFields.get(0);
                this.setBaseDirectory(baseDir != null ? (String)baseDir : null);
                int flag = (Integer)responseFields.get(1);
                Object defaultDir = responseFields.size() <= 2 ? null : responseFields.get(2);
                this.setDefaultDirectory(flag <= 0 ? null : (defaultDir != null ? (String)defaultDir : null));
            }

            this.finish(reply.getResultCode());
        });
    }

    private void prepareFile(Cpu cpu, FirmwareUpdate fw, FirmwarePackage p) {
        MessageSink messageSink = (MessageSink)this.job.getReceiver();
        String basePath = this.resolvePath(p);
        Message2 msg = new Message2(fw);
        msg.setPackages(new Vector<FirmwarePackage>(Arrays.asList(p)));
        msg.setCode(13);
        messageSink.post(cpu, msg);
        int resultCode = 0;
        this.setSession(fw.getModule());
        String fileSource = p.getLocalPath();
        String fileName = (new File(p.getRemotePath())).getName();
        File destinationFile = new File(fileSource);
        File targetFile = basePath == null ? new File(fileName) : (basePath.length() == 0 ? new File(fileName) : new File(basePath, fileName));
        String filePath = targetFile.getPath();
        resultCode = this.putFile(filePath, destinationFile);

        if (resultCode == 0) {
            msg.setPackageCode(p, 854);
            messageSink.post(cpu, msg);
        }

        this.setResultCode(resultCode);
    }

    private void downloadNextFile(Cpu cpu, FirmwareUpdate fw) {
        Map.Entry<FirmwarePackage, List<FirmwarePackage>> nextReq = this.downloadPlan.getPendingEntry(fw.getId());
        if (nextReq != null) {
            List<FirmwarePackage> fileList = nextReq.getValue();
            ListIterator<FirmwarePackage> fileItr = fileList.listIterator();
            Message2 msg = new Message2(fw, 13);
            msg.setPackage(fileItr.next());
            MessageSink messageSink = (MessageSink)this.job.getReceiver();
            if (messageSink != null) {
                messageSink.post(cpu, msg);
            }

            ReplyCallback callback = new ReplyCallback(cpu, (o, reply) -> {
                int code = reply.getCode();
                Message2 msg2 = null;
                switch (code) {
                    case 0:
                    case 854:
                        break;
                    case 13:
                        if (fileItr.hasPrevious()) {
                            FirmwarePackage p = fileItr.previous();
                            this.addTransferredBytes(p.getSize());
                            fileItr.remove();
                            if (fileItr.hasNext()) {
                                msg2 = new Message2(fw, 13);
                                msg2.setPackage(fileItr.next());
                            }
                        }
                        break;
                    default:
                        this.setResultCode(code);
                        msg2 = new Message2(fw, code);
                }

                if (messageSink != null && msg2 != null) {
                    messageSink.post(cpu, msg2);
                }

            });
            this.subDownload = new SequenceRunner(callback, new Vector<FirmwarePackage>(fileList), 0, nextReq.getKey());
            this.subDownload.run();
        }
    }
}
