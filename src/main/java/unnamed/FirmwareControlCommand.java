package unnamed;

import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Query device firmware data.
 */
public class FirmwareControlCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	int tok = (Integer)args.get(0);
	PortKey key = (PortKey)args.get(1);
	int type = (Integer)args.get(2);
	
	// Map the entry type to the request option
	int opt = 0;
	// Type 11 maps to option 1 and type 12 to option 2. Every other type sends option 0.
	if (type == 11) {
		opt = 1;
	} else if (type == 12) {
		opt = 2;
	}
	Message resp = null;
	
	// Send the request to the device
	FirmwareControlRequest fcr = new FirmwareControlRequest(tok, (byte)key.getGroup(), 
		(byte)key.getBase(), (byte)key.getSlot(), (byte)opt);
	resp = dispatcher.send(fcr);

	// Process the reply and return data to the caller
	if (resp != null && resp instanceof FirmwareControlResponse) {
		FirmwareControlResponse fcresp = (FirmwareControlResponse)resp;
		int status = fcresp.getActionResult();
		if (status == 0) {
			reply.setCode(0);
			// The payload is a single Integer, not a Vector as in most commands.
			reply.setPayload(Integer.valueOf(fcresp.getModuleResetTime()));
		} else {
			reply.setCode(1);
		}
		sendReply(reply);
		return;
	}
	
	// No reply or unexpected reply
	reply.setCode(1);
	sendReply(reply);
}

}
