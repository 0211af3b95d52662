/*
 * Turns VPN status messages from the web socket into updates of one VpnConnectDialog: it logs new
 * request steps, moves the connection indicators through connecting, connected, failed and closed,
 * and rewrites the log pane after every message. On the first "connected" status it starts the PLC
 * search on a SwingWorker thread.
 */
package unnamed;

import com.renlalio.comm.data.support.AdcIxonStep;
import com.renlalio.comm.event.internal.AdcIxonActiveRequest;
import com.renlalio.comm.event.internal.AdcIxonStatusContainer;
import com.renlalio.comm.event.internal.WebSocketMessageListener;

import java.awt.Color;

import javax.swing.SwingWorker;

class VpnStatusListener implements WebSocketMessageListener {
    
	final VpnConnectDialog dialog;
	
	VpnStatusListener(VpnConnectDialog dialog) {
		this.dialog = dialog;
	}
	
    @Override
    public void messageReceived(AdcIxonStatusContainer status) {
        AdcIxonActiveRequest request = status.getActiveRequest();
        if (request != null) {
        	int index = 0;
            // For example, with completedSteps at -1 and the first two steps complete, both are
            // logged in one message and completedSteps ends at 1, so the next message starts
            // logging at index 2.
            for (AdcIxonStep step : request.getSteps()) {
            	AdcIxonStep.Result result = step.getResult();
            	
            	// Log the next step once it has a result:
            	if (index == dialog.completedSteps + 1 && result != AdcIxonStep.Result.UNKNOWN) {
            		dialog.log.append(step).append("<br/>");
            	}
            	
				// Every complete step beyond the counted ones raises the count by one, which moves
				// the logging point on to the following step.
				if (index > dialog.completedSteps && result.isComplete()) {
            		dialog.completedSteps++;
            	}
				
				index++;
            }
        }
        // The indicator's connected flag makes this branch, and so the PLC search, run once per
        // connection even if "connected" repeats.
        if (status.getStatus().equals("connected") && !dialog.vpnIndicator.connected) {
        	dialog.vpnIndicator.showConnected();
        	dialog.plcIndicator.startAnimation();
        	dialog.log.append("<span style='font-weight: normal; color:black'>").append("VPN connection established. "
        			+ "Searching for PLC at ").append(dialog.device.getAccessIpAddress()).append("...</span>").append("<br/>");
        	dialog.setStatus("Searching for PLC at " + dialog.device.getAccessIpAddress());
        	
        	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
    			@Override
    			protected Void doInBackground() {
    				dialog.searchForPlc();
    				return null;
    			}
            };
            worker.execute();
        } else if (status.getStatus().equals("connecting") && !dialog.vpnIndicator.connecting) {
        	dialog.vpnIndicator.startAnimation();
        	dialog.setStatus("Connecting to VPN");
        } else if (status.getStatus().equals("idle")) {
        	// "idle" while connecting means the attempt failed; "idle" after a connection means it
        	// was closed, and then both indicators show closed.
        	if (dialog.vpnIndicator.connecting) {
        		dialog.vpnIndicator.showFailed();
        		dialog.log.append("<span style='color:red'>Failed to connect to VPN device. Please check that the device "
        			+ "is online and try again.</span>").append("<br/>");
        		dialog.showStatus("Connection failed - Please see details", Color.red);
        	} else if (dialog.vpnIndicator.connected) {
        		dialog.vpnIndicator.showClosed();
        		dialog.plcIndicator.showClosed();
        		dialog.log.append("<span style='color:black'>").append("VPN connection closed successfully.").append(
    					"</span>").append("<br/>");
        	}
        }
        // Runs for every message, even when nothing was appended.
        dialog.refreshLog();
    }
    
    @Override
    public void errorReceived(Throwable e) {
        if (e instanceof ConnectionRefusedException) {
            // Nothing to do
        }
    }
}
