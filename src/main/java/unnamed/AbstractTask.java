package unnamed;

import com.renlalio.comm.data.Target;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base for tasks that send a request and block until its reply calls finish. The one-element array
 * serves as the wait flag.
 */
public abstract class AbstractTask implements ActionHandler, Runnable {
    private Thread thread = null;
    private RequestDispatcher dispatcher = null;
    private Vector<Target> targets = null;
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

    public Vector<Target> getTargets() {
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

    public void setTargets(Vector<Target> targets) {
        this.targets = targets;
    }

    public void setBaseDirectory(String base) {
        this.baseDirectory = base;
    }

    public void setDefaultDirectory(String defaultDir) {
        this.defaultDirectory = defaultDir;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }


    public void start2() {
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
    public String resolvePath(Target target) {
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

    public int getTransferredBytes() {
        return transferredBytes;
    }

    public void addTransferredBytes(int count) {
        transferredBytes += count;
    }

    protected abstract Object getContext();

    protected void send(Event.RequestKind requestKind, Object args, ReplyHandler replyHandler) {
        // The flag is cleared before dispatch because a synchronous handler may reply inside
        // dispatch. Clearing it afterwards would lose that reply and block forever.
        clearFlag(this.lock);
        getDispatcher().dispatch(new ModuleRequest(getContext(), requestKind, args, replyHandler));
        waitForFlag(this.lock);
    }

    public void runLocked(Runnable runnable, int timeout) {
        clearFlag(this.lock);
        runnable.run();
        waitForFlag(this.lock, timeout);
    }

    public void finish(int resultCode) {
        // The code is set before the flag so the released waiter reads the new value.
        setResultCode(resultCode);
        setFlag(this.lock);
    }

}
