package unnamed;

import com.renlalio.comm.data.Cpu;
import com.renlalio.comm.data.DataItem;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Routes each ModuleRequest to the handler registered for its kind. Sessions are kept by Cpu key
 * in a static map shared by all dispatchers.
 */
public abstract class RequestDispatcher implements Runnable {
    private static HashMap<String, DataItem> sessionsById;
    private static HashMap<Event.RequestKind, RequestHandler> handlers;
    private Thread thread;
    private Channel transport;
    private ThreadPoolExecutor executor;

    static {
        sessionsById = new HashMap();
        handlers = new HashMap();
        handlers.put(Event.RequestKind.SET_DATA_GROUP_CONTENT, new SetDataGroupContentHandler());
        handlers.put(Event.RequestKind.GET_DATA_GROUP_INFO, new GetDataGroupInfoHandler());
        handlers.put(Event.RequestKind.SET_IND_DATA_GROUP_CONTENT, new SetIndDataGroupContentHandler());
        handlers.put(Event.RequestKind.GET_IND_DATA_GROUP_INFO, new GetIndDataGroupInfoHandler());
        handlers.put(Event.RequestKind.TRANSFER_MEMORY_DATA, new TransferMemoryDataHandler());
        handlers.put(Event.RequestKind.VALIDATE_SYSTEM_ID, new ValidateSystemIdHandler());

        handlers.put(Event.RequestKind.QUERY_FORCE_DATA, new QueryForceDataHandler());
        handlers.put(Event.RequestKind.MODULE_CONTROL_COMMAND, new ModuleControlCommandHandler());

        handlers.put(Event.RequestKind.RESET, new ResetHandler());
        handlers.put(Event.RequestKind.RETRIEVE_IO_CONFIG, new RetrieveIoConfigHandler());
        handlers.put(Event.RequestKind.RETRIEVE_MODULE_INFO, new RetrieveModuleInfoHandler());
        handlers.put(Event.RequestKind.START_SYSTEM_DISCOVERY, new StartSystemDiscoveryHandler());
        handlers.put(Event.RequestKind.GET_SYSTEM_DISCOVERY_STATUS, new GetSystemDiscoveryStatusHandler());
        handlers.put(Event.RequestKind.START_PROJECT_DOWNLOAD, new StartProjectDownloadHandler());
        handlers.put(Event.RequestKind.PROJECT_DOWNLOAD_DONE, new ProjectDownloadDoneHandler());
        handlers.put(Event.RequestKind.START_PROJECT_UPLOAD, new StartProjectUploadHandler());
        handlers.put(Event.RequestKind.PROJECT_UPLOAD_DONE, new ProjectUploadDoneHandler());
        handlers.put(Event.RequestKind.START_FIRMWARE_DOWNLOAD, new StartFirmwareDownloadHandler());
        handlers.put(Event.RequestKind.FIRMWARE_DOWNLOAD_DONE, new FirmwareDownloadDoneHandler());
        handlers.put(Event.RequestKind.FIRMWARE_CONTROL, new FirmwareControlHandler());
        handlers.put(Event.RequestKind.FIRMWARE_FILE_AVAILABLE, new FirmwareFileAvailableHandler());
        handlers.put(Event.RequestKind.SET_CPU_MODE, new SetCpuModeHandler());
        handlers.put(Event.RequestKind.SET_CPU_VARIABLE, new SetCpuVariableHandler());
        handlers.put(Event.RequestKind.GET_CPU_VARIABLE, new GetCpuVariableHandler());
        handlers.put(Event.RequestKind.SET_MODULE, new SetModuleHandler());
        handlers.put(Event.RequestKind.GET_PORT_CONFIG, new GetPortConfigHandler());
        handlers.put(Event.RequestKind.SET_PORT_CONFIG, new SetPortConfigHandler());
        handlers.put(Event.RequestKind.CLEAR_ERROR_LOG, new ClearErrorLogHandler());
        handlers.put(Event.RequestKind.START_GSDRIVE_DISCOVERY, new StartGsDriveDiscoveryHandler());
        handlers.put(Event.RequestKind.GET_GSDRIVE_DISCOVERY_STATUS, new GetGsDriveDiscoveryStatusHandler());
        handlers.put(Event.RequestKind.GET_GSDRIVE_CONFIG, new GetGsDriveConfigHandler());

        handlers.put(Event.RequestKind.GET_SET_WORKING_DIRECTORY, new GetSetWorkingDirectoryHandler());
        handlers.put(Event.RequestKind.CHANGE_WORKING_DIRECTORY, new ChangeWorkingDirectoryHandler());
        handlers.put(Event.RequestKind.DELETE_DATA, new DeleteDataHandler());
        handlers.put(Event.RequestKind.CREATE_DIRECTORY, new CreateDirectoryHandler());
        handlers.put(Event.RequestKind.DELETE_DIRECTORY, new DeleteDirectoryHandler());
        handlers.put(Event.RequestKind.FIND_FILE, new FindFileHandler());

        handlers.put(Event.RequestKind.GET_FILE, new GetFileHandler());
        handlers.put(Event.RequestKind.PUT_FILE, new PutFileHandler());
        handlers.put(Event.RequestKind.SEND_A_CHUNK, new SendChunkHandler());
        handlers.put(Event.RequestKind.RECEIVE_A_CHUNK, new ReceiveChunkHandler());

        handlers.put(Event.RequestKind.UPDATE_DATA_INFO, new UpdateDataInfoHandler());
        handlers.put(Event.RequestKind.UPDATE_IND_DATA_INFO, new UpdateIndDataInfoHandler());
        handlers.put(Event.RequestKind.GET_SYSTEM_ID_DATA, new GetSystemIdDataHandler());
        handlers.put(Event.RequestKind.TRANSFER_MEMORY_DATA, new TransferMemoryDataHandler());
        handlers.put(Event.RequestKind.MODIFY_FORCE_DATA_ENTRY, new ModifyForceDataEntryHandler());

        handlers.put(Event.RequestKind.SCAN_REMOTE_COMMAND, new ScanRemoteCommandHandler());
        handlers.put(Event.RequestKind.CONFIGURE_HISTOGRAM, new ConfigureHistogramHandler());
        handlers.put(Event.RequestKind.START_STOP_HISTOGRAM, new StartStopHistogramHandler());
        handlers.put(Event.RequestKind.GET_HISTOGRAM_DATA, new GetHistogramDataHandler());

        handlers.put(Event.RequestKind.MODULE_CONTROL_COMMAND, new ModuleControlCommandHandler());
        handlers.put(Event.RequestKind.GET_MOD_CONFIG_VERSION, new GetModConfigVersionHandler());
        handlers.put(Event.RequestKind.GET_IM_FIRMWARE_VERSION, new GetImFirmwareVersionHandler());
        handlers.put(Event.RequestKind.QUERY_ACTIVE_ALARM_DATA, new QueryActiveAlarmDataHandler());
        handlers.put(Event.RequestKind.ACKNOWLEDGE_ALARM, new AcknowledgeAlarmHandler());
        handlers.put(Event.RequestKind.QUERY_HISTORICAL_ALARM_DATA, new QueryHistoricalAlarmDataHandler());
        handlers.put(Event.RequestKind.CLEAR_HISTORICAL_ALARM_DATA, new ClearHistoricalAlarmDataHandler());

        handlers.put(Event.RequestKind.SIMULATOR_CONTROL, new SimulatorControlHandler());
    }

