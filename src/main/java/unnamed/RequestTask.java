package unnamed;

import com.renlalio.comm.data.PortBundle;
import com.renlalio.comm.data.ProjectLink;

import java.util.Vector;

/**
 * Runs a connect request against the device and reports the reply.
 */
public class RequestTask implements Runnable {
	/**
	 * The fields are nulled after one run, so an instance handles exactly one request.
	 */
	private Request request = null;
	private Transport transport = null;
	private PortBundle sink = null;
	private Object context;

/**
 * Constructor
 * @param r the request object
 * @param t the transport object
 * @param ps the packet sink for the transport
 * @param ctx the source controller for the request
 */
public RequestTask(Request r, Transport t, PortBundle ps, Object ctx) {
	request = r;
	transport = t;
	sink = ps;
	context = ctx;
}

/**
 * Run the request
 */
@Override
public void run() {
	processRequest();
	// processRequest already releases on each exit. Repeating it only re-nulls the fields.
	release();
}

/**
 * Release the request resources
 */
private void release() {
	request = null;
	transport = null;
	sink = null;
}

/**
 * Process the request
 */
private void processRequest() {
	Reply reply = new Reply();
	// Code 1 stands when there is no reply or the reply is not a SessionConnectResponse.
	reply.setCode(1);
	Object src = request.getSource();
	
	// If the source project link is in state 1, reply with code 905
	// without contacting the device.
	if (src instanceof ProjectLink) {
		ProjectLink tlink = (ProjectLink)src;
		// A link in state 1 gets code 905 and the device is never contacted.
		if (tlink.getStatus() == 1) {
			reply.setCode(905);
			sendReply(reply);
			release();
			return;
		}
	}
	
	// Process the request params for the connect call

	Vector vrec = null;
	Message resp = null;
	Vector args = (Vector)request.getParams();
	int tok = (Integer)args.get(0);
	int handle = (Integer)args.get(1);
	// The third parameter is optional and defaults to 0.
	int opt = (args.size() > 2) ? (Integer)args.get(2) : 0;
	
	// Send the request to the device
	SessionConnectRequest cr = new SessionConnectRequest(tok, handle, opt);
	resp = transport.send(cr);
	
	// Process reply from the device
	if (resp != null && resp instanceof SessionConnectResponse) {
		SessionConnectResponse cresp = (SessionConnectResponse)resp;
		int status = cresp.getResultCode();
		// Result 1 maps to code 0 and result 5 to code 2. Both start the reply timer and return
		// the payload. Result 2 gives 905, result 4 gives 908, and anything else gives 900.
		if (status == 1 || status == 5) {
			reply.setCode((status == 1) ? 0 : 2);
			
			// Attach a reply timer to the packet sink and start it
			SessionManager sm = (SessionManager)SessionManager.getInstance();
			// The timer is installed on the sink and started before the reply is sent to the
			// client.
			ReplyTimer timer = new ReplyTimer(sm, context);
			sink.setDisconnectHandler(timer);
			timer.start();
			
			// Payload order: firmware flags, sub port, network kind, firmware mode, product id,
			// version.
			vrec = new Vector();
			vrec.add(Integer.valueOf(cresp.getFirmwareFlags()));
			vrec.add(Integer.valueOf(cresp.getSubPort()));
			vrec.add(Integer.valueOf(cresp.getNetworkKind()));
			vrec.add(Integer.valueOf(cresp.getFirmwareMode()));
			vrec.add(Integer.valueOf(cresp.getProductId()));
			vrec.add(cresp.getVersion());
			reply.setPayload(vrec);
		} else if (status == 2) {
			reply.setCode(905);
		} else if (status == 4) {
			reply.setCode(908);
		} else {
			reply.setCode(900);
		}
	}
	
	// Send the reply to the client
	sendReply(reply);
	release();
}

/**
 * Send a reply to the client
 * @param r the reply object
 */
private void sendReply(Reply r) {
	// This reads the request, so it must run before release() nulls it.
	ReplyHandler handler = request.getReplyHandler();
	if (handler != null)
		handler.handleReply(request.getSource(), r);
}

}
