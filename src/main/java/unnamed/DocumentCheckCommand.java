package unnamed;

import java.util.Vector;

/**
 * Send a document query to the device. The parameter is the id
 * passed with the query.
 */
public class DocumentCheckCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	// The first parameter must be an Integer; it is unboxed to the document id.
	int did = (Integer)args.get(0);
	
	// Send query request to the device
	DocumentQuery query = new DocumentQuery(did);
	Message resp = dispatcher.send(query);
	// Reply codes: 0 for a DocumentResult, 1 for any other message, 8 when nothing came back.
	if (resp != null) {
		if (resp instanceof DocumentResult)
			reply.setCode(0);
		else
			reply.setCode(1);
	} else {
		reply.setCode(8);
	}
	
	sendReply(reply);
}

}
