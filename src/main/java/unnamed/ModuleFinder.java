package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Suche nach Verbindungen.
 */
public class ModuleFinder {
	/**
	 * Instanz dieses Dienstes.
	 */
	protected static ModuleFinder instance;

	/**
	 * Liefert die Dienstinstanz.
	 *
	 * @return Dienstinstanz
	 */
	public static synchronized ModuleFinder getInstance() {
		/*
		 * Falls noch keine Instanz vorhanden ist, legen wir sie neu an.
		 */
		return instance != null ? instance : (instance = new ModuleFinder());
	}

	/**
	 * Protected so a subclass can replace the discovery defaults and be stored in instance.
	 */
	protected ModuleFinder() {}

	/**
	 * Discovers modules and, if requested, updates selectedLinkInfo with the found
	 * module information.
	 *
	 * @param selectedLinkInfo
	 *            the selected link to find the module info, or null to return all discovered modules
	 * @param bReturnFirst
	 *            flag whether selectedLinkInfo is updated with the result of the discovery
	 * @param bLocalOnly
	 *            flag to search local USB devices
	 * @param r the handler that additionally receives every reply of the discovery, may be null
	 * @return the discovered modules
	 */
	public List<ProjectLink> findModules(ProjectLink selectedLinkInfo, boolean bReturnFirst, boolean bLocalOnly,
			ReplyHandler r) {
		// Same as the full overload, without a blocking timer.
		return findModules(selectedLinkInfo, null, bReturnFirst, bLocalOnly, r);
	}

	/**
	 * Discovers modules and, if requested, updates selectedLinkInfo with the found
	 * module information.
	 *
	 * @param selectedLinkInfo
	 *            the selected link to find the module info, or null to return all discovered modules
	 * @param blockingTimer
	 *            the timer passed to the devices
	 * @param bReturnFirst
	 *            flag whether selectedLinkInfo is updated with the result of the discovery
	 * @param bLocalOnly
	 *            flag to search local USB devices
	 * @param r the handler that additionally receives every reply of the discovery, may be null
	 * @return the discovered modules
	 */
	public List<ProjectLink> findModules(ProjectLink selectedLinkInfo, Timer blockingTimer, boolean bReturnFirst,
			boolean bLocalOnly, ReplyHandler r) {
		List<ProjectLink> sysModules = new ArrayList<>();
		boolean bSelected = selectedLinkInfo != null;

		// this is to receive the discovered responses.
		final Vector<ProjectLink> vReceivedModules = new Vector<>();

		/* Incoming reply from the device ;
		 *
		 * A non-null payload is a module that responded to the
		 * discovery request; it is added to the list of found modules.
		 */
		ReplyHandler replyHandler = (code, reply) -> {
			// Only non-null payloads count as found modules. Every reply, even an empty one, is
			// still passed on to r.
			ProjectLink module = (ProjectLink) reply.getPayload();

			if (module != null) {
				vReceivedModules.add(module);
			}

			// Call the caller's same method, if provided.
			if (r != null) {
				r.handleReply(code, reply);
			}
		};

		// Discovery always builds with bDiscover true. A USB search uses the UsbScanner, a search
		// with a target uses one UdpDevice, and a search without a target uses the devices from
		// SocketDeviceBase.create.
		List<? extends DeviceBase<?, ?>> devices = buildDevices(selectedLinkInfo, blockingTimer, bReturnFirst,
				bLocalOnly, true);

		// Each device gets its own discover request carrying its group and base number, and all
		// replies go to replyHandler.
		DeviceBase.dispatchAll(devices, (item) ->
			new DiscoverViaEnetRequest(item.getGroupNumber(), item.getBaseNumber()), replyHandler);

		/*
		 * Pick the matching module out of the discovered responses.
		 */

      boolean bFoundOne = false;
		// Runs only when a link was selected. Without one, all replies are returned unfiltered.
		for (int i = 0; bSelected && i < vReceivedModules.size(); i++) {
			final ProjectLink discoveredInfo = vReceivedModules.get(i);

			if (selectedLinkInfo.isUsbPort()) {
				// For USB the MAC decides the match. The USB id and bandwidth only decide whether
				// the search may stop early.
				if (discoveredInfo.getMacAddress().compareTo(selectedLinkInfo.getMacAddress()) == 0) {
					sysModules.clear();
					sysModules.add(discoveredInfo);

					bFoundOne = selectedLinkInfo.getUsbId() == discoveredInfo.getUsbId() &&
							selectedLinkInfo.getBandwidth() == discoveredInfo.getBandwidth();

					// An exact match ends the search; otherwise the last MAC match is kept.
					if (bFoundOne) {
						break;
					}
				}
			} else {
				/*
				 * Keep the ip, port and sim mode of the selected link, accept the first one
				 */
				discoveredInfo.setAccessIpAddress(selectedLinkInfo.getAccessIpAddress());
				discoveredInfo.setPortNumber(selectedLinkInfo.getPortNumber());
				discoveredInfo.setSimMode(selectedLinkInfo.isSim());

				sysModules.add(discoveredInfo);
				break;
			}
		}

		if (bSelected) {
			if (bReturnFirst) {
				// With no reply at all, the status becomes 9 for link kind 2 and 2 otherwise, and
				// an empty list is returned.
				if (vReceivedModules.isEmpty()) {
					selectedLinkInfo.setStatus(
					      selectedLinkInfo.getLinkKind() == 2 ? 9 : 2);
					return sysModules;
				}

				// When USB replies exist but none has the MAC, the list is empty and
				// selectedLinkInfo stays unchanged.
				if (!sysModules.isEmpty()) {
					/*
					 * If we have a module, update the selected link with the discovered one.
					 */
					selectedLinkInfo.copyFrom(sysModules.get(0));
				}
			}
		} else {
			// Returns the received vector itself, holding every non-null payload in arrival order.
			sysModules = vReceivedModules;
		}

		return sysModules;
	}

