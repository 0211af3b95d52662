/*
 * Keeps one process-wide online flag and a listener list in an eagerly created private singleton.
 * setOnline stores the flag at once on the calling thread. When the value changed, it notifies
 * each registered listener on the Swing event thread with an "Online" PropertyChangeEvent.
 * register, unregister and the copy taken before notifying all lock EventBus.class.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class EventBus {
    private boolean online;
    private ArrayList<PropertyChangeListener> listeners;
    private int maxRetries;
    private static EventBus instance = new EventBus();

    private EventBus() {
        maxRetries = 5;
        listeners = new ArrayList();
    }

    public static boolean isOnline() {
        return instance.online;
    }

    public static void setOnline(boolean online) {
        // The previous value is captured before the write, and the queued lambda compares captured
        // values. The event therefore reflects this call's change even if another call alters the
        // flag before the Swing thread runs.
        boolean prevValue = instance.online;
        if (prevValue != online) {
            instance.online = online;
        }
        SwingUtilities.invokeLater(() -> {
            if (prevValue != online) {
                // The old value can be given as !online because an event is built only when the
                // previous value differed from the new one.
                PropertyChangeEvent evt = new PropertyChangeEvent(instance, "Online", !online, online);
                // Iterating a copy lets a listener add or remove listeners while it is being
                // notified; the copy is taken under the lock register and unregister hold.
                ArrayList<PropertyChangeListener> copy;
                synchronized (EventBus.class) {
                    copy = new ArrayList<>(instance.listeners);
                }
                copy.forEach((listener) -> {
                    listener.propertyChange(evt);
                });
            }
        });
    }

    public static synchronized void register(PropertyChangeListener listener) {
        // Duplicates are ignored, so a listener registered twice still receives each event once.
        if (!instance.listeners.contains(listener)) {
            instance.listeners.add(listener);
        }
    }

    public static synchronized void unregister(PropertyChangeListener listener) {
        instance.listeners.remove(listener);
    }
}
