package unnamed;

import java.util.Vector;

/**
 * Delete a file on the device. The parameters are a session (unused), the path length and the
 * path.
 */
public class DeleteDataCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	String path = (String)args.get(2);
	Message resp = dispatcher.send(new FileRequest(MessageCode.DELETE_FILE, 0, 0, path, new byte[0]));
	// Code 0 when the device deleted the data, 1 when it refused, 8 when nothing came back.
	if (resp instanceof FileResponse) {
		reply.setCode(((FileResponse)resp).getStatus() == 0 ? 0 : 1);
	} else {
		reply.setCode(resp == null ? 8 : 1);
	}
	sendReply(reply);
}

}
