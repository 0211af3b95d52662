/*
 * Runs a modal dialog that opens a VPN connection to a device and then checks that a PLC answers
 * behind it. setVisible(true) calls connect, which may show a LoginDialog and then starts
 * vpnManager.connect on a SwingWorker. VpnStatusListener, registered with the socket manager in
 * initialize, receives status messages, writes to log, completedSteps and both indicators, and
 * starts searchForPlc once the VPN reports "connected". Hiding or disposing the dialog calls
 * disconnect, which ends the socket listening and also the VPN unless closeOnConnect is set and a
 * PLC was found. Callers read getFoundPlc afterwards.
 */
package unnamed;

import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.comm.event.internal.AdcIxonStatusContainer;
import com.renlalio.comm.event.internal.WebSocketMessageListener;
import com.renlalio.comm.service.internal.AdcIxonWebSocketManager;
import com.renlalio.comm.service.internal.LoginRequiredException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;

/**
 * The disconnect method should be called when this dialog is destroyed, to make sure that the
 * client closes the VPN connection, etc.
 */
public class VpnConnectDialog extends JDialog {

	/**
	 * Reapplied by every updateDetailsLayout call, so the scroll pane asks for 540 by 120 whether
	 * it is shown or hidden.
	 */
	private static final Dimension detailsSize = new Dimension(540, 120);
	
	/**
	 * The socket manager delivers status messages to messageListener; the VPN manager reports,
	 * waits on, starts and ends the connection.
	 */
	private AdcIxonWebSocketManager socketManager = AdcIxonWebSocketManager.getInstance();
	private VpnManager vpnManager = VpnManager.getInstance();
	/**
	 * Replaced whenever a LoginDialog is shown from connect or setVisible; a null token left after
	 * those prompts makes setVisible dispose the dialog.
	 */
	private AdcUserToken token;
	
	// Target device to connect to:
	ProjectLink device;
	/**
	 * Set only on the event thread by searchForPlc; its value decides in disconnect whether the
	 * VPN stays open, and getFoundPlc returns it.
	 */
	private ProjectLink foundPlc;
	
	// VPN connection indicators:
	ConnectionIndicator vpnIndicator;
	/**
	 * VpnStatusListener reads the connecting and connected flags of both indicators to decide
	 * which state change a status message means.
	 */
	ConnectionIndicator plcIndicator;
	
	private JScrollPane detailsScroll;
	private JEditorPane logPane;
	private JLabel statusLabel;
	private JLabel detailsLink;
	private JButton copyButton;
	private JButton closeButton;
	
	/**
	 * Appended from the listener and from the search thread, and copied whole into logPane by
	 * refreshLog.
	 */
	StringBuffer log;
	/**
	 * Index of the last request step that VpnStatusListener counted as complete; -1 means none, so
	 * step 0 is the next to log.
	 */
	int completedSteps;
	/**
	 * When true, the dialog disposes itself once a PLC is found, and disconnect then leaves the
	 * VPN open for the caller.
	 */
	private boolean closeOnConnect;
	private WebSocketMessageListener messageListener = new VpnStatusListener(this);
	
	public VpnConnectDialog(Dialog parent, AdcUserToken token, ProjectLink device) {
		// With closeOnConnect false, the VPN is always closed when this dialog closes.
		this(parent, token, device, false);
	}
	
	public VpnConnectDialog(Dialog parent, AdcUserToken token, ProjectLink device, boolean closeOnConnect) {
		super(parent, "Connecting to PLC through StrideLinx VPN", true);
		initialize(parent, token, device, closeOnConnect);
	}
	
	public VpnConnectDialog(Window parent, AdcUserToken token, ProjectLink device, boolean closeOnConnect) {
		// Blocks every other window of the application while shown, not only the parent.
		super(parent, "Connecting to PLC through StrideLinx VPN", ModalityType.APPLICATION_MODAL);
		initialize(parent, token, device, closeOnConnect);
	}
	
