package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.comm.data.FirmwareFile;
import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.comm.data.ModuleInfo;
import com.renlalio.comm.data.PortKey;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.VersionId;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Module controller handles the module loader dialog in the background.
 */
public abstract class ModuleController implements PropertyChangeListener, ReplyHandler, ResponseHandler 
{
	/** Module features keyed by module ID and module version. */
	private static final Map<Integer, Map<String, List<ModuleFeature>>> moduleFeatures =
		new HashMap<>();
	static
	{
	  	// Inner keys are lowest version strings. Key "" sorts before every version, so its
	  	// features apply to all versions of the module.
	  	moduleFeatures.put(1744895875, Map.of("", Arrays.asList(ModuleFeature.LBNAND)));
	}

	/** Module version keyed by {@link ModuleEntry}. */
	private Map<ModuleEntry, String> versionByKey = new HashMap<>();

	/** List of pending ports. */
	private TreeSet<PortKey> pendingModules = new TreeSet<>();
	
	/** Module supplier. */
	private Supplier<ProjectLink> moduleSupplier;
	
	/** True to mark the dialog initialized. */
	private boolean initialized;
	
	/** True to indicate a busy state. */
	private boolean busy;
	
	/** Firmware information. */
	private FirmwareFile firmwareInfo;
	
	/**
	 * Constructor.
	 * @param moduleSupplier Module supplier.
	 * @param skipEvents False to register the dialog for events.
	 */
	protected ModuleController(Supplier<ProjectLink> moduleSupplier, boolean skipEvents)
	{
		this.moduleSupplier = moduleSupplier;
		// Registration happens only when skipEvents is false.
		if (!skipEvents)
		{
			EventBus.register(this);
			ConnectionRegistry.getInstance().addListener(this);
		}
	}
	
	/**
	 * Getter for property firmware information.
	 * @return Property firmware information.
	 */
	public FirmwareFile getFirmwareInfo()
	{
		return firmwareInfo;
	}
	
	/**
	 * Updates firmware info.
	 * @param firmwareInfo New firmware info.
	 * @param firmwareVersion New firmware version.
	 */
	public void updateFirmwareInfo(FirmwareFile firmwareInfo, VersionId firmwareVersion)
	{
		// The old file is released before replacement, so passing null only releases it.
		if (this.firmwareInfo != null)
		{
			this.firmwareInfo.release();
			this.firmwareInfo = null;
		}
		if (firmwareInfo != null)
		{
			ProjectLink link = moduleSupplier.get();
			// The third argument is true only with a present link that has firmware bits 1 and 4.
			this.firmwareInfo = new FirmwareFile(firmwareInfo, firmwareVersion,
				link != null && link.isServiceMode() && link.hasFirmwareBit4());
		}
	}
	
	/**
	 * Checks if firmware has been loaded successfully.
	 * @return True if the firmware is ready.
	 */
	public boolean isFirmwareReady()
	{
		return firmwareInfo != null && firmwareInfo.isReady();
	}
	
	/**
	 * Checks if firmware has passed validation.
	 * @return True if valid.
	 */
	public boolean isFirmwareValid()
	{
		return firmwareInfo != null && firmwareInfo.isValid();
	}
	
	/**
	 * Getter for property module supplier.
	 * @return Value of property module supplier.
	 */
	public Supplier<ProjectLink> getModuleSupplier()
	{
		return moduleSupplier;
	}
	
	/**
	 * Unregisters this controller for communication events.
	 */
	public void unregister()
	{
		if (firmwareInfo != null)
		{
			firmwareInfo.release();
		}
		EventBus.unregister(this);
		ConnectionRegistry.getInstance().removeListener(this);
	}
	
	/**
	 * Queries module information.
	 */
	public void queryModuleInfo()
	{
		ProjectLink link = moduleSupplier.get();
		// Nothing is queried for a missing or simulated link.
		if (link == null || link.isSim())
		{
			return;
		}
		if (link.hasFirmwareBit2())
		{
			onDirectConnect();
		}
		else
		{
			// The single-element array lets the reply lambda write the module ID.
			int[] value = { 0 };

			// Check for firmware support.
			VersionId firmwareVersion = new VersionId(link.getFirmwareVersion());
			// Only firmware 1.1 or later is asked for module info. The wait is capped at 9000, and
			// a missing reply leaves the ID at 0.
			if (firmwareVersion.compareToMinor(new VersionId(1, 1, 0, 0)) >= 0)
			{
				BusyFlag flag = new BusyFlag() {};
				boolean[] loading = { true };
				RequestDispatcher dispatcher = AppContext.getDispatcher();
				dispatcher.submit(new Request(link,
					Command.CommandType.RETRIEVE_MODULE_INFO,
					new Vector<Object>(Arrays.asList(PortKey.getDefault())),
					(s, reply) ->
					{
						if (reply.getResultCode() == 0)
						{
							value[0] = ((ModuleInfo)reply.getPayload()).getModuleId();
						}
						flag.markFree(loading);
					}));
				flag.waitWhileBusyTimeout(loading, 9000);
			}
			String moduleName = link.getInterfaceName();
			if (moduleName != null && !moduleName.isEmpty())
			{
				// An ID of 0 (no reply, a failed reply or older firmware) is derived from the
				// interface name instead.
				if (value[0] == 0)
				{
					// Derive the module ID from the interface name.
					value[0] = ModuleCodes.parseCpuCode(moduleName);
				}
			}
			else
			{
				// An empty interface name is reported as "Service" with whatever ID the reply
				// gave, possibly 0.
				moduleName = "Service";
			}
			onVersionReceived(value[0], moduleName);
		}
	}

