package unnamed;

import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Send a write request for a port key to the device and return the
 * value from the reply.
 */
public class WriteValueCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	// Parameters in order: port key, variable number, variable name, value.
	PortKey key = (PortKey)args.get(0);
	int varn = (Integer)args.get(1);
	String vname = (String)args.get(2);
	int dvalue = (Integer)args.get(3);

	// Send the request to the device
	WriteRequest wr = new WriteRequest(toAddress(key), dvalue, varn, vname);
    Message resp = dispatcher.send(wr);
    if (resp != null && resp instanceof WriteResponse) {
    	WriteResponse wresp = (WriteResponse)resp;
    	if (wresp.getStatusCode() == 0) {
    		// Acknowledged
    		int value = wresp.getValue();
    		// The payload is a one-element Vector holding the value the device returned.
    		Vector data = new Vector();
    		data.add(Integer.valueOf(value));
    		reply.setPayload(data);
    		reply.setCode(0);
    	} else {
    		// Failed
			reply.setCode(1);
		}
		sendReply(reply);
		return;
    }
    
    // Failed or timed out
    reply.setCode(1);
    sendReply(reply);
}

}
