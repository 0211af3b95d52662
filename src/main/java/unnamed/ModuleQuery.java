package unnamed;

import com.renlalio.comm.data.Cpu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.Timer;

/**
 * Searches for modules on the network and sends requests to them.
 */
public class ModuleQuery {
	
	/**
	 * Lazily created singleton. Subclasses can replace it through this protected field.
	 */
	protected static ModuleQuery instance;
	
	public static synchronized ModuleQuery getInstance() {
		return instance != null ? instance : (instance = new ModuleQuery());
	}
	
	protected ModuleQuery() {
		// EMPTY
	}
	
	/**
	 * Searches for a specified PLC, or for all PLCs when no source is given
	 * @param source (if non-null) is the module searched for; null means search all modules
	 * @param strict updates the source with the result of the search
	 * @param singleMode matches responses by MAC address
	 * @param tasks (if non-null) also receives each reply
	 * @return the matching module, or all received modules when source is null
	 */
	public List<Cpu> queryModules(Cpu source, boolean strict, boolean singleMode, ReplyHandler tasks) {
		return queryModulesWithTimer(source, null, strict, singleMode, tasks);
	}
		
	public List<Cpu> queryModulesWithTimer(Cpu source, Timer timer, boolean strict, boolean singleMode,
		ReplyHandler tasks) {
		List<Cpu> output = new ArrayList<>();
		Vector<Cpu> received = new Vector<>();
		
		// Keeps every non-null payload before forwarding the reply to the caller's handler.
		ReplyHandler tasks2 = (tasks != null) ?
			(r, m) -> {
				Cpu plc = (Cpu) m.getPayload();
				
				if (plc != null)
					received.add(plc);
				tasks.handleReply(r, m); 
			} :
			(r, m) -> {
				Cpu plc = (Cpu) m.getPayload();
				
				if (plc != null)
					received.add(plc);
			};
			
		Transport.execute(buildRequests(source, timer, strict, singleMode, true),
			c -> new DiscoverViaEnetRequest(c.getHost(), c.getPort()),
			tasks2);
		
		if (source != null) {
			// Compare all received to the requester
			for (int i = 0; i < received.size(); ++i) {
				Cpu resp = received.get(i);
				
				// This uses source.isSingleMode(), not the singleMode argument.
				if (source.isSingleMode()) {
					// Compare all PLCs against MAC, stop at an exact module match
					if (resp.getMacAddress().compareTo(source.getMacAddress()) != 0)
						continue;
					
					// A later MAC match replaces an earlier one. Matching base and module indexes
					// stops the search. Otherwise the last MAC match is kept.
					output.clear();
					output.add(resp);
					if (source.getModuleIndex() == resp.getModuleIndex() && 
						source.getBaseIndex() == resp.getBaseIndex()) {
						break;
					}
				}
				else {
					// The first reply takes the source's IP, UDP port and MAC-check flag, so a
					// later copyFrom keeps the caller's addressing.
					resp.setIpAddress(source.getIpAddress());
					resp.setUdpPort(source.getUdpPort());
					resp.setMacCheckSkipped(source.isMacCheckSkipped());
					
					// First module that responds
					output.add(resp);
					break;
				}
			}
			
			// With no replies, the state becomes 9 for location 2, otherwise 2. Replies without a
			// match leave source unchanged.
			if (strict) { 
				if (received.isEmpty())
					source.setConnectionState((source.getLocation() == 2) ? 9 : 2);
				else if (!output.isEmpty())
					source.copyFrom(output.get(0));
			}
		}
		else // Return all received when not specifying address
			output = received;
		// With a null source, this returns the received list itself.
		return output;
	}
	
	/**
	 * Attempts to set config for a specified Comm module
	 * @param requester is the Comm module we want to configure
	 * @param source is the module the request is sent to
	 * @param settings indicates which settings should be updated
	 * @return 0 (success), 8 (no reply), otherwise the module's status (15 for status 1 or 2)
	 */
	public synchronized int sendModuleConfig(Cpu requester, Cpu source, int settings, int type)
	{
		return Transport.execute(buildRequests(source, null, false, source.isSingleMode(), false),
			conn -> writeModuleSettings(conn, requester, settings, type));
	}
	
	/**
	 * Attempts to set module name for a specified Comm module
	 * 
	 * @param source = target module
	 * @param name = new name for the Communication module
	 * @return 0 (name was assigned), 1 (assign failed), 8 (no reply)
	 */
	public synchronized int sendModuleName(Cpu source, String name)
	{
		return Transport.execute(buildRequests(source, null, false, source.isSingleMode(), false),
			conn -> writeModuleName(conn, source, name));
	}

	/**
	 * Checks whether the PLC has user.dat (user security file) loaded.
	 * @return true if user.dat file was found in PLC file system
	 */
	public boolean hasUserFile(Cpu source) {
		// Up to 3 exchanges while the reply is not a ReadUserFileResponse. Only status 0 counts as
		// found.
		return Transport.execute(buildRequests(source, null, true, source.isSingleMode(), false), c -> {
			int retries = 0;
			ReadUserFileRequest request = new ReadUserFileRequest("C:\\fw_image\\user.dat");
			
			do {
				Message m = c.exchange(request);
				if (m instanceof ReadUserFileResponse) {
					return ((ReadUserFileResponse) m).getStatus() == 0 ? 0 : 1;
				}
				++retries;
			} while (retries < 3);
			
			return 1;
		}) == 0;
	}
	