	/**
	 * Requests the module information.
	 * @param key Port key.
	 * @param moduleId Module ID.
	 * @param deviceName Device name.
	 */
	public void requestModuleVersion(PortKey key, int moduleId, String deviceName)
	{
		ProjectLink link = moduleSupplier.get();
		Vector<Object> parameters = new Vector<>();
		parameters.add(key);
		parameters.add(moduleId);

		// Check if the module info is needed for this module type.
		boolean controlOrComm = ModuleCodes.isCommOrControl(moduleId);
		// Modules matching a feature limitation need their version for the check in beginTask,
		// even if they are not control or comm modules.
		boolean exception = Stream.of(ModuleFeature.values())
			.anyMatch(e -> e.matchesModule(moduleId));
		Command.CommandType command = controlOrComm || exception ?
			Command.CommandType.RETRIEVE_MODULE_INFO : Command.CommandType.GET_IM_FIRMWARE_VERSION;
		RequestDispatcher dispatcher = AppContext.getDispatcher();
		dispatcher.submit(new Request(link, command, parameters,
			(s, reply) ->
			{
				if (controlOrComm || exception)
				{
					Object info = reply.getPayload();
					// Result code 1, or a parameter that is not ModuleInfo, records no version.
					boolean hasVersion = reply.getResultCode() != 1 &&
						(info instanceof ModuleInfo);
					if (hasVersion)
					{
						ModuleEntry entry = new ModuleEntry(deviceName, key, moduleId);
						versionByKey.put(entry, ((ModuleInfo)info).getVersion());
					}
					// For feature-only modules the info reply goes no further. The firmware
					// version request follows, and its reply reaches handleReply in the UI
					// thread too.
					if (!controlOrComm)
					{
						// Request firmware version from IM.
						dispatcher.submit(new Request(link, Command.CommandType.GET_IM_FIRMWARE_VERSION,
							parameters, (s2, reply2) -> SwingUtilities.invokeLater(() -> handleReply(s2, reply2))));
						return;
					}
				}
				
				// Run this in UI thread since the reply is not in UI thread.
				SwingUtilities.invokeLater(() -> handleReply(s, reply));
			}));
	}
	
	/**
	 * Begins the module loading sequence.
	 * @param entries List of selected entries.
	 * @param entry Entry that triggered this process if any.
	 * @return Task runner. Null for failed check.
	 */
	public BaseTask beginTask(LinkedList<ModuleEntry> entries, ModuleEntry entry)
	{
		// Check for missing firmware support.
		long count = versionByKey.keySet().stream()
			.filter(e ->
			{
				// A module fails the check when it has a recorded version, appears in entries, has
				// a feature table, and any feature up to its version is missing from the firmware
				// mask.
				int moduleType = e.getModuleId();
				boolean hasCode = entries.stream()
					.anyMatch(f -> f.getModuleId() == moduleType);
				if (!hasCode)
				{
					return false;
				}
				Map<String, List<ModuleFeature>> map = moduleFeatures.get(moduleType);
				if (map == null)
				{
					// Module is not checked.
					return false;
				}
				String version = versionByKey.get(e);
				List<String> keys = new ArrayList<>(map.keySet());
				Collections.sort(keys);
				// Keys compare as strings, so "10.0" sorts before "2.0". A miss selects the last
				// key below the version. With keys ["", "2.0"], version "1.5" gives -2 and index
				// 0, so only "" applies. Version "3.0" gives -3 and index 1, so both apply.
				int index = Collections.binarySearch(keys, version);
				if (index < 0)
				{
					index = -index - 2;
				}
				// firmwareInfo must be set before a module with a feature table reaches this
				// point.
				int featureFlags = firmwareInfo.getFeatureMask(moduleType);
				// peek reports each failing module with code 10. The filter keeps count() from
				// skipping the pipeline, so every failure is reported.
				return IntStream.range(0, index + 1).mapToObj(i -> map.get(keys.get(i)))
					.flatMap(features -> features.stream())
					.anyMatch(f -> !f.hasMask(featureFlags));
			}).peek(e -> 
				onOther(new DeviceEvent(e, 10))).count();
		// Any failure aborts with a code 10 event that carries no entry, and no task is launched.
		if (count > 0)
		{
			onFailure(new DeviceEvent(null,
				10));
			return null;
		}
		
		// Process modules in reverse order.
		entries.descendingIterator().forEachRemaining(e ->
		{
			e.setState(ModuleEntry.State.INITIAL);
			PortKey key = e.getPortKey();
			PortKey portKey = new PortKey(false, true, key.getGroup(), 1, 0);
			if (key.equals(portKey))
			{
				pendingModules.remove(portKey);
			}
			else
			{
				pendingModules.add(portKey);
			}
		});
		// Set before launchTask, even when an empty list makes launchTask return null. The default
		// port is always added, and loadModulesRecursive takes keys from the highest down in
		// PortKey order.
		initialized = true;

		// Add the default port.
		pendingModules.add(PortKey.getDefault());
		ProjectLink link = moduleSupplier.get();
		return launchTask(new TaskRequest(link, entries, firmwareInfo, entry, this));
	}

