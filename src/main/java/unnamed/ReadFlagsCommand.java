/*
 * Reads one flags item from the device; the request param is a single integer, not a Vector, and
 * is narrowed to a byte.
 */
package unnamed;

import java.util.Vector;

/**
 * Read general flags data from the device.
 */
public class ReadFlagsCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	reply.setCode(1);
	Vector data = null;  
	int item = (Integer)request.getParams();
	FlagsRequest fr = new FlagsRequest((byte)item);
	
	// Send read request to the device
	Message resp = dispatcher.send(fr);
	if (resp instanceof FlagsResponse) {
		FlagsResponse frresp = (FlagsResponse)resp;
		int type = frresp.getStatusCode();
		// Status 0 and 1 both return a payload of a leading 0, the major version, the minor
		// version and the raw bytes; status 1 gives code 700, status 2 gives 701 with no payload,
		// and others keep 1.
		if (type == 0 || type == 1) {
			byte hvers = frresp.getVersionMajor();
			byte lvers = frresp.getVersionMinor();
			byte[] pload = frresp.getPayload();
			data = new Vector();
			data.add(Integer.valueOf(0));
			data.add(Integer.valueOf(hvers));
			data.add(Integer.valueOf(lvers));
			data.add(pload);
			reply.setPayload(data);
		} else if (type == 2) {
			reply.setCode(701);
		}
		
		if (type == 0)
			reply.setCode(0);
		else if (type == 1)
			reply.setCode(700);
	}
	
	sendReply(reply);
}

}
