package unnamed;

import com.renlalio.comm.data.PortBundle;
import com.renlalio.comm.data.ProjectLink;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Polls the status of a connected CPU over its session's heartbeat transport. Each status goes
 * to ConnectionRegistry and, as EventData, to the listeners; a status that does not come is an
 * event of null.
 */
public class ReplyTimer implements Runnable
{
    private final Object context;
    private final Set<EventHandler> listeners = new CopyOnWriteArraySet<>();
    private volatile int interval = 1000;
    private volatile boolean cancelled;
    private Thread thread;

    /**
     * @param manager the dispatcher that holds the session of the context
     * @param context the connected link
     */
    public ReplyTimer(SessionManager manager, Object context)
    {
        this.context = context;
    }

    /** Starts polling. */
    public synchronized void start()
    {
        if (thread == null && !cancelled)
        {
            thread = new Thread(this, "Reply Timer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Adds the owner as listener, when it is one, and starts polling. */
    public void start(Object owner)
    {
        if (owner instanceof EventHandler)
            addListener((EventHandler)owner);
        start();
    }

    /** Stops polling. */
    public synchronized void cancel()
    {
        cancelled = true;
        if (thread != null)
            thread.interrupt();
    }

    /** Sets the poll interval in milliseconds. */
    public void setTimeout(int interval)
    {
        this.interval = interval;
    }

    /** Starts the next poll at once. */
    public synchronized void reset()
    {
        if (thread != null)
            thread.interrupt();
    }

    public void addListener(EventHandler listener)
    {
        listeners.add(listener);
    }

    public void removeEventHandler(EventHandler listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void run()
    {
        while (!cancelled)
        {
            PortBundle session = context instanceof ProjectLink ? SessionManager.getPortBundle((ProjectLink)context) : null;
            Message reply = session == null ? null : session.getHeartbeat().send(new CpuStatusRequest((short)0, (short)0));
            EventData status = null;
            // Under the lock of cancel, so no status goes out once cancel has returned.
            synchronized (this)
            {
                if (cancelled)
                    break;
                if (reply instanceof CpuStatusReply)
                {
                    CpuStatusReply cpuStatus = (CpuStatusReply)reply;
                    status = new EventData(cpuStatus.getSystemMode(), cpuStatus.getEventCode(), cpuStatus.getEventModes());
                    ConnectionRegistry.getInstance().updateStatus(status);
                }
            }
            for (EventHandler listener : listeners)
                listener.onEvent(context, status);
            try
            {
                Thread.sleep(interval);
            }
            catch (InterruptedException e)
            {
                // a reset or cancel ends the wait
            }
        }
    }
}
