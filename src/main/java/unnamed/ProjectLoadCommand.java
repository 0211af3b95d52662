package unnamed;

import java.util.Vector;

/**
 * Start or end a project download or upload. A start takes the rate, (for a download) the
 * flags, the transfer mode, (for a download) the SRAM option, the user name length and the user
 * name; it returns the CPU's remote folder, the length of its local folder and the local folder.
 * An end takes the transfer type, the path length and the path.
 */
public class ProjectLoadCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	Command.CommandType kind = request.getKind();
	boolean upload = kind == Command.CommandType.START_PROJECT_UPLOAD || kind == Command.CommandType.PROJECT_UPLOAD_DONE;
	Message resp;
	if (kind == Command.CommandType.START_PROJECT_DOWNLOAD) {
		resp = dispatcher.send(new ProjectLoadStartRequest(false, (Integer)args.get(0), (Integer)args.get(1),
			(Integer)args.get(2), (Integer)args.get(3), text(args.get(5))));
	} else if (kind == Command.CommandType.START_PROJECT_UPLOAD) {
		resp = dispatcher.send(new ProjectLoadStartRequest(true, (Integer)args.get(0), 0, (Integer)args.get(1), 0, text(args.get(3))));
	} else {
		resp = dispatcher.send(new ProjectLoadCompleteRequest(upload, (Integer)args.get(0), text(args.get(2))));
	}
	// Code 0 when the CPU accepted, 1 when it refused or answered otherwise, 8 when nothing came
	// back.
	if (resp instanceof ProjectLoadStartResponse && ((ProjectLoadStartResponse)resp).getStatus() == 0) {
		ProjectLoadStartResponse start = (ProjectLoadStartResponse)resp;
		Vector data = new Vector();
		data.add(start.getRemoteDir());
		data.add(start.getLocalDir().length());
		data.add(start.getLocalDir());
		reply.setPayload(data);
		reply.setCode(0);
	} else if (resp instanceof ProjectLoadCompleteResponse) {
		reply.setCode(((ProjectLoadCompleteResponse)resp).getStatus() == 0 ? 0 : 1);
	} else {
		reply.setCode(resp == null ? 8 : 1);
	}
	sendReply(reply);
}

private static String text(Object value) {
	return value == null ? "" : (String)value;
}

}
