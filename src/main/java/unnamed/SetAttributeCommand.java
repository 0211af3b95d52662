package unnamed;

import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Send a set-attribute request for a port key to the device.
 */
public class SetAttributeCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply(1);
	Vector args = (Vector)request.getParams();
	PortKey key = (PortKey)args.get(0);
	int handle = (Integer)args.get(1);
	// Parameters in order: port key, handle, reference string.
	String ref = (String)args.get(2);
	
	// Send the request to the device
	SetAttrRequest sr = new SetAttrRequest(toAddress(key), handle, ref);
	Message resp = dispatcher.send(sr);

	// instanceof is false for null, so with no reply the code passed to the constructor is what
	// gets sent.
	if (resp instanceof SetAttrResponse) {
		SetAttrResponse sresp = (SetAttrResponse)resp;
		if (sresp.getStatusCode() == 0)
			reply.setCode(0);
		else
			reply.setCode(1);
	} 
	
	sendReply(reply);
}

}