	/**
	 * Handles state change.
	 * @param event Event data.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		Object newValue = event.getNewValue();
		Object oldValue = event.getOldValue();
		// Equal old and new values are ignored, including both null.
		if (newValue != oldValue && (newValue == null || !newValue.equals(oldValue)))
		{
			if (event.getPropertyName().equals("Online"))
			{
				// A null new value counts as offline. Any Online change clears initialized and
				// busy.
				setOnline(newValue != null && ((Boolean)newValue).booleanValue());
				initialized = false;
				busy = false;
			}
			else if (event.getPropertyName().equals("Switch"))
			{
				// Switch values must be non-null Integers.
				onSwitch((Integer)newValue);
			}
		}
	}
	
	/**
	 * Handles an event.
	 * @param sender Event sender.
	 * @param event Event data.
	 */
	@Override
	public void onEvent(Object sender, DeviceEvent event)
	{
	 	switch (event.getCode())
	 	{
	 	case 853:
	 		// Task started.
	 		onStart(event);
            break;
	 	// 13, 11 and 904 are all progress events.
	 	case 13:
	 	case 11:
	 	case 904:
	 		// Update progress.
	 		onProgress(event);
	 		break;
	 	case 0:
	 		// Success.
	 		event.getModule().setState(ModuleEntry.State.SUCCEEDED);
	 		onSuccess(event);
	 		break;
	 	case 1:
	 		// Failure.
	 		event.getModule().setState(ModuleEntry.State.FAILED);
	 		onFailure(event);
	 		break;
	 	default:
	 		// Unknown event.
	 		onOther(event);
			break;
	 	}
	}
	
	/**
	 * Process IM information received.
	 * @param sender Object that sent this call.
	 * @param reply Reply to process.
	 */
	@Override
	public void handleReply(Object sender, Reply reply)
	{
		switch (reply.getResultCode())
		{
		// Only 1 and 903 count as rejection. Every other code, nonzero included, has its parameter
		// cast to ModuleInfo.
		case 1:
		case 903:
			onRejected();
			break;
		default:
			onModuleInfo((ModuleInfo)reply.getPayload());
		}
	}
	
	/**
	 * Checks if this dialog has been fully initialized.
	 * @return True if initialized.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Switches all pending modules and reports the groups that failed.
	 * @param initCallback Initialization callback.
	 */
	public void loadModules(Consumer<List<Integer>> initCallback)
	{
		loadModulesRecursive(new ArrayList<>(), initCallback);
	}
	
	/**
	 * Loads modules recursively.
	 * @param recoveryIds Recovery module IDs.
	 * @param callback Initialization callback.
	 */
	private void loadModulesRecursive(List<Integer> recoveryIds, Consumer<List<Integer>> callback)
	{
		// Get next port key.
		if (!pendingModules.isEmpty())
		{
			// The highest key goes first. The next request is sent only from this reply, so
			// SET_MODULE requests never overlap.
			PortKey key = pendingModules.pollLast();
			Vector<Object> v = new Vector<>();
			v.add(key);
			Request request = new Request(moduleSupplier.get(), Command.CommandType.SET_MODULE, v,
				(s, reply) ->
				{
					// Record the group of a port that failed to switch.
					if (reply.getResultCode() != 0)
					{
						recoveryIds.add(key.getGroup());
					}
					loadModulesRecursive(recoveryIds, callback);
				});
			AppContext.getDispatcher().submit(request);
			// busy is set for every request and cleared only by an Online change.
			busy = true;
		}
		else
		{
			// Runs once the set is empty. With nothing pending, the callback gets an empty list at
			// once.
			callback.accept(recoveryIds);
		}
	}
	
