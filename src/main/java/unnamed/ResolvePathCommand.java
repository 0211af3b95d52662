package unnamed;

import java.util.Vector;

/**
 * Resolve a path on the device and return the resolved id.
 */
public class ResolvePathCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	String path = (String)args.get(0);
	// Code 1 stands when there is no reply or the reply is of another type.
	int code = 1;

	// Send request to the device
	ResolvePathRequest rv = new ResolvePathRequest(path);
	Message resp = dispatcher.send(rv);
	
	if (resp instanceof ResolvePathResponse) {
		ResolvePathResponse rvresp = (ResolvePathResponse)resp;
		// A non-zero device status maps to 802. The resolved id is returned only on status 0.
		code = (rvresp.getStatus() == 0) ? 0 : 802;
		reply.setCode(code);
		if (code == 0) {
			Vector data = new Vector();
			data.add(Integer.valueOf(rvresp.getResolvedId()));
			reply.setPayload(data);
		}
	} else {
		reply.setCode(code);
	}
	
	sendReply(reply);
}

}