    /**
     * A DataItem context is used as is. A Cpu is looked up by its key. Any other context looks up
     * a null key, which createSession never stores, so the result is null.
     */
    public static DataItem getSession(Object context) {
        if (context instanceof DataItem) {
            return (DataItem) context;
        }
        else {
            String key = null;
            if (context instanceof Cpu) {
                key = ((Cpu) context).getKey();
            }
            DataItem session = RequestDispatcher.sessionsById.get(key);
            return session;
        }
    }

    public static void removeSession(Object context) {
        // The current Cpu selection is cleared on every call, even when no session is found.
        CpuSelection.getInstance().setCpu(null);
        String key = null;
        if (context instanceof Cpu) {
            key = ((Cpu) context).getKey();
        }
        DataItem session = RequestDispatcher.sessionsById.remove(key);
        if (session != null) {
            session.release();
        }
    }

    RequestDispatcher() {
        thread = null;
        transport = new Channel();
    }

    Thread getThread() {
        return thread;
    }

    public boolean submit(ModuleRequest request) {
        // Uses a default timeout of 500.
        return submit(request, 500);
    }

    /**
     * Returns false once release has cleared the transport.
     */
    public boolean submit(ModuleRequest request, int timeout) {
        if (transport != null) {
            transport.enqueue(request, timeout);
            return true;
        }
        return false;
    }

