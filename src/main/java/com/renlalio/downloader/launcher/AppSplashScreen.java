package com.renlalio.downloader.launcher;

import com.renlalio.apps.pac.desktop.htmleditor.HTMLEditorContent;
import com.renlalio.core.comm.AdcUsbWinWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import unnamed.AppLog;
import unnamed.Resources;
import unnamed.CpuLoaderFrame;
import unnamed.VersionRegistry;
import unnamed.NetworkDevice;

public class AppSplashScreen extends JFrame {

/**
 * Entry method. Start up the application.
 * @param args cmd-line args
 * @exception ClassNotFoundException if class names can't be found
 */
public static void main(String args[]) throws ClassNotFoundException {
	// The splash is shown before logging starts and before the classes below load, so it stays on
	// screen during that work.
	AppSplashScreen screen = new AppSplashScreen();
	screen.setVisible(true);

	AppLog.init();	
	
	// Force these classes to be loaded in the VM. An exception
	// will be thrown if a class can't be found.
	Class.forName(HTMLEditorContent.class.getName());
	Class.forName(NetworkDevice.class.getName());
	Class.forName(AdcUsbWinWrapper.class.getName());
	
	// Set the global tooltip display times
	ToolTipManager ttm = ToolTipManager.sharedInstance();
	// Both delays are in milliseconds: tooltips appear 1.25 s after the pointer rests, and 1.25 s
	// again after one is dismissed.
	ttm.setInitialDelay(1250);
	ttm.setReshowDelay(1250);
	
	// Initialize the look&feel
	try {	
		// If setting the system look and feel throws, startup continues with the look and feel
		// already in place.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		UIDefaults d = UIManager.getLookAndFeelDefaults();
		// With this false, the click that closes a popup menu is also delivered to the component
		// under it.
		d.put("PopupMenu.consumeEventOnClose", Boolean.FALSE);	
	} catch (Exception e) {}
	
	// Display the loader main frame
	String p = (args.length > 0) ? args[0] : null;
	CpuLoaderFrame frame = new CpuLoaderFrame(p);
	frame.setVisible(true);
	
	// Free splash screen resources
	screen.dispose();
}

/**
 * Constructor
 */
public AppSplashScreen() {
	super();
	
	String s = VersionRegistry.getReleaseVersion();
	s = "PS Loader " + s;
	setTitle(s);	
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	setIconImage(Resources.loadImage("apps/images/export1.png"));
	toFront();
	
	JComponent content = (JComponent)getContentPane();
	content.setBorder(new EmptyBorder(12, 12, 11, 11));
	content.setLayout(new BorderLayout());
	
	// Load the splash image...
	ImageIcon icon = new ImageIcon(Resources.loadImage("apps/images/splash_image.png"));	
	int ih = icon.getIconHeight();
	int iw = icon.getIconWidth();
	JLabel label = new JLabel(icon);
	content.add(label, BorderLayout.NORTH);
	
	// Set the frame size
	setUndecorated(true);
	// The frame is 20 pixels taller than the image, e.g. a 400x300 image gives a 400x320 frame.
	setSize(iw, ih + 20);
	
	// Center the frame on the screen
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	Dimension ss = toolkit.getScreenSize();
	Dimension fs = getSize();
	// Example: on a 1920x1080 screen a 400x320 frame is placed at (760, 380).
	int x = (ss.width - fs.width) / 2;
	int y = (ss.height - fs.height) / 2;
	setLocation(x, y);
	
	setResizable(false);
	
	// The client name is registered while the splash is built, before the loader frame is created.
	s = Resources.getText("apps/uilabels/Application", "APP_NAME");
	VersionRegistry.setClientName(s);			
}

}
