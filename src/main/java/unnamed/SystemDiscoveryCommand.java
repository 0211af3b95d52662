package unnamed;

import java.nio.ByteBuffer;

/**
 * Start the system discovery of a CPU with older firmware (START_SYSTEM_DISCOVERY), or ask
 * whether it has ended (GET_SYSTEM_DISCOVERY_STATUS), with the SDT module control message of
 * subtype START or STATUS (payload: the subtype short at 0, 12 bytes in all). The CPU answers
 * with a code: for the start 0 when it started, for the status 0 once the discovery has ended.
 * No parameters.
 */
public class SystemDiscoveryCommand extends BaseCommand {

public static final int START = 1;
public static final int STATUS = 2;

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply(1);
	boolean start = request.getKind() == Command.CommandType.START_SYSTEM_DISCOVERY;
	byte[] payload = ByteBuffer.allocate(12).putShort((short)(start ? START : STATUS)).array();
	// Send the request to the device
	Message resp = dispatcher.send(new ModuleControlRequest(new int[0], payload));
	// The start gives 0 or 1; the status gives 0 with the CPU's code (0 = ended). Another message
	// or no answer gives 1.
	if (resp instanceof ModuleCodeResponse) {
		int code = ((ModuleCodeResponse)resp).getCode();
		if (start) {
			reply.setCode(code == 0 ? 0 : 1);
		} else {
			reply.setCode(0);
			reply.setPayload(Integer.valueOf(code));
		}
	}
	sendReply(reply);
}

}
