package unnamed;

import java.util.Arrays;
import java.util.Vector;

/**
 * The file operations of a transfer; the first parameter of each is a session (unused).
 * CREATE_DIRECTORY [len, path]; PUT_FILE [size, len, path] returns [handle]; SEND_A_CHUNK
 * [handle, chunk, count, bytes] returns [status, handle, chunk, count]; GET_FILE [len, path,
 * chunk size] returns [handle]; RECEIVE_A_CHUNK [handle, chunk] returns [handle, chunk, count,
 * bytes], where chunk 0 with no bytes means the file is missing.
 */
public class FileCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	FileRequest message;
	switch (request.getKind()) {
	case CREATE_DIRECTORY:
		message = new FileRequest(MessageCode.CREATE_DIRECTORY, 0, 0, (String)args.get(2), new byte[0]);
		break;
	case PUT_FILE:
		message = new FileRequest(MessageCode.PROJECT_FILE_READY, 0, (Integer)args.get(1), (String)args.get(3), new byte[0]);
		break;
	case SEND_A_CHUNK:
		message = new FileRequest(MessageCode.FILE_CHUNK, (Integer)args.get(1), (Integer)args.get(2), "", (byte[])args.get(4));
		break;
	case GET_FILE:
		message = new FileRequest(MessageCode.GET_FILE, 0, (Integer)args.get(3), (String)args.get(2), new byte[0]);
		break;
	default:
		message = new FileRequest(MessageCode.READ_CHUNK, (Integer)args.get(1), (Integer)args.get(2), "", new byte[0]);
	}
	Message resp = dispatcher.send(message);
	// Code 0 when the CPU did it, 1 when it refused, 8 when nothing came back. A file to read
	// that the CPU does not have gives 802.
	if (resp instanceof FileResponse && ((FileResponse)resp).getStatus() == 0) {
		FileResponse file = (FileResponse)resp;
		Vector data = new Vector();
		if (request.getKind() == Command.CommandType.SEND_A_CHUNK) {
			// the CPU gives the number of bytes it wrote after the chunk number
			data.addAll(Arrays.asList(0, file.getHandle(), file.getValue(), file.getInt(12)));
		} else if (request.getKind() == Command.CommandType.RECEIVE_A_CHUNK) {
			byte[] bytes = file.getFileData();
			data.addAll(Arrays.asList(file.getHandle(), file.getValue(), bytes.length, bytes));
		} else {
			data.add(file.getHandle());
		}
		reply.setPayload(data);
		reply.setCode(0);
	} else if (resp instanceof FileResponse && request.getKind() == Command.CommandType.GET_FILE) {
		reply.setCode(802);
	} else {
		reply.setCode(resp == null ? 8 : 1);
	}
	sendReply(reply);
}

}
