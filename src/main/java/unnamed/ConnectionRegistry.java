package unnamed;

import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccountList;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The state of the program's one CPU connection: the connected CPU, its user accounts and the
 * CPU state and switch position its status reports. Listeners hear "State" and "Switch" when the
 * status changes.
 */
public class ConnectionRegistry
{
    private static final ConnectionRegistry instance = new ConnectionRegistry();

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private volatile ProjectLink connectedModule;
    private volatile UserAccountList userAccounts;
    private Integer state;
    private Integer switchState;

    public static ConnectionRegistry getInstance()
    {
        return instance;
    }

    /** The connected CPU, or null. */
    public ProjectLink getConnectedModule()
    {
        return connectedModule;
    }

    /** The number of open CPU connections: 1 while a CPU is connected, else 0. */
    public int getActiveCount()
    {
        return connectedModule == null ? 0 : 1;
    }

    public ProjectLink getCurrentLink()
    {
        return getConnectedModule();
    }

    /**
     * Records the connected CPU, or null after a disconnect; EventBus reports the change of
     * "Online". After a disconnect the state and switch position are unknown until the next
     * connection's first status.
     */
    public void register(ProjectLink link)
    {
        synchronized (this)
        {
            connectedModule = link;
            if (link == null)
            {
                state = null;
                switchState = null;
            }
        }
        EventBus.setOnline(link != null);
    }

    public UserAccountList getUserAccounts()
    {
        return userAccounts;
    }

    public void setUserAccounts(UserAccountList userAccounts)
    {
        this.userAccounts = userAccounts;
    }

    public void addListener(PropertyChangeListener listener)
    {
        listeners.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener)
    {
        listeners.removePropertyChangeListener(listener);
    }

    /** The CPU state of the last status, or null when none came since the connection. */
    public synchronized Integer getState()
    {
        return state;
    }

    /** The switch position of the last status (1 STOP, 0 RUN), or null when none came. */
    public synchronized Integer getSwitchState()
    {
        return switchState;
    }

    /** The switch position, 0 while unknown. */
    public int getSwitchPosition()
    {
        Integer position = getSwitchState();
        return position == null ? 0 : position;
    }

    /**
     * Takes the status of the connected CPU: its system mode is the state, and bit 0x100 of its
     * event modes is clear while the switch is in STOP. Fires "State" and "Switch" when they
     * change.
     */
    void updateStatus(EventData status)
    {
        Integer oldState, oldSwitch, newState = status.getSystemMode(), newSwitch = (status.getEventModes() & 0x100) == 0 ? 1 : 0;
        synchronized (this)
        {
            oldState = state;
            oldSwitch = switchState;
            state = newState;
            switchState = newSwitch;
        }
        listeners.firePropertyChange("State", oldState, newState);
        listeners.firePropertyChange("Switch", oldSwitch, newSwitch);
    }
}
