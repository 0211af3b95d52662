package unnamed;

/**
 * Task to query for device state.
 */
public class StatusQueryTask implements Runnable {
	/**
	 * The fields are nulled after one run, so an instance handles exactly one query.
	 */
	private Request request = null;
	private Transport transport = null;

/**
 * Constructor
 * @param r the request object
 * @param t the transport object
 */
public StatusQueryTask(Request r, Transport t) {
	request = r;
	transport = t;
}

/**
 * Run the query
 */
@Override
public void run() {
	queryStatus();
	release();
}

/**
 * Free task resources
 */
private void release() {
	request = null;
	transport = null;
}

/**
 * Do state query on the device
 */
private void queryStatus() {
	Reply reply = new Reply();
	
	// Send the request to the device, and wait for reply
	DisconnectRequest dr = new DisconnectRequest();
	Message resp = transport.send(dr);
	
	if (resp != null && resp instanceof StatusResponse) {
		StatusResponse sresp = (StatusResponse)resp;
		int status = sresp.getResultCode();
		
		// Result 1 maps to code 0, 2 to 905, and any other value to 900. No reply or another type
		// gives 904.
		if (status == 1)
			reply.setCode(0);
		else if (status == 2)
			reply.setCode(905);
		else
			reply.setCode(900);
		sendReply(reply);
		// run() calls release again afterwards, which only re-nulls the fields.
		release();
		return;
	}

	// No reply or unexpected reply
	reply.setCode(904);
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