	/**
	 * Initiates the FTP sequence that downloads the firmware to the module.
	 * @param request Task request.
	 * @return Task runner.
	 */
	private TaskRunner launchTask(TaskRequest request)
	{
		ProjectLink link = request.getLink();
		ResponseHandler handler = request.getHandler();
		LinkedList<ModuleEntry> moduleEntries = request.getModules();
		CommResult result = new CommResult(0, moduleEntries);
		// An empty list sends 808 with the result and returns null without starting a task.
		if (moduleEntries.isEmpty())
		{
			if (handler != null)
			{
				// Signal done event.
				DeviceEvent event1 = new DeviceEvent();
				event1.setCode(808);
				event1.setData(result);
				handler.onEvent(link, event1);

				// Sign failure.
				ListIterator<ModuleEntry> i = moduleEntries.listIterator(moduleEntries.size());
				while (i.hasPrevious())
				{
					ModuleEntry entry = i.previous();
					DeviceEvent event2 = new DeviceEvent(entry, 1);
					handler.onEvent(link, event2);
				}
			}
			return null;
		}
		
		// Let the dialog know the task is starting.
		if (handler != null)
		{
			// Signal start event.
			DeviceEvent event = new DeviceEvent();
			// 853 is sent before the runner starts, matching the start case in onEvent.
			event.setCode(853);
			event.setData(result);
			handler.onEvent(link, event);
		}
		
		// Perform the task.
		TaskRunner task = new TaskRunner(request);
		task.start();
		return task;
	}
	
	/**
	 * Notifies the view of an IM status update.
	 * @param status New status.
	 */
	public void onStatus(String status)
	{
	}

	/**
	 * Called to set the link state.
	 * @param online True if link is up.
	 */
	protected abstract void setOnline(boolean online);
	
	/**
	 * Called when link switch state changes.
	 * @param state Switch state.
	 */
	protected abstract void onSwitch(int state);
	
	/** Called to report a direct connection. */
	protected abstract void onDirectConnect();
	
	/**
	 * Called to process version data received from the controller.
	 * @param moduleId Type of IM.
	 * @param moduleName Name of IM.
	 */
	protected abstract void onVersionReceived(int moduleId, String moduleName);
	
	/** Called to report data errors to the view. */
	protected abstract void onRejected();
	
	/**
	 * Called to process module information received.
	 * @param info Module information.
	 */
	protected abstract void onModuleInfo(ModuleInfo info);
	
	/**
	 * Called to report task start to the view.
	 * @param event Task start event.
	 */
	protected abstract void onStart(DeviceEvent event);

	/**
	 * Called to report progress update to the view.
	 * @param event Task progress event.
	 */
	protected abstract void onProgress(DeviceEvent event);

	/**
	 * Called to report task success to the view.
	 * @param event Task success event.
	 */
	protected abstract void onSuccess(DeviceEvent event);

	/**
	 * Called to report task failure to the view.
	 * @param event Task error event.
	 */
	protected abstract void onFailure(DeviceEvent event);

	/**
	 * Called to report unidentified event to the view.
	 * @param event Unidentified event.
	 */
	protected abstract void onOther(DeviceEvent event);
	
	/** Defines a module feature limitation. */
	private enum ModuleFeature
	{
	  	/** Denotes LBNAND support. */
	  	LBNAND(1, Arrays.asList(ModuleCodes::isSupported));
	  	
	  	/** Feature mask value. */
	 	private int mask;
	 	
	  	/** Module testers. */
		private List<Predicate<Integer>> moduleTesters;
	  	
	  	/**
		 * Constructor.
		 * @param mask Validation mask.
		 * @param moduleTesters Module testers.
		 */
		private ModuleFeature(int mask, List<Predicate<Integer>> moduleTesters)
	  	{
			this.mask = mask;
			this.moduleTesters = moduleTesters;
	  	}

		/**
		 * Checks if this feature matches a given module type.
		 * @param module Module type.
		 * @return True if the features matches the module.
		 */
		private boolean matchesModule(int module)
	  	{
			// A module matches if any tester accepts its ID.
			return moduleTesters.stream().anyMatch(e -> e.test(module));
	  	}

		/**
		 * Checks if the mask has the feature enabled.
		 * @param mask Feature mask.
		 * @return True if feature is enabled.
		 */
		private boolean hasMask(Integer mask)
		{
			// The feature is present when any of its mask bits is set in the given mask.
			return (mask & this.mask) != 0;
		}
	}
}
