package unnamed;

import java.util.Vector;

/**
 * Write a CPU variable. The parameters are the variable number, the MAC address of the CPU and
 * the text.
 */
public class CpuVariableCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	int variable = (Integer)args.get(0);
	Message resp = dispatcher.send(new WriteLabelRequest((String)args.get(1), (byte)variable, (String)args.get(2)));
	// Code 0 when the CPU wrote the variable, 1 when it refused, 8 when nothing came back.
	if (resp instanceof WriteLabelReply) {
		reply.setCode(((WriteLabelReply)resp).getLabelStatus() == 1 ? 0 : 1);
	} else {
		reply.setCode(resp == null ? 8 : 1);
	}
	sendReply(reply);
}

}