	/**
	 * Sends a write config request for the module target through the link selectedLinkInfo.
	 *
	 * @param target the module whose config is written
	 * @param selectedLinkInfo the link the request is sent through
	 * @param slotNumber the slot number to set the config values to
	 * @param index the index sent with the request
	 * @return the result code of the write config operation
	 */
	public synchronized int writeModuleConfig(final ProjectLink target, final ProjectLink selectedLinkInfo,
	      final int slotNumber, final int index) {
		// bReturnFirst and bDiscover are false here. A network link with link kind 0 and an
		// effective type other than 0 therefore goes through the devices from
		// SocketDeviceBase.create, not through UdpDevice.
		final List<? extends DeviceBase<?, ?>> devices = buildDevices(selectedLinkInfo, null, false,
				selectedLinkInfo.isUsbPort(), false);

		return DeviceBase.dispatchAll(devices, (item) ->
			writeConfigMessage(item, target, slotNumber, index));
	}

	/**
	 * Send a WRITE_LABEL request to the module specified in the argument ProjectLink.
	 *
	 * @param selectedLinkInfo
	 *            the selected link information of the module.
	 * @param str
	 *            the input string of the new label.
	 * @return the result code produced.
	 */
	public synchronized int writeModuleLabel(final ProjectLink selectedLinkInfo, final String str) {
		final List<? extends DeviceBase<?, ?>> devices = buildDevices(selectedLinkInfo, null, false,
				selectedLinkInfo.isUsbPort(), false);

		return DeviceBase.dispatchAll(devices, (item) ->
			writeLabelMessage(item, selectedLinkInfo, str));
	}

	/**
	 * Asks whether the CPU reports a ready status.
	 *
	 * @param selectedLinkInfo
	 *            the link the cpu status is requested through.
	 * @return <code>true</code> if is ready, <code>false</code> otherwise.
	 */
	public boolean isCpuReady(final ProjectLink selectedLinkInfo) {
		final List<? extends DeviceBase<?, ?>> devices = buildDevices(selectedLinkInfo, null, true,
				selectedLinkInfo.isUsbPort(), false);

		// the worker returns 0 if the cpu is ready, -1 otherwise
		return DeviceBase.dispatchAll(devices, (item) -> {
			// The CPU counts as ready when bit 31 of its status is clear. A null reply is retried
			// once after a one-second pause. A reply of another type ends the attempts with -1.
			final CpuStatusRequest request = new CpuStatusRequest((short) 0, (short) 0);

			// try twice if no ready status was received
			for (int numRetry = 0; numRetry < 2; numRetry++) {
				if (numRetry > 0) {
					try {
						Thread.sleep(1000L); // wait a second and try again
					} catch (Exception e) {
						AppLog.logException(e);
						// interrupted: keep the interrupt and send no retry
						Thread.currentThread().interrupt();
						break;
					}
				}

				// send the cpu status request and read the reply
				Message msg = item.send(request);
				if (msg != null) {
					if (!(msg instanceof CpuStatusReply)) {
						// wrong message type received -> fail
						AppLog.log(AppLog.WARNING, "Wrong CPU status message received, " + msg.getCode() + "/" +
								msg.getSubCode());
						break;
					}

					// look at reply to see what the current cpu status is
					if ((((CpuStatusReply) msg).getCpuStatus() & 0x80000000) == 0) {
						return 0;
					}
				}
			}

			return -1;
		}) >= 0;
	}

