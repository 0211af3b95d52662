package unnamed;

import com.renlalio.comm.data.ProjectFile;
import com.renlalio.comm.data.ProjectLink;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base for tasks that send a request and block until its reply sets the result. The one-element array
 * serves as the wait flag.
 */
public abstract class AbstractTask implements BusyFlag, Runnable {
    private Thread thread = null;
    private RequestDispatcher dispatcher = null;
    private Vector<ProjectFile> targets = null;
    private String baseDirectory = null;
    private String defaultDirectory = null;
    /**
     * Starts at 1 so a task that never gets a reply reports failure.
     */
    private int resultCode = 1;
    private Object payload = null;
    private int transferredBytes;
    private boolean done = false;

    private boolean[] lock = new boolean[1];

    public Thread getThread() {
        return thread;
    }

    public RequestDispatcher getDispatcher() {
        return dispatcher;
    }

    public Vector<ProjectFile> getFiles() {
        return targets ;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Object getPayload() {
        return payload;
    }

    public boolean isDone() {
        return done;
    }


    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void setDispatcher(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setFiles(Vector<ProjectFile> targets) {
        this.targets = targets;
    }

    public void setRemoteDir(String base) {
        this.baseDirectory = base;
    }

    public void setLocalDir(String defaultDir) {
        this.defaultDirectory = defaultDir;
    }

    /**
     * Also releases a caller waiting in sendCommand or runAfter, which then reads the new value.
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
        markFree(this.lock);
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }


    public void start() {
        getThread().start();
    }

    @Override
    public void run() {

    }

    /**
     * A negative index gives null. Otherwise base and name are joined, with the default directory
     * used for a null name and null parts dropped; a trailing separator is added. Example: base
     * "/data", name "logs" and separator "/" give "/data/logs/". Both parts null gives null.
     */
    public String getTargetDir(ProjectFile target) {
        List<String> validParts;
        String resolvedPath = null;
        String separator = File.separator;
        String name = target.getName();
        int index = target.getIndex();
        if (index >= 0) {
            validParts = Stream.of(baseDirectory, (name == null) ? defaultDirectory : name).filter((p) -> {
                return p != null;
            }).collect(Collectors.toList());
            resolvedPath = validParts.stream().collect(Collectors.joining(separator));
            if (resolvedPath.isEmpty()) {
                resolvedPath = null;
            }
            else {
                resolvedPath = resolvedPath + separator;
            }
        }
        return resolvedPath;
    }

    /**
     * The bytes transferred so far.
     */
    public int getTransferredBytes() {
        return transferredBytes;
    }

    public void addTransferredBytes(int count) {
        transferredBytes += count;
    }

    protected abstract ProjectLink getContext();

    /**
     * Sends the request and waits until its reply handler sets the result.
     */
    protected void sendCommand(Command.CommandType requestKind, Vector args, ReplyHandler replyHandler) {
        // The flag is set before the request goes out because the reply may come before the wait
        // starts. Setting it afterwards would lose that reply and block forever.
        markBusy(this.lock);
        getDispatcher().submit(new Request(getContext(), requestKind, args, replyHandler));
        waitWhileBusy(this.lock);
    }

    /**
     * Runs the runnable, then waits until a result is set or the timeout (ms, 0 for none) ends.
     */
    public void runAfter(Runnable runnable, int timeout) {
        markBusy(this.lock);
        runnable.run();
        waitWhileBusyTimeout(this.lock, timeout);
    }

    public void setFinalStatus(int resultCode) {
        setResultCode(resultCode);
    }

    /**
     * True when no local directory is set, so the files lie at the root of the remote directory.
     */
    public boolean isRootTarget() {
        return defaultDirectory == null;
    }

}
