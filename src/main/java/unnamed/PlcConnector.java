/*
 * Drives connecting to and disconnecting from a CPU module. connectModule starts a background
 * thread that discovers a new module, switches away from the current one, or reports the current
 * one as connected. Discovery queries the module and checks its MAC, version and idle state. It
 * may then retrieve user accounts and show a login dialog before submitting CONNECT. The outcome
 * methods reportFailure, notifyConnected, notifyDisconnected and finishConnect inform the listener
 * and release requestFlags, so a synchronous caller waiting in connectModule can return.
 */
package unnamed;

import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.data.Cpu;
import com.renlalio.data.UserAccountList;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public abstract class PlcConnector implements ActionHandler {
	private Window window;
	private ConnectionListener listener;
	private boolean connectFailed;
	/**
	 * This one-element flag array is cleared before each connect and waited on when connectModule
	 * is synchronous. Every outcome method releases it.
	 */
	private boolean[] requestFlags = new boolean[1];
	/**
	 * Builds the login dialog from the account list and CPU; when it is null, handleLoginResult
	 * shows no login prompt.
	 */
	private BiFunction<UserAccountList, Cpu, UserLoginDialog> loginDialogFactory;
	
	public PlcConnector() {
		this((accounts, cpu) -> new UserLoginDialog(accounts));
	}
	
	public PlcConnector(BiFunction<UserAccountList, Cpu, UserLoginDialog> factory) {
		// Dialogs and listener callbacks use the first active window, or null when none is active.
		this(Stream.of(Window.getWindows())
			.filter(w -> w.isActive())
			.findFirst()
			.orElse(null),
			factory);
	}
	
	public PlcConnector(Window window, BiFunction<UserAccountList, Cpu, UserLoginDialog> factory) {
		this.window = window;
		this.loginDialogFactory = factory;
	}
	
	/**
	 * Connects to a CPU on background thread to avoid blocking UI.
	 * @param cpu is the module to connect to
	 * @param synchronous is true to wait until the request completes
	 * @return true if the request completed (only known when synchronous)
	 */
	public boolean connectModule(Cpu cpu, boolean synchronous) {
		connectFailed = false;
		AppContext appContext = AppContext.getInstance();
		Cpu current = appContext.getCurrentCpu();
		
		// A remote module (location 2) that is not already current is first resolved through the
		// VPN dialog. If the dialog finds no PLC, the method returns false before any thread
		// starts.
		if (cpu != null &&  cpu != current && cpu.getLocation() == 2) {
			// Remote module: let the VPN dialog find the target PLC
			AdcUserToken token = VpnCredentialsManager.getInstance().getUserToken();
			VpnConnectDialog dialog = new VpnConnectDialog(window, token, cpu, true);
			dialog.setVisible(true);
			Cpu found = dialog.getFoundPlc();
			if (found == null)
				return false;
			
			cpu.copyFrom(found);
		}
		
		// onBeforeConnect runs on the calling thread, only for a module that is not already
		// current, and only when the headless property is not "true" in any letter case.
		if (cpu != null &&  (current == null || current != cpu) && !Boolean.toString(true).equalsIgnoreCase(System.getProperty("java.awt.headless")))
			onBeforeConnect(cpu);
		
		// The flags are cleared before the thread starts, so a quick release from an outcome
		// method cannot be wiped out by a later clear.
		clearRequestFlags(requestFlags);
		new Thread(() -> {
			// With no current module, cpu is discovered. A current module that differs from cpu is
			// disconnected first; when cpu is null, that disconnect is the final step. Otherwise,
			// whether cpu is already current or both are null, connection is reported at once.
			if (cpu != null && current == null)
				discoverModule(cpu);
			else if (current != null && !current.equals(cpu))
				switchModule(current, cpu);
			else
				notifyConnected(current);
		}, "Discover Single PLC").start();
		
		if (synchronous)
			waitForRequests(requestFlags);
		
		// notifyConnected, notifyDisconnected and finishConnect set this to true, while
		// reportFailure leaves it false. Without synchronous, the thread may not have finished
		// yet.
		return this.connectFailed;
	}
	
	protected void switchModule(Cpu current, Cpu requested) {
		// Start the switching session by ending the current session
		RequestQueue.getInstance().submit(new ModuleRequest(current, Event.RequestKind.DISCONNECT, null,
			(request, response) -> {
				// The session is removed before the status is checked, so it is dropped even when
				// DISCONNECT reports an error.
				RequestDispatcher.removeSession(current);

				// A remote module also needs its VPN closed
				if (current.getLocation() == 2) {
					// Any VPN disconnect error is ignored so the switch continues.
					try {
						VpnManager.getInstance().disconnect();
					}
					catch (Exception e) {
						// EMPTY
					}
				}

				int status = response.getStatus();
				// A nonzero status is passed to disconnectFinished, but the switch still goes on.
				if (status != 0)
					notifyError(current, status);
				if (requested == null) {
					// No more connections in this session, DISCONNECTED
					setCurrentUser((UserAccountList) null);
					notifyDisconnected(current);
				}
				else {
					discoverModule(requested);
				}
			}
		));
	}
	
	protected boolean prepareModule(Cpu requested) {
		ModuleQuery query = ModuleQuery.getInstance();
		List<Cpu> found = query.queryModules(requested, true, requested.isSingleMode(), null);
		// An empty MAC, or one made only of zeros and spaces such as "000000", becomes empty and
		// disables the MAC comparison.
		String mac = requested.getMacAddress().replaceAll("^[0 ]*$", "");
		Cpu responder;
		
		// If MAC required and does not match responder, fail that response
		if (found.isEmpty() || !((responder = found.get(0)).isMacCheckSkipped() || mac.isEmpty() ||
			responder.getMacAddress().equals(mac))) {
			// Status 600 covers both no reply and a responder with a different MAC, unless that
			// responder skips the MAC check.
			reportFailure(requested, 600);
			return false;
		}
		if (responder.getVersionCode() > 16777216) {
			reportFailure(requested, 10);
			return false;
		}
		
		// Take over the responder's details, then verify PLC is idle before sending requests
		requested.copyFrom(responder);
		// The idle check runs after copyFrom so that it uses the responder's details; a CPU that
		// is not idle fails with 11.
		if (!query.isModuleIdle(requested)) {
			reportFailure(requested, 11);
			return false;
		}
		return true;
	}
	
	protected void discoverModule(Cpu requested) {
		if (!prepareModule(requested))
			return;
		// When a user file exists, accounts are fetched first and the flow continues in
		// handleLoginResult on reply. Otherwise the session status is set to 1 and CONNECT is sent
		// directly.
		if (ModuleQuery.getInstance().hasUserFile(requested)) {
			RequestQueue.getInstance().submit(new ModuleRequest(requested, Event.RequestKind.RETRIEVE_USERS, null,
				(request, response) -> handleLoginResult(response.getStatus(),
					(UserAccountList) response.getPayload(), requested)
			));
		}
		else {
			updateSessionStatus(requested, 1);
			connectSession(requested);
		}
	}
	
	/**
	 * If Security enabled, logs in current user 
	 * @param userAccounts shows current user and list of possible user names
	 */
	protected void handleLoginResult(int status, UserAccountList userAccounts, Cpu requested) {
		// The dialog is shown only after a successful retrieval with security on and no user
		// logged in. Afterwards, a logged-in user gives 0, a cancelled dialog gives 801, and
		// anything else gives 13.
		if (status == 0 && userAccounts != null && userAccounts.isSecurityEnabled() &&
			userAccounts.getCurrentUser() == null && loginDialogFactory != null) {
			UserLoginDialog loginDialog = loginDialogFactory.apply(userAccounts, requested);
			loginDialog.setVisible(true);
			status = userAccounts.getCurrentUser() != null ? 0
				: loginDialog.isCancelled() ? 801 : 13;
		}
		
		if (status == 0)
			setCurrentUser(userAccounts);
		else
			updateSessionStatus(requested, status);
		
		// Status 13 ends in notifyConnected without sending CONNECT, and 801 is a failure. Any
		// other nonzero status, such as a retrieval error, still falls through to connectSession.
		if (status == 801)
			reportFailure(requested, status);
		else if (status == 13)
			notifyConnected(requested);
		else
			connectSession(requested);
	}
	
	protected void connectSession(Cpu requested) {
		// The CONNECT payload carries the module's connect mode and the subclass's request flags.
		RequestQueue.getInstance().submit(new ModuleRequest(requested,
			Event.RequestKind.CONNECT,
			new Vector<>(Arrays.asList(new Integer[] { requested.getConnectMode(), getRequestFlags() })),
			(request, response) -> {
				int status = response.getStatus();
				// Status 2 is handled like success, and the payload must then hold seven entries
				// in the order read below.
				if (status == 0 || status == 2) {
					Vector<Object> info = (Vector<Object>) response.getPayload();
					requested.setCpuModuleId((Integer) info.get(0));
					requested.setConnectionId((Integer) info.get(1));
					requested.setMaxReadSize((Integer) info.get(2));
					requested.setMaxWriteSize((Integer) info.get(3));
					requested.setMaxTagCount((Integer) info.get(4));
					requested.setSupportedFeatures((int[]) info.get(5));
					requested.setSecurityLevel((Integer) info.get(6));
					finishConnect(requested);
				}
				else {
					// Status 905 also drops the dispatcher session before the failure is reported.
					if (status == 905)
						RequestDispatcher.removeSession(requested);
					reportFailure(requested, status);
				}
			}
		));
	}
	
	protected void onBeforeConnect(Cpu requestedModule) {
		// EMPTY
	}
	
	protected void notifyError(Cpu requestedModule, int status) {
		if (listener != null)
			listener.disconnectFinished(window, requestedModule, status);
	}
	
	protected void setCurrentUser(UserAccountList accounts) {
		AppContext.getInstance().setCurrentUser(accounts);
	}
	
	protected void updateSessionStatus(Cpu requestedModule, int status) {
		// Statuses 801 and 13 clear the current user; any other status installs a new
		// UserAccountList(0).
		AppContext.getInstance().setCurrentUser(status == 801 ||
			status == 13 ? null : new UserAccountList(0));
	}
	
	protected void reportFailure(Cpu requestedModule, int status) {
		if (listener != null)
			listener.connectFinished(window, requestedModule, status);
		releaseRequests(requestFlags);
	}
	
	protected void notifyDisconnected(Cpu requestedModule) {
		connectFailed = true;
		if (listener != null)
			listener.disconnectFinished(window, requestedModule, 0);
		releaseRequests(requestFlags);
	}
	
	protected void notifyConnected(Cpu requestedModule) {
		connectFailed = true;
		if (listener != null)
			listener.connectFinished(window, requestedModule, 0);
		releaseRequests(requestFlags);
	}
	
	protected void finishConnect(Cpu requestedModule) {
		connectFailed = true;
		// Only a completed CONNECT makes the module the application's current CPU.
		AppContext.getInstance().setCurrentCpu(requestedModule);
		if (listener != null)
			listener.connectFinished(window, requestedModule, 0);
		releaseRequests(requestFlags);
	}
	
	/**
	 * @return flags sent with the CONNECT request
	 */
	protected abstract int getRequestFlags();
}