	/**
	 * Chooses the transport. On USB, discovery uses the scanner and other messages use the
	 * target's USB device, so the target must not be null there. On a network with a known target,
	 * a single UdpDevice is used when returning the first result, discovering, when the link kind
	 * is not 0, or when the effective type is 0. Otherwise the devices from
	 * SocketDeviceBase.create are used.
	 */
	private List<? extends DeviceBase<?, ?>> buildDevices(final ProjectLink target, final Timer blockingTimer,
	      final boolean bReturnFirst, final boolean bLocalOnly, final boolean bDiscover) {
		List<? extends DeviceBase<?, ?>> devices;

		if (bLocalOnly) {
			if (bDiscover) { // Discover uses the USB scanner.
				devices = Arrays.asList(new UsbScanner(getGroupNumber(), getBaseNumber(), getMaxRetries(),
						blockingTimer));
			} else { // Other messages use the USB device of the target.
				devices = Arrays.asList(new UsbDevice(target.getUsbId(), 1, target.getGroupCount(),
						blockingTimer, false));
			}
      } else if (target != null && (bReturnFirst || bDiscover || target.getLinkKind() != 0 ||
				target.getEffectiveType() == 0)) {
			// Messages for a known target use the UDP device.
			devices = Arrays.asList(new UdpDevice(target.getSlotsPerGroup(), target.getAccessIpAddress(),
					target.getPortNumber(), target.getGroupCount(), blockingTimer, false));
		} else {
			devices = SocketDeviceBase.create(NetworkDevice.class, blockingTimer);
		}

		return devices;
	}

	/**
	 * @return the value passed to the USB discovery scanner (default is 10).
	 */
	protected int getMaxRetries() {
		return 10;
	}

	/**
	 * @return the group number to be set for discovery (default is 0).
	 */
	protected int getGroupNumber() {
		return 0;
	}

	/**
	 * @return the base number to be set for discovery (default is 0).
	 */
	protected int getBaseNumber() {
		return 0;
	}

	/**
	 * Actual worker for writing config.
	 *
	 * @param device
	 *            the device to write to.
	 * @param target
	 *            the target device that write config is destined to.
	 * @param slotNumber
	 *            the slot number.
	 * @param index
	 *            the index sent with the request.
	 * @return the result of writing config.
	 */
	private int writeConfigMessage(final Transport device, final ProjectLink target, final int slotNumber, final int index) {
		final String macAddress = target.getMacAddress();
		// 8 is returned when no SetupIpMcastResponse arrives.
		byte connection = 8;
		final String ipAddress = target.getIpAddressAt(slotNumber);
		final String subnetMask = target.getSubnetMaskAt(slotNumber);
		final String gatewayAddress = target.getGatewayAt(slotNumber);
		final byte flag = target.isDhcpAt(slotNumber) ? (byte) 1 : 0;
		final String name = target.getDisplayNameAt(slotNumber);
		final String pn = target.getCpuModelAt(slotNumber);

		// send the config request and read the reply
		Message pResp = device.send(new WriteConfigRequest(
				ipAddress, subnetMask, gatewayAddress, macAddress, flag, name, pn, slotNumber, index));

		// Read responses until a successful setup response arrives or no more responses come.
		while (pResp != null) {
			// Other message types are skipped. Status 0 ends the loop, and 1 and 2 become 15. Any
			// other non-zero status is kept and reading goes on, so the last status seen is
			// returned.
			if (pResp instanceof SetupIpMcastResponse) {
				connection = ((SetupIpMcastResponse) pResp).getConnStatus();
				if (connection == 0) {
					// On success ... we break and return our success indicator.
               break;
				}
				if (connection == 1 || connection == 2) {
					// Simplify result
					connection = 15;
				}
      }

			try {
				// read the next response from the device
				pResp = device.receive();
			} catch (UnsupportedOperationException uoe) {
				// if not supported, stop reading.
				pResp = null;
			}
		}

		// Closed after the loop whatever the result.
		device.close();

		return connection;
	}

	/**
	 * Actual worker for writing label.
	 *
	 * @param device
	 *            the device to write to.
	 * @param target
	 *            the target device that the label write is destined to.
	 * @param str
	 *            the string that mod name is to be changed to.
	 * @return the result of writing label to module.
	 */
	private int writeLabelMessage(final Transport device, final ProjectLink target, final String str) {
		final String econxServerMAC = target.getMacAddress();
      int numTries;
		// 8 remains when no WriteLabelReply arrives within 1024 messages.
		int cc = 8;

		// create the request and send it
		Message pResp;
		pResp = device.send(new WriteLabelRequest(econxServerMAC, (byte) 1, str));

		/*
		 * Read at most 1024 further responses while waiting for the label reply.
		 */
		for (numTries = 0; numTries < 1024 && pResp != null; numTries++) {
			if (pResp instanceof WriteLabelReply) {
				final byte msgStatus = ((WriteLabelReply) pResp).getLabelStatus();

				/*
				 * Positive indication
				 */
				if (msgStatus == 1) {
					cc = 0;
              break;
				}
					// Status 0 sets 1 but reading continues, so a later status 1 can still turn
					// the result into 0. Other statuses leave cc unchanged.
					if (msgStatus == 0) {
						cc = 1;
					}
			}

			// A transport that cannot receive further messages ends the loop with the current cc.
			try {
				pResp = device.receive();
			} catch (UnsupportedOperationException uoe) {
				break;
			}
		}

		device.close();

		return cc;
	}
}
