package unnamed;

import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Send an access request for a port key to the device.
 */
public class AccessCheckCommand extends BaseCommand {
	
/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	PortKey key = (PortKey)args.get(0);
	// Parameters in order: port key, handle, reference string.
	int handle = (Integer)args.get(1);
	String ref = (String)args.get(2);
	
	// Send the request to the device
	AccessRequest areq = new AccessRequest(toAddress(key), handle, ref);
	
	Message resp = dispatcher.send(areq);
	// Code 0 only when an AccessResponse has status 0. Every other outcome, including no reply,
	// gives 1.
	if (resp != null && resp instanceof AccessResponse) {
		AccessResponse aresp = (AccessResponse)resp;
		if (aresp.getStatusCode() == 0)
			reply.setCode(0);
		else
			reply.setCode(1);
		sendReply(reply);
		return;
	}
	
	// Failed or timed out
	reply.setCode(1);
	sendReply(reply);
}

}
