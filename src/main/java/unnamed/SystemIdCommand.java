package unnamed;

import java.util.Vector;

/**
 * Read system identification data (the program file name) from the device. The parameters are
 * the number of items and the ids of the data to read.
 */
public class SystemIdCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	int count = (Integer)args.get(0);
	long[] ids = (long[])args.get(1);
	// Send the read request to the device
	Message resp = dispatcher.send(new GetCpuVariableRequest(ids));
	// Codes: 0 with [count, data] when the device has the data, 1 when it refuses or answers with
	// another message, 8 when nothing came back.
	if (resp instanceof GetCpuVariableResponse) {
		GetCpuVariableResponse gresp = (GetCpuVariableResponse)resp;
		if (gresp.getStatus() == 0) {
			Vector data = new Vector();
			data.add(Integer.valueOf(count));
			data.add(gresp.getValue());
			reply.setPayload(data);
			reply.setCode(0);
		} else {
			reply.setCode(1);
		}
	} else {
		reply.setCode(resp == null ? 8 : 1);
	}
	sendReply(reply);
}

}
