package unnamed;

import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Send a clear-attribute request for a port key to the device.
 */
public class ClearAttributeCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	PortKey key = (PortKey)args.get(0);
	int handle = (Integer)args.get(1);
	// Parameters in order: port key, handle, reference string.
	String ref = (String)args.get(2);

	// Send the request to the device
	ClearAttrRequest areq = new ClearAttrRequest(toAddress(key), handle, ref);
    Message resp = dispatcher.send(areq);
    // Success is read from an AccessResponse. Any other type or no reply gives code 1.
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
