package unnamed;

import com.renlalio.comm.data.ProjectFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Switches the CPU mode if needed and then downloads the project
 * after the switch.
 */
public abstract class CpuModeManager implements PropertyChangeListener,
	ReplyHandler, StatusHandler
{
	/** True if the CPU mode request has been sent. */
	protected volatile boolean modeSet;
	
	/** Counter. Allows repeated mode switch attempts if needed. */
	protected int count;
	
	/** Current FTP request session. */
	protected FtpRequestData device;
	
	/** List of entries. */
	protected List<ProjectFile> entries;

	/** Resume entry. */
	protected ProjectFile resumeEntry;
	
	/** Active flag. */
	private boolean active = true;
	
	/** Project transfer task. */
	private ProjectTransferTask uploader;
	
	/** Total project size. */
	private int totalSize;
	
	/**
	 * Constructor.
	 * @param device Current FTP request session.
	 */
	protected CpuModeManager(FtpRequestData device)
	{
		this.device = device;
	}

	/**
	 * Getter for property device.
	 * @return Value of property device.
	 */
	public FtpRequestData getDevice()
	{
		return device;
	}

	/** Starts transfer if state allows. */
	public void startIfReady()
    {
        // isStateIdle may itself send the mode request. In that case it returns false, and the
        // upload starts later from propertyChange.
        if (isStateIdle(getCurrentState()))
        {
            startUpload();
        }
    }
	
	/**
	 * Sets file entries.
	 * @param entries File entries.
	 * @param resumeEntry Resume entry.
	 */
	protected void setEntries(List<ProjectFile> entries, ProjectFile resumeEntry)
	{
		this.entries = entries;
		this.resumeEntry = resumeEntry;
		// Sizes are summed as int and wrap past Integer.MAX_VALUE.
		totalSize = entries.stream().mapToInt(e -> e.getSize()).sum();
	}
	
	/**
	 * Returns current state.
	 * @return Current state.
	 */
	protected abstract int getCurrentState();
	
	/**
	 * Checks whether the state code is idle.
	 * @param state State code to process.
	 * @return True if in stop mode and no mode switch was started.
	 */
	protected boolean isStateIdle(int state)
	{
		// enterCpuMode is tried only in state 0. A true result means a switch began, so the state
		// is not idle.
		return state == 0 && !enterCpuMode();
	}

	/**
	 * Enters CPU mode.
	 * @return True if started.
	 */
	protected boolean enterCpuMode()
	{
		// Needs the caller's connection as the only active one and transfer mode 0. modeSet is
		// never cleared, so each instance makes one attempt.
		if (ConnectionRegistry.getInstance().getActiveCount() == 1 &&
			device.getTransferMode() == 0 && !modeSet)
		{
			modeSet = true;
			// Two property events are allowed before giving up.
			count = 2;
			Vector<Object> v = new Vector<>(Arrays.asList(0));
			Request request = new Request(device.getTarget(),
				Command.CommandType.SET_CPU_MODE, v, this);
			RequestDispatcher dispatcher = AppContext.getDispatcher();
			dispatcher.submit(request);
			return true;
		}
		return false;
	}

	/** Exits CPU mode if possible. */
	protected void exitCpuMode()
	{
		// Acts only for the instance that set the mode, and only with exactly one active
		// connection.
		if (modeSet && ConnectionRegistry.getInstance().getActiveCount() == 1)
		{
			Vector<Object> v = new Vector<>(Arrays.asList(1));
			Request request = new Request(device.getTarget(),
				Command.CommandType.SET_CPU_MODE, v, null);
			RequestDispatcher dispatcher = AppContext.getDispatcher();
			dispatcher.submit(request);
		}
	}

	/**
	 * Registers for state changes once the mode request succeeded.
	 * @param sender Object that sent this call.
	 * @param reply Reply to process.
	 */
	@Override
	public void handleReply(Object sender, Reply reply)
	{
		// Check the result code.
		if (reply.getResultCode() == 0)
		{
			// On failure nothing registers, so no state event will start the transfer.
			ConnectionRegistry.getInstance().addListener(this);
		}
	}

	/**
	 * Handles state change.
	 * @param event Event data.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Check for the expected state change.
		boolean ok = event.getPropertyName().equals("State") &&
			event.getNewValue().equals(1);
		
		// Decrement the counter.
		int countValue = decrementCount(ok);
		// Every event decrements the counter, whatever its name. A "State" change to 1 within the
		// budget starts the transfer. Reaching 0 without one reports 906, and later negative
		// values do nothing.
		if (countValue >= 0 && ok)
		{
			// Proceed with the transfer. 
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// The pause follows the mode switch. An interrupted sleep is ignored, and
						// the transfer still starts.
						Thread.sleep(2000);
					}
					catch (Exception exc)
					{
					}
					startUpload();
				}
			}.start();
		}
		else if (countValue == 0)
		{
			// Give up.
			handleStatus(device.getTarget(),
				new StatusReport(906));
		}
	}

	/**
	 * Starts the transfer process using project transfer task.
	 */
	protected void startUpload()
	{
		Vector<ProjectFile> v = new Vector<>();
		for (ProjectFile pf : entries)
		{
			if (!pf.isExcluded())
			{
				v.add(pf);
			}
		}
		// Mode 0 makes run() take the performDownload branch. run() executes here on the calling
		// thread.
		uploader = new ProjectTransferTask(device, v,
			0, resumeEntry);
		uploader.run();
	}
	
	/**
	 * Decrements the counter.
	 * @param value Current state.
	 * @return Updated counter value.
	 */
	protected synchronized int decrementCount(boolean value)
	{
		int countValue = --count;

		// Stop listening once the state is reached or the attempts run out.
		if ((countValue >= 0 && value) || countValue == 0)
		{
			// Unregister from link event manager notifications.
			count = 0;
			// count is zeroed so that any late event yields a negative value and is ignored.
			ConnectionRegistry.getInstance().removeListener(this);
		}

		return countValue;
	}
}
