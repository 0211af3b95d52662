package unnamed;

import com.renlalio.comm.data.PortBundle;
import com.renlalio.comm.data.ProjectLink;

import java.util.HashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Routes each Request to the handler registered for its kind. Sessions are kept by link key
 * in a static map shared by all dispatchers.
 */
public abstract class RequestDispatcher implements Runnable {
    private static HashMap<String, PortBundle> sessionsById;
    private static HashMap<Command.CommandType, BiFunction<Request, PortBundle, Runnable>> handlers;
    private Thread thread;
    private RequestQueue requestQueue;

    static {
        sessionsById = new HashMap();
        handlers = new HashMap();
        handlers.put(Command.CommandType.CONNECT, (request, session) -> new RequestTask(request, session.getPrimary(), session, request.getSource()));
        handlers.put(Command.CommandType.DISCONNECT, (request, session) -> new StatusQueryTask(request, session.getPrimary()));
        handlers.put(Command.CommandType.RETRIEVE_USERS, command(UserAccountCommand::new));
        handlers.put(Command.CommandType.FIND_FILE, command(ResolvePathCommand::new));
        handlers.put(Command.CommandType.GET_SYSTEM_ID_DATA, command(SystemIdCommand::new));
        handlers.put(Command.CommandType.GET_MOD_CONFIG_VERSION, command(ConfigVersionCommand::new));
        handlers.put(Command.CommandType.RESET, command(ResetCommand::new));
        handlers.put(Command.CommandType.DELETE_DATA, command(DeleteDataCommand::new));
        handlers.put(Command.CommandType.SET_CPU_MODE, command(ModeSwitchCommand::new));
        handlers.put(Command.CommandType.SET_CPU_VARIABLE, command(CpuVariableCommand::new));
        handlers.put(Command.CommandType.START_PROJECT_DOWNLOAD, command(ProjectLoadCommand::new));
        handlers.put(Command.CommandType.PROJECT_DOWNLOAD_DONE, command(ProjectLoadCommand::new));
        handlers.put(Command.CommandType.START_PROJECT_UPLOAD, command(ProjectLoadCommand::new));
        handlers.put(Command.CommandType.PROJECT_UPLOAD_DONE, command(ProjectLoadCommand::new));
        handlers.put(Command.CommandType.CREATE_DIRECTORY, command(FileCommand::new));
        handlers.put(Command.CommandType.PUT_FILE, command(FileCommand::new));
        handlers.put(Command.CommandType.SEND_A_CHUNK, command(FileCommand::new));
        handlers.put(Command.CommandType.GET_FILE, command(FileCommand::new));
        handlers.put(Command.CommandType.RECEIVE_A_CHUNK, command(FileCommand::new));
        handlers.put(Command.CommandType.RETRIEVE_IO_CONFIG, command(IoConfigCommand::new));
        handlers.put(Command.CommandType.START_SYSTEM_DISCOVERY, command(SystemDiscoveryCommand::new));
        handlers.put(Command.CommandType.GET_SYSTEM_DISCOVERY_STATUS, command(SystemDiscoveryCommand::new));
        handlers.put(Command.CommandType.RETRIEVE_MODULE_INFO, command(ModuleInfoCommand::new));
        handlers.put(Command.CommandType.GET_IM_FIRMWARE_VERSION, command(ModuleInfoCommand::new));
        handlers.put(Command.CommandType.SET_MODULE, command(SetModuleCommand::new));
        handlers.put(Command.CommandType.START_FIRMWARE_DOWNLOAD, command(FirmwareStartCommand::new));
        handlers.put(Command.CommandType.FIRMWARE_DOWNLOAD_DONE, command(ConfigureCommand::new));
        handlers.put(Command.CommandType.FIRMWARE_FILE_AVAILABLE, command(ListDeviceCommand::new));
        handlers.put(Command.CommandType.FIRMWARE_CONTROL, command(FirmwareControlCommand::new));
    }

    /**
     * A handler table entry for a BaseCommand: a new command for each request, bound to the
     * session's primary transport.
     */
    private static BiFunction<Request, PortBundle, Runnable> command(Supplier<BaseCommand> factory) {
        return (request, session) -> factory.get().init(request, session.getPrimary());
    }