	private void initialize(Component parent, AdcUserToken token, ProjectLink device, boolean closeOnConnect) {
		
		// Starting at -1 lets VpnStatusListener log and count step 0 from the first status
		// message.
		completedSteps = -1;
		this.device = device;
		this.foundPlc = null;
		this.token = token;
		this.closeOnConnect = closeOnConnect;
		
		setResizable(false);
		
		log = new StringBuffer();
		
		// windowClosed runs after dispose(), so Cancel, a refused login and closeOnConnect all end
		// in disconnect; a refused connection there only means there is nothing to close.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {				
				try {
					disconnect();
				} catch (ConnectionRefusedException ex) {
					// Ignored
				}
			}
		});
		
    	// Main window:
        JPanel mainPane = new JPanel(new GridBagLayout());
        getContentPane().add(mainPane, BorderLayout.CENTER);
        mainPane.setPreferredSize(new Dimension(600, 320));

        // Only the style head is set here; refreshLog later replaces the whole text with the
        // content of log.
        logPane = new JEditorPane("text/html", "<head><style> body { font-family: sans-serif; }</style></head>");
        logPane.setPreferredSize(new Dimension(540, 120));
        logPane.setEditable(false);
        
        JLabel localPanel = new JLabel();
        JLabel ixonPanel = new JLabel();
        JLabel plcPanel = new JLabel();
        copyButton = new JButton();
        
        // A missing icon is logged and the dialog still opens, without the images.
        try {
	        String imageDir = "com/renlalio/comm/ui/";
	        localPanel.setIcon(new ImageIcon(Resources.loadImage(imageDir + "generic-computer-128x128.png")));
	        ixonPanel.setIcon(new ImageIcon(Resources.loadImage(imageDir + "SE-SL3011-96x128.png")));
	        plcPanel.setIcon(new ImageIcon(Resources.loadImage(imageDir + "PRO-CPUs-128x128.png")));
	        copyButton.setIcon(new ImageIcon(Resources.loadImage(imageDir + "copy.png")));
        } catch (Exception ex) {
        	AppLog.log(Level.SEVERE, "Cannot find icons for VPN dialog");
        }
        
        this.statusLabel = new JLabel();
        this.detailsLink = new JLabel("Show Details");
        detailsLink.setForeground(Color.blue.darker()); 
        detailsLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); 
        // Toggles the details pane and the copy button together, then resizes the dialog to match.
        detailsLink.addMouseListener(new MouseAdapter() {
        	@Override
			public void mouseClicked(MouseEvent e) {
        		detailsScroll.setVisible(!detailsScroll.isVisible());
        		detailsLink.setText(detailsScroll.isVisible() ? "Hide Details" : "Show Details");
        		copyButton.setVisible(detailsScroll.isVisible());
        		updateDetailsLayout();
        	}
        	
		});
        
        copyButton.setToolTipText("Copy status log to clipboard");
        copyButton.setMargin(new Insets(2, 2, 2, 2));
        copyButton.setVisible(false);
        // Puts the log pane's current HTML on the system clipboard in the three flavors of
        // HtmlTransferable; the null owner means no callback when the contents are replaced.
        copyButton.addActionListener((e) -> {
			String html = logPane.getText();
			Transferable data = new HtmlTransferable(html);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, null);
		});
        
        detailsScroll = new JScrollPane(logPane);
        detailsScroll.setVisible(false);
        
        // Connection animation:
        vpnIndicator = new ConnectionIndicator(80, 60);
        // Each indicator constructor also packs this dialog.
        plcIndicator = new ConnectionIndicator(80, 60);
        closeButton = new JButton("Cancel");
        closeButton.setPreferredSize(new Dimension(100, 25));
        // Disposing fires windowClosed, which runs disconnect.
        closeButton.addActionListener((e) -> {
        	dispose();
        });

        // Row 0 holds the computer icon, VPN indicator, device icon, PLC indicator and PLC icon in
        // columns 0 to 4; row 1 holds the status and the details controls; rows 2 and 3 span all
        // five columns.
        mainPane.add(localPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 21, 5, 0), 0, 0));
        mainPane.add(vpnIndicator, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        mainPane.add(ixonPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        mainPane.add(plcIndicator, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        mainPane.add(plcPanel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 21), 0, 0));
        mainPane.add(statusLabel, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        mainPane.add(detailsLink, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        // Shares cell (4, 1) with detailsLink, which is centred, while this button sits at the
        // east edge.
        mainPane.add(copyButton, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        mainPane.add(detailsScroll, new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mainPane.add(closeButton, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        
        // Status messages can only arrive after socketManager.connect() in connect; registering
        // here ensures none are missed.
        socketManager.addMessageListener(messageListener);
        pack();
        
        setLocationRelativeTo(parent);
	}
	
	private void updateDetailsLayout() {
		detailsScroll.setPreferredSize(detailsSize);
		Dimension size = getPreferredSize();
		// For example, a preferred height of 400 yields 440 when details are shown and 300 when
		// hidden.
		int heightDelta = detailsScroll.isVisible() ? 40 : -100;
		setSize(new Dimension(size.width, size.height + heightDelta));
		revalidate();
		repaint();
	}
	
	final void setStatus(String text) {
		showStatus(text, Color.black);
	}
	
	final void showStatus(String text, Color color) {
		statusLabel.setText(text);
		statusLabel.setForeground(color);
	}
	
	/**
	 * Callers on a worker thread go through EventQueue.invokeLater, because Swing components may
	 * only be changed on the event thread.
	 */
	final void refreshLog() {
		logPane.setText(log.toString());
		revalidate();
		repaint();
	}
	
	@Override
	public void setVisible(boolean visible) {
		// connect runs before the dialog is shown; for a modal dialog super.setVisible(true) then
		// blocks until it is hidden or disposed.
		if (visible) {
			try {
				connect();
			} catch (ConnectionRefusedException ex) {
				// Prompt user to install StrideLinx VPN client:
				showMissingClientDialog();
				dispose();
				return;
			} catch (LoginRequiredException ex) {
				// Ask the user to log in again:
				LoginDialog login = new LoginDialog(this);
				login.setVisible(true);
				// On a successful login the whole show sequence restarts with the new token; a
				// refused login falls through to the null check below.
				token = login.getToken();
				if (token != null) {
					setVisible(true);
					return;
				}
			}
			
			// connect may have left the token null after a cancelled login prompt, in which case
			// the dialog is never shown.
			if (token == null) {
				dispose();
				return;
			}
		} else {
			// Hiding ends the connection the same way disposing does.
			try {
				disconnect();
			} catch (ConnectionRefusedException ex) {
				// Ignored
			}
		}
		super.setVisible(visible);
	}
	
	private void connect() {
		
		// Check whether the target device is already connected:
		AdcIxonStatusContainer status = vpnManager.getConnectedStatus();
		boolean isDeviceConnected = false;
		if (status != null) {
			// A request matching this device means its VPN is already up, so login and a new
			// connection are skipped; any other request is waited out before this one starts.
			if (status.getActiveRequest().matches(device)) {
				isDeviceConnected = true;
			} else {
				vpnManager.waitUntilIdle();
			}
		}
		
		// Start listening to status messages:
		socketManager.connect();

		// An already connected device needs no token, even an expired one.
		if ((token == null || token.isProbablyExpired()) && !isDeviceConnected) {
			
			// Prompt the user to log in again:
			LoginDialog login = new LoginDialog(this);
			login.setVisible(true);
			token = login.getToken();
			if (token == null) {
				// OK repeats the whole connect sequence, login prompt included; Cancel or closing
				// the prompt disposes the dialog.
				int option = JOptionPane.showConfirmDialog(this, "Please login to start the VPN connection.", "Login Missing", JOptionPane.OK_CANCEL_OPTION);
				if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
					dispose();
				} else {
					connect();
				}
				return;
			}
			
		}
		
		// Only the start request runs in the background; progress arrives later as status messages
		// through VpnStatusListener.
		if (!isDeviceConnected) {
			
			// Start the VPN connection in the background:
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() {
					try {
						vpnManager.connect(token, device.getCompany(), device.getAgent());
					} catch (UnsupportedVersionException ex) {
						String message = "The target device is using an unsupported version of the StrideLinx Cloud.";
						// Versions below CURRENT_VERSION get a migration hint; equal or higher
						// ones point the user to the web interface.
						if (ex.version < VpnManager.CURRENT_VERSION) {
							message += "\nPlease migrate the device to version " + VpnManager.CURRENT_VERSION + " of the platform.";
						} else {
							message += "\nVersion " + ex.version + " is not yet supported by the Productivity software.\n"
									+ "Please use the StrideLinx web interface to connect instead.";
						}
						JOptionPane.showMessageDialog(VpnConnectDialog.this, message, "Unsupported StrideLinx Cloud Version", JOptionPane.ERROR_MESSAGE);
					}
					return null;
				}
	        };
	        worker.execute();
		}

        // The details pane is still hidden at this point, so the dialog height is reduced by 100.
        updateDetailsLayout();
	}
	
	/**
	 * Runs on a SwingWorker thread started by VpnStatusListener once the VPN reports "connected".
	 * If a PLC was already found, no query is made. Only the queries and pauses run on that thread;
	 * foundPlc, the log pane and the other components are changed on the event thread.
	 */
	final void searchForPlc() {
		
		// At most two module queries are made; each one that finds nothing is followed by a 200 ms
		// pause and a "Retrying" log line.
		int maxRetries = 2;
		
		while (foundPlc == null && maxRetries > 0) {
		
			List<ProjectLink> modules = ModuleFinder.getInstance().findModules(device, true, false, null);
			// Only the first module returned is used, and it is copied into a new ProjectLink. It is
			// kept only while the dialog is open, so that it agrees with what disconnect() did.
			try {
				// invokeAndWait blocks until foundPlc is set, so the check below sees the value
				// from this attempt.
				EventQueue.invokeAndWait(() -> foundPlc = modules.isEmpty() || !isDisplayable() ? null : new ProjectLink(modules.get(0)));
			} catch (InterruptedException | InvocationTargetException ex) {
				ex.printStackTrace();
			}
			maxRetries--;
			
			if (foundPlc == null) {
				try {
					// Wait a bit before retrying:
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				log.append("Retrying search for PLC...<br/>");
				EventQueue.invokeLater(this::refreshLog);
			}
		}
		
		// Reports the outcome on the event thread, whether a PLC was found or both attempts
		// failed.
		EventQueue.invokeLater(() -> {
			if (foundPlc != null) {
				plcIndicator.showConnected();
				log.append("<span style='color:green'>Successfully connected to '").append(foundPlc.getDisplayName());
				log.append("'</span>");
				showStatus("Connection to PLC verified!", Color.green.darker());
				closeButton.setText("OK");
				refreshLog();
				// Disposing with a found PLC keeps the VPN open, because disconnect skips
				// vpnManager.disconnect in that case.
				if (closeOnConnect) {
					dispose();
				}
			} else {
				plcIndicator.showFailed();
				log.append("<span style='color:red'>Failed to find PLC. Please check the IP address and try again.");
				log.append("</span>");
				showStatus("Failed to connect to PLC - Please see details", Color.red);
				closeButton.setText("Close");
				refreshLog();
			}
		});
	}
	
	public void disconnect() {
		try {
			// The VPN is ended unless the caller asked for it to stay open and a PLC was actually
			// found.
			if (!closeOnConnect || foundPlc == null) {
				vpnManager.disconnect();
			}
		} finally {
			// Runs even if vpnManager.disconnect throws, so listening for status messages always
			// stops.
			socketManager.disconnect();
		}
	}
    
    /**
     * Null until searchForPlc succeeds, and stays null if the dialog was already disposed when the
     * search finished.
     */
    public ProjectLink getFoundPlc() {
    	return foundPlc;
    }
    
    private void showMissingClientDialog() {
    	String baseTextStyle = "font-family: arial;";
    	JLabel baseLabel = new JLabel();
    	JEditorPane htmlPane = new JEditorPane("text/html", "<html><body style=\"" + baseTextStyle + "\">" 
				+ "StrideLinx VPN client could not be found." + "<br/><br>" 
				+ "Please download and install the client by logging<br/>into the StrideLinx website and navigating to:"
				+ "<br/><br/><b><center>Tools > VPN client > download</center></b><br/>"
				+ "<center><a href=\"https://www.stridelinx.com/\">https://www.stridelinx.com/</a></center>"
		        + "</body></html>");
    	htmlPane.setEditable(false);
    	htmlPane.setBackground(baseLabel.getBackground());
    	// Activating the link opens it in the system browser; any failure is only printed.
    	htmlPane.addHyperlinkListener((HyperlinkEvent e) -> {
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
			    try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
    	JOptionPane.showMessageDialog(this, htmlPane, "Missing VPN Client", JOptionPane.PLAIN_MESSAGE);
    }
    
    /**
     * Draws four dots that either cycle while connecting or are all filled with a state colour and
     * label. Timer ticks cause repaints, and each paint advances the active dot.
     */
    class ConnectionIndicator extends JPanel implements ActionListener {

    	private final Color connectingColor = new Color(23, 191, 235);
    	private final Color connectedColor = new Color(23, 191, 235);
    	private final Color failedColor = Color.red;
    	private final Color closedColor = Color.gray;
    	
    	private final int dotCount = 4;
    	private Timer timer;
    	
    	boolean connecting;
    	boolean connected;
    	private boolean failed;
    	private boolean closed;
    	private int activeDot = 0;
    	
    	public ConnectionIndicator(int width, int height) {
    		setPreferredSize(new Dimension(width, height));
    		// Packs the enclosing dialog so its size takes this indicator's preferred size into
    		// account.
    		VpnConnectDialog.this.pack();
    		// Fires every 200 ms while started; each tick repaints, which advances the animation
    		// by one dot.
    		timer = new Timer(200, this);
    	}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			//calculate some coordinates for our circles
			int gap = getPreferredSize().width / dotCount;
			// The dot spacing is the preferred width divided by dotCount; 80 / 4 = 20 puts the
			// dots at x 0, 20, 40 and 60.
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  
	             RenderingHints.VALUE_ANTIALIAS_ON); 
			// The checks run in the order connected, failed, closed and then connecting, so an
			// earlier flag still set decides what is drawn.
			if (connected || failed || closed) {
				if (connected) {
					g2d.setColor(connectedColor);
				} else if (failed) {
					g2d.setColor(failedColor);
				} else if (closed) {
					g2d.setColor(closedColor);
				}

				for (int i = 0; i < dotCount; i++) {
		        	g2d.fillOval(i * gap, 25, 10, 10);
		        }
				g2d.setColor(Color.BLACK);
				String message = null;
				if (connected) {
					message = "  Connected";
				} else if (failed) {
					message = "   Failed";
				} else if (closed) {
					message = "   Closed";
				}
				g2d.drawString(message, 0, 10);
			} else if (connecting) {
				g2d.setColor(connectingColor);
				
				for (int i = 0; i < dotCount; i++) {
		        	//if this circle is the one 'active'
		        	if (i == activeDot) {
		            	//fill the circle
		            	g2d.fillOval(i * gap, 25, 10, 10);
		        	} else {
		            	//draw the circle
		            	g2d.drawOval(i * gap, 25, 10, 10);
					}
				}
				g2d.setColor(Color.BLACK);
				g2d.drawString("Connecting...", 0, 10);
			}
			// Every paint advances the dot, so the cycle goes 0, 1, 2, 3, 0; any other repaint
			// also moves it forward.
			activeDot = (activeDot + 1) % dotCount;
		}
		
		/**
		 * Repeated calls while already connecting do nothing, so the listener may call it for each
		 * "connecting" message.
		 */
		public void startAnimation() {
			if (!this.connecting) {
				this.connecting = true;
				timer.start();
				repaint();
			}
		}
		
		/**
		 * failed and closed are not cleared here; connected is checked first when painting.
		 */
		public void showConnected() {
			this.connecting = false;
			this.connected = true;
			timer.stop();
			repaint();
		}
		
		public void showFailed() {
			this.connecting = false;
			this.connected = false;
			this.failed = true;
			timer.stop();
			repaint();
		}
		
		public void showClosed() {
			this.connecting = false;
			this.connected = false;
			this.failed = false;
			this.closed = true;
			timer.stop();
			repaint();
		}
    	
		@Override
		public void actionPerformed(ActionEvent e) {
			//Everytime the timer fires off we shift the 'active' ball.
			repaint();
		}
    	
    }
    
    /**
     * Offers the log HTML as a String, a Reader or a UTF-8 byte stream.
     */
    private static class HtmlTransferable implements Transferable {

		/**
		 * If a flavor cannot be created, its array slot stays null.
		 */
		private static final DataFlavor [] flavors = new DataFlavor[3];
	    
		static {
		    try {
		        flavors[0] = new DataFlavor("text/html;class=java.lang.String");
		        flavors[1] = new DataFlavor("text/html;class=java.io.Reader");
		        flavors[2] = new DataFlavor("text/html;charset=UTF-8;class=java.io.InputStream");
		    } catch (ClassNotFoundException ex) {
		        ex.printStackTrace();
		    }
		}

		private String text;

		public HtmlTransferable(String text) {
			this.text = text;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
		    return flavors;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
		    for (DataFlavor dataFlavor : flavors) {
		        if (dataFlavor.equals(flavor)) {
		            return true;
		        }
		    }

		    return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
		        throws UnsupportedFlavorException, UnsupportedEncodingException {
		    // Only the representation class chooses the result, so any requested flavor carrying
		    // one of these three classes is served.
		    if (String.class.equals(flavor.getRepresentationClass())) {
		        return text;
		    } else if (Reader.class.equals(flavor.getRepresentationClass())) {
		        return new StringReader(text);
		    } else if (InputStream.class.equals(flavor.getRepresentationClass())) {
		        // UTF-8 matches the charset declared in the third flavor.
		        return new ByteArrayInputStream(text.getBytes("UTF-8"));
		    }
		    throw new UnsupportedFlavorException(flavor);
		}
	}
}
