package unnamed;

import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.data.VersionId;

import java.util.Vector;

/**
 * Prepare the CPU for a firmware download to a module. The parameters are the project id,
 * station id, CPU number, transfer mode, the ModuleEntry, the user name length and the user name
 * (or null); the request names the module, the transfer mode, the version the module gets and
 * the user. The reply payload is [String remote folder, Integer local folder flag, String local
 * folder].
 */
public class FirmwareStartCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply(1);
	Vector args = (Vector)request.getParams();
	int transferMode = (Integer)args.get(3);
	ModuleEntry entry = (ModuleEntry)args.get(4);
	String userName = (String)args.get(6);
	VersionId version = entry.getAvailableVersion();
	// Send the request to the device
	Message resp = dispatcher.send(new FirmwareLoadStartRequest(toAddress(entry.getPortKey()), transferMode,
		entry.getModuleId(), version == null ? 0 : version.getIntValue(), userName == null ? "" : userName));
	// Code 0 with the folders when the module is ready; 1 when it is not, for another message or
	// no answer.
	if (resp instanceof FirmwareLoadStartResponse && ((FirmwareLoadStartResponse)resp).getStatus() == 0) {
		FirmwareLoadStartResponse start = (FirmwareLoadStartResponse)resp;
		Vector data = new Vector();
		data.add(start.getRemoteDir());
		data.add(Integer.valueOf(start.getLocalDirFlag()));
		data.add(start.getLocalDir());
		reply.setPayload(data);
		reply.setCode(0);
	}
	sendReply(reply);
}

}
