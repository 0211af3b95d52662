/*
 * Maps the integer token to a user-account request option (11 to 2, 12 to 3, 13 to 4, anything
 * else to 1) and unpacks a kind-1 reply by its option.
 */
package unnamed;

import com.renlalio.data.DataCache;
import com.renlalio.data.UserAccountList;

/**
 * User account commands.
 */
public class UserAccountCommand extends BaseCommand {

/**
 * The command entry method.
 */
@Override
public void run() {
	Reply reply = new Reply(1);
	int tok = (Integer)request.getParams();
	UserAccountRequest ux = null;
	
	if (tok == 11)
		ux = new UserAccountRequest((short)2);
	else if (tok == 12)
		ux = new UserAccountRequest((short)3);
	else if (tok == 13)
		ux = new UserAccountRequest((short)4);
	else
		ux = new UserAccountRequest((short)1);
	
	Message resp = dispatcher.send(ux);
	if (resp != null && resp instanceof UserAccountResponse) {
		UserAccountResponse uaresp = (UserAccountResponse)resp;
		// Only a kind-1 reply sets a code; any other reply, or an account key missing from
		// DataCache, leaves the code given to the constructor.
		if (uaresp.getKind() == 1) {
			short opt = uaresp.getOption();
			if (opt == 2) {
				reply.setPayload(uaresp.getAccountList());
				reply.setCode(0);
			} else if (opt == 3) {
				// For example, token 12 sends option 3, and an option-3 reply returns the count as
				// an Integer.
				reply.setPayload(Integer.valueOf(uaresp.getCount()));
				reply.setCode(0);
			} else if (opt == 4) {
				DataCache app = DataCache.getInstance();
				UserAccountList ual = (UserAccountList)app.lookup(uaresp.getAccountKey());
				if (ual != null) {
					reply.setPayload(ual);
					reply.setCode(0);
				}
			} else {
				reply.setCode(0);
			}
		}
	}
	
	sendReply(reply);
}

}
