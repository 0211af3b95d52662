package unnamed;

import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Send a connect request for a port key to the device and return
 * the handle and text from the reply.
 */
public class RecordQueryCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	// Parameters in order: port key, object number, reference string.
	PortKey key = (PortKey)args.get(0);
	int objnum = (Integer)args.get(1);
	String ref = (String)args.get(2);
	
	// Send the connect request
	ConnectRequest cr = new ConnectRequest(toAddress(key), objnum, ref);
	Message resp = dispatcher.send(cr);
	if (resp != null && resp instanceof ConnectResponse) {
		ConnectResponse cresp = (ConnectResponse)resp;
		if (cresp.getStatus() == 0) {
			// Success
			int handle = cresp.getHandle();
			String libinfo = cresp.getBannerText();
			// The payload is a Vector of the handle followed by the banner text.
			Vector data = new Vector();
			data.add(Integer.valueOf(handle));
			data.add(libinfo);
			reply.setPayload(data);
			reply.setCode(0);
		} else {
			// Failed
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
