/*
 * Sends a periodic PING request for one owner over the dispatcher's channel on its own thread, and
 * reports each reply to listeners as a HeartbeatStatus. The thread loop submits the request,
 * blocks in awaitReply until signalReply runs, then pauses in waitInterval. Either handleReply,
 * called with each reply, or the one-shot timer calls signalReply to release the loop. All waiting
 * and waking goes through this object's monitor, with awaitingReply, wakeFlag and stopped as the
 * shared flags. Call startThread after construction; stopThread ends the loop and blocks until run
 * has finished its cleanup.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Timer;

import com.renlalio.comm.data.Cpu;

public class Heartbeat implements Runnable, ReplyHandler {
    private Thread thread = null;
    private RequestDispatcher service;
    private Object owner = null;
    private short sequence = 0;
    private final int defaultInterval;
    private int interval;
    private volatile boolean stopped = false;
    private boolean awaitingReply = true;
    private boolean wakeFlag = true;
    private Vector<Listener> listeners = new Vector<>();
    /**
     * Non-repeating timer used after a reply with an old sequence: when it fires it releases the
     * loop, so the same sequence is sent again.
     */
    private Timer timer = new Timer(0, (event) -> {
        this.signalReply();
    });

    public Heartbeat(RequestDispatcher service, Object owner) {
        // A Cpu owner gives its interval in seconds, converted here to milliseconds (5 becomes
        // 5000); any other owner gets 3000 ms.
        this.defaultInterval = owner instanceof Cpu ? ((Cpu)owner).getHeartbeatInterval() * 1000 : 3000;
        this.resetInterval();
        this.service = service;
        this.owner = owner;
        this.timer.setRepeats(false);
        this.thread = new Thread(this, "Heartbeat");
        this.addListener(AppContext.getInstance());
    }

    public Thread getThread() {
        return this.thread;
    }

    public void addListener(Listener listener) {
        this.addListenerNotify(listener, false);
    }

    public void addListenerNotify(Listener listener, boolean notify) {
        this.listeners.add(listener);
        if (notify) {
            // The interrupt cuts short the thread's current wait, so the new listener gets a
            // heartbeat without waiting a full interval.
            this.getThread().interrupt();
        }

    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    public void startThread() {
        this.getThread().start();
    }

    @Override
    public void run() {
        try {
            // Initial delay before the first ping; an interrupt just ends it early.
            Thread.sleep(this.interval);
        } catch (InterruptedException e) {
        }

        Channel channel = this.service.getChannel();
        ModuleRequest request = new ModuleRequest();
        request.setTarget(this.owner);
        request.setKind(Event.RequestKind.PING);
        request.setHandler(this);

        while(!this.stopped) {
            request.setSequence(Short.valueOf(this.sequence));
            channel.submit(request);
            // Blocks until handleReply or the timer calls signalReply, so at most one ping is
            // outstanding at a time.
            this.awaitReply();
            this.waitInterval(this.interval);
        }

        // A null status tells each listener that the heartbeat for this owner has ended.
        this.listeners.forEach((listener) -> {
            listener.onHeartbeat(this.owner, null);
        });
        this.listeners.clear();
        this.owner = null;
        this.service = null;

        // Clearing thread under the monitor and notifying all waiters is what lets stopThread
        // leave its wait loop.
        synchronized(this) {
            this.thread = null;
            this.notifyAll();
        }
    }

    public synchronized void stopThread() {
        if (this.thread != null) {
            this.stopped = true;
            this.thread.interrupt();

            while(this.thread != null) {
                try {
                    // wait releases the monitor, which run needs in order to enter its final
                    // synchronized block.
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }

    }

    public synchronized void setInterval(int interval) {
        if (interval != this.interval) {
            this.interval = interval;
            // A cleared wakeFlag makes waitInterval return at once, so the new interval applies
            // from the next round; if the thread is not yet pausing, its next pause is skipped.
            this.wakeFlag = false;
            this.notify();
        }

    }

    public void resetInterval() {
        this.interval = this.defaultInterval;
    }

    @Override
    public void handleReply(Object destination, Reply reply) {
        if (this.timer.isRunning()) {
            this.timer.stop();
        }

        int resultCode = reply.getResultCode();
        Object payload = reply.getPayload();
        GetSystemStatusResponse info = payload instanceof GetSystemStatusResponse ? (GetSystemStatusResponse)payload : null;
        if (destination instanceof Cpu) {
            ((Cpu)destination).setSystemStatus(info == null ? null : info.getSystemStatus());
        }

        // A missing or invalid status drops the session for the destination and still releases the
        // loop, so pinging goes on.
        if (info == null || !info.isValid()) {
            RequestDispatcher.removeSession(destination);
            this.signalReply();
        } else if (info.getSequence() == this.sequence) {
            int updateStatus = 0;
            short updateOffset = 0;
            int updateSize = 0;
            // The sequence advances only on success, so after a failed reply the same sequence is
            // sent again.
            if (resultCode == 0 && destination != null) {
                // sequence numbers skip 0 when wrapping around
                this.sequence = (short)(this.sequence + (this.sequence == -1 ? 2 : 1));
                // Only these three update codes are passed on; any other value leaves updateStatus
                // at 0.
                switch(info.getUpdateStatus()) {
                case 65:
                    updateStatus = 65;
                    break;
                case 66:
                    updateStatus = 66;
                    break;
                case 69:
                    updateStatus = 69;
                }

                updateOffset = info.getUpdateOffset();
                updateSize = info.getUpdateSize();
            }

            HeartbeatStatus hbStatus = new HeartbeatStatus(updateStatus, updateOffset, updateSize);

            // Listeners are iterated over a copy, so they can add or remove listeners while being
            // notified; finally releases the loop even if one throws.
            try {
                (new ArrayList<>(this.listeners)).forEach((listener) -> {
                    listener.onHeartbeat(destination, hbStatus);
                });
            } finally {
                this.signalReply();
            }
        } else {
            // A stale reply re-arms the timer for one interval; a matching reply arriving first
            // stops it at the top of handleReply.
            this.timer.setInitialDelay(this.interval);
            this.timer.start();
        }

    }

    private synchronized void waitInterval(long duration) {
        // The remaining time is recomputed after each wake: a spurious wake 1000 ms into a 3000 ms
        // pause waits the other 2000 ms. The duration > 0 test keeps wait(0), which blocks with no
        // time limit, from being called.
        for(Instant endTime = Instant.now().plusMillis(duration); this.wakeFlag && !this.stopped && duration > 0L; duration = Duration.between(Instant.now(), endTime).toMillis()) {
            try {
                this.wait(duration);
            } catch (InterruptedException e) {
                // addListenerNotify interrupts for an early heartbeat
                this.wakeFlag = false;
            } catch (Exception e) {
                ErrorLogger.log(e);
                break;
            }
        }

        this.wakeFlag = true;
    }

    private synchronized void awaitReply() {
        while(this.awaitingReply && !this.stopped) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                // the early heartbeat follows this reply
                this.wakeFlag = false;
            } catch (Exception e) {
                ErrorLogger.log(e);
                break;
            }
        }

        this.awaitingReply = true;
    }

    private synchronized void signalReply() {
        // Runs under the monitor, so the flag change and notify cannot slip between awaitReply's
        // check and its wait.
        this.awaitingReply = false;
        this.notify();
    }
}