	/**
	 * Checks whether the PLC is in idle state.
	 * @return true if CPU is in idle state
	 */
	public boolean isModuleIdle(Cpu source) {
		// Passes when bit 31 of the system status the response reports is clear.
		return checkCpuStatus(source, qr -> (qr.getSystemStatus() & 0x80000000) == 0);
	}
	
	/**
	 * At most 2 attempts, one second apart. A null reply retries. A reply of the wrong type ends
	 * with failure.
	 */
	private boolean checkCpuStatus(Cpu source, Function<GetSystemStatusResponse, Boolean> statusCheck) {
		return Transport.execute(buildRequests(source, null, true, source.isSingleMode(), false), c -> {
			int retries = 0;
			GetSystemStatusRequest request = new GetSystemStatusRequest((short) 0, (short) 0);
			
			do {
				if (retries > 0) {
					try {
						// Wait a second before next send
						Thread.sleep(1000L);
					}
					catch (Exception e) {
						ErrorLogger.logException(e);
						// interrupted: keep the interrupt and send no retry
						Thread.currentThread().interrupt();
						break;
					}
				}
				
				Message m = c.exchange(request);
				if (m != null) {
					if (!(m instanceof GetSystemStatusResponse)) {
						ErrorLogger.log(ErrorLogger.WARNING, "Wrong CPU status message received, " +
							m.getMessageType() + "/" + m.getSubtype());
						break;
					}
					
					if (statusCheck.apply((GetSystemStatusResponse) m))
						return 0;
				}
				
				++retries;
			} while (retries < 2);
			
			return 1;
		}) == 0;
	}
	
	/**
	 * The retry count is given only to the serial broadcast transport.
	 */
	protected int getRetryLimit() {
		return 10;
	}

	protected int getDefaultStatusFlags() {
		return 0;
	}

	protected int getDefaultSubFlags() {
		return 0;
	}

	/**
	 * Single mode uses serial transport for broadcast, otherwise the source's module index. A null
	 * source, or a non-strict, non-broadcast, location 0 request on a nonzero interface, uses
	 * discovery transports. Everything else is unicast UDP to the source.
	 */
	private List<? extends Transport<?, ?>> buildRequests(Cpu source,
		Timer timer, boolean strict, boolean singleMode, boolean isBroadcast) {
		List<? extends Transport<?, ?>> requests;
		if (singleMode) {
			requests = isBroadcast
				? Arrays.asList(new SerialTransport(getDefaultStatusFlags(),
					getDefaultSubFlags(), getRetryLimit(), timer))
				: Arrays.asList(new ModuleTransport(source.getModuleIndex(),
					1,
					source.getResponseTimeout(), timer, false));
		}
		else if (source == null || (!strict && !isBroadcast && source.getLocation() == 0
			&& source.getInterfaceIndex() != 0)) {
			requests = TransportFactory.create(DiscoveryTransport.class, timer);
		}
		else {
			requests = Arrays.asList(new UdpTransport(source.getLocalAddress(),
				source.getIpAddress(), source.getUdpPort(), source.getResponseTimeout(), timer, false));
		}
		return requests;
	}
	
	private int writeModuleSettings(Connection c, Cpu source, int settings, int type) {
		String mac = source.getMacAddress();
		String ip = source.getConfigIp(settings);
		String netmask = source.getConfigNetmask(settings);
		String gate = source.getConfigGateway(settings);
		int flag = source.isConfigFlagSet(settings)? 1: 0;
		String host = source.getConfigHost(settings);
		String resp = source.getConfigResponder(settings);
		
		Message response = c.exchange(
			new PopulateIpMcastRequest(ip, netmask, gate, mac, (byte)flag, host, resp, settings, type));
		// Stays 8 when no reply arrives.
		int status = 8;
		
		// Reads replies until success, or until receive returns null or is unsupported. Statuses 1
		// and 2 become 15, and the last failing status is kept.
		while (response != null) {
			if (response instanceof SetupIpMcastResponse) {
				SetupIpMcastResponse cast = (SetupIpMcastResponse) response;
				if ((status = cast.getConnStatus()) == 0)
					break; // Success code
				else if (status == 1 || status == 2)
					status = 15;
			}
			
			try {
				response = c.receive();
			}
			catch (UnsupportedOperationException e) {
				response = null;
			}
		}
		
		// The connection is closed on every path.
		c.close();
		return status;
	}
	
	/**
	 * @return 0 if setting the name succeeded, otherwise error
	 */
	private int writeModuleName(Connection c, Cpu source, String newName) {
		String mac = source.getMacAddress();
		
		Message m = c.exchange(
			new SetCpuVariableRequest(mac, (byte) 1, newName));
		int status = 8;
		
		// At most 1024 replies. A value of 0 records failure but keeps reading, so a later 1 still
		// succeeds.
		for (int index = 0; index < 1024 && m != null; ++index)
		{
			if (m instanceof SetCpuVariableResponse)
			{	
				byte nStatus = ((SetCpuVariableResponse)m).getValue();
				if (nStatus == 1)
				{
					status = 0; 
					break;
				}
				else if (nStatus == 0)
				{
					status = 1;
				}
			}
			
			try
			{
				m = c.receive();
			}
			catch (UnsupportedOperationException e)
			{
				m = null;
			}
		}
		
		c.close();
		return status;
	}
}