    /**
     * The key a link's session is stored under: its USB id, or its address and port.
     */
    private static String getKey(ProjectLink link) {
        return link.isUsbPort() ? "usb" + link.getUsbId() : link.getAccessIpAddress() + ":" + link.getPortNumber();
    }

    /**
     * Returns the session of the link, or null when none is open.
     */
    public static synchronized PortBundle getPortBundle(ProjectLink context) {
        return context == null ? null : RequestDispatcher.sessionsById.get(getKey(context));
    }

    public static synchronized void release(ProjectLink context) {
        PortBundle session = context == null ? null : RequestDispatcher.sessionsById.remove(getKey(context));
        if (session != null) {
            session.close();
        }
        // The connected module is cleared on every call, even when no session is found; after the
        // close, so no status of the closed session follows.
        ConnectionRegistry.getInstance().register(null);
    }

    RequestDispatcher() {
        thread = null;
        requestQueue = new RequestQueue();
    }

    Thread getThread() {
        return thread;
    }

    /**
     * Queues the request; the dispatcher thread hands it to its handler. Returns false once
     * release has cleared the queue.
     */
    public synchronized boolean submit(Request request) {
        if (requestQueue != null) {
            if (thread == null) {
                setThread(new Thread(this, "Request Dispatcher"));
                thread.setDaemon(true);
                thread.start();
            }
            requestQueue.add(request);
            return true;
        }
        return false;
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * Takes the requests off the queue one at a time, so the handlers run in submission order on
     * this thread. A handler that throws is logged and the next request is taken.
     */
    @Override
    public void run() {
        RequestQueue queue;
        while ((queue = requestQueue) != null) {
            try {
                dispatch(queue.take());
            }
            catch (InterruptedException e) {
                return;
            }
            catch (RuntimeException e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Clearing the thread makes isStopped true; transfer tasks check it before each chunk.
     */
    void release() {
        requestQueue = null;
        thread = null;
    }

    public boolean isStopped() {
        return thread == null;
    }

    /**
     * With no session, or no handler for the kind, the requester gets a 903 reply.
     */
    void dispatch(Request request) {
        PortBundle session = resolveSession(request.getSource());
        BiFunction<Request, PortBundle, Runnable> handler = handlers.get(request.getKind());
        if (session == null || handler == null) {
            sendError(request);
        }
        else {
            handler.apply(request, session).run();
        }
    }

    void sendError(Request request) {
        if (request != null) {
            reply(request.getSource(), request.getReplyHandler(), new Reply(903));
        }
    }

    void reply(Object context, ReplyHandler replyHandler, Reply reply) {
        // Without a reply handler the reply is dropped.
        if (replyHandler != null) {
            replyHandler.handleReply(context, reply);
        }
    }

    abstract PortBundle resolveSession(ProjectLink context);

    /**
     * Builds three transports for the link, stores them as one session under its key and
     * returns the session. It returns null for no link. A network link also gives null without
     * an address, or with a negative port or timeout.
     */
    synchronized PortBundle createSession(ProjectLink link) {
        if (link == null) {
            return null;
        }
        int port, retries, timeout;
        String key = getKey(link);
        PortBundle session;
        if (!link.isUsbPort()) {
            String ipAddress = link.getAccessIpAddress();
            if (ipAddress == null || ipAddress.isEmpty()) {
                return null;
            }
            port = link.getPortNumber();
            timeout = link.getGroupCount();
            retries = link.getSlotsPerGroup();
            if (port < 0 | timeout < 0) {
                return null;
            }
            UdpDevice primary = new UdpDevice(retries, ipAddress, port, timeout);
            UdpDevice secondary = new UdpDevice(retries, ipAddress, port, timeout);
            // Unlike the other two, this transport gets a single retry.
            UdpDevice tertiary = new UdpDevice(1, ipAddress, port, timeout);
            session = new PortBundle(ipAddress, primary, secondary, tertiary);
        }
        else {
            int usbId = link.getUsbId();
            timeout = link.getGroupCount();
            // The three USB transports share the device and its timeout.
            UsbDevice primary = new UsbDevice(usbId, 1, timeout);
            UsbDevice secondary = new UsbDevice(usbId, 1, timeout);
            UsbDevice tertiary = new UsbDevice(usbId, 1, timeout);
            session = new PortBundle(usbId, primary, secondary, tertiary);
        }
        RequestDispatcher.sessionsById.put(key, session);
        return session;
    }
}