    Channel getTransport() {
        return transport;
    }

    void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {

    }

    /**
     * Clearing the thread makes isStopped true; transfer tasks check it before each chunk.
     */
    void release() {
        transport = null;
        thread = null;
    }

    public boolean isStopped() {
        return thread == null;
    }

    /**
     * With no session the requester gets a 903 reply. Async handlers run on a lazily created pool:
     * zero core threads, one maximum and an unbounded queue. Their tasks therefore run one at a
     * time in submission order, and the idle thread ends after one minute. Other handlers run on
     * the caller's thread. cleanup runs even when handle or run throws.
     */
    void dispatch(ModuleRequest request) {
        Endpoint session = resolveSession(request.getContext());
        Runnable runnable;
        if (session == null) {
            sendError(request);
        }
        else {
            RequestHandler handler = handlers.get(request.getKind());
            runnable = () -> {
                try {
                    handler.handle(request, session);
                    handler.run();
                }
                finally {
                    handler.cleanup();
                }
            };
            if (handler.isAsync()) {
                if (executor == null) {
                    executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                }
                executor.execute(runnable);
            }
            else {
                runnable.run();
            }
        }
    }

    void sendError(ModuleRequest request) {
        if (request != null) {
            reply(request.getContext(), request.getReplyHandler(), new Reply(903));
        }
    }

    void reply(Object context, ReplyHandler replyHandler, Reply reply) {
        // Without a reply handler the reply is dropped.
        if (replyHandler != null) {
            replyHandler.handleReply(context, reply);
        }
    }

    abstract Endpoint resolveSession(Object context);

    /**
     * Builds three transports for the Cpu, stores them as one session under its key and returns
     * the first. It returns null for a non-Cpu context or a null key. For type 1 it also returns
     * null on a missing host or a negative port or timeout; for other types, on a negative address
     * or packet size.
     */
    Endpoint createSession(Object context) {
        if (!(context instanceof Cpu)) {
            return null;
        }
        int port, retries, timeout;
        Cpu cpu = (Cpu) context;
        String key = cpu.getKey();
        if (key == null) {
            return null;
        }
        if (cpu.getType() == 1) {
            String ipAddress = cpu.getHost();
            if (ipAddress == null) {
                return null;
            }
            port = cpu.getPort();
            timeout = cpu.getTimeoutMillis();
            retries = cpu.getRetryCount();
            if (port < 0 | timeout < 0) {
                return null;
            }
            UdpTransport primary = new UdpTransport(retries, ipAddress, port, timeout);
            UdpTransport secondary = new UdpTransport(retries, ipAddress, port, timeout);
            // Unlike the other two, this transport gets a single retry.
            UdpTransport tertiary = new UdpTransport(1, ipAddress, port, timeout);
            if (primary != null && secondary != null && tertiary != null) {
                DataItem session = new DataItem(ipAddress, primary, secondary, tertiary);
                RequestDispatcher.sessionsById.put(key, session);
            }
            return primary;
        }
        else {
            int cpuAddress = cpu.getAddress();
            int maxPacketSize = Config.getMaxPacketSize();
            if (cpuAddress < 0 | maxPacketSize < 0) {
                return null;
            }
            // The three serial transports differ only in their timeouts, taken in order from the
            // first, second and third settings.
            SerialTransport primary = new SerialTransport(cpuAddress, Config.getFirstTimeout(), maxPacketSize);
            SerialTransport secondary = new SerialTransport(cpuAddress, Config.getSecondTimeout(), maxPacketSize);
            SerialTransport tertiary = new SerialTransport(cpuAddress, Config.getThirdTimeout(), maxPacketSize);
            if (primary != null && secondary != null && tertiary != null) {
                DataItem session = new DataItem(cpuAddress, primary, secondary, tertiary);
                RequestDispatcher.sessionsById.put(key, session);
            }
            return primary;
        }
    }
}
