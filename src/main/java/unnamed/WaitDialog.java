package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A dialog box that is used to indicate processing is underway. This feedback dialog has no window decor,
 * and provides no options for the user to interact with the operation. Waiting messages can be specified
 * and changed if desired.
 */
public class WaitDialog extends JDialog
                        implements BusyFlag
{
    /**
     * The timer that animates the trailing dots of the message, and later hides the dialog.
     */
    private Timer timer;
    /**
     * count drives the dot animation; every third tick resets to one dot.
     */
    private String baseMessage;
    private int count;
    private JLabel messageLabel;

    /**
     * Create an instance of this class.
     *
     * @param parent the owning window
     * @param message the message to display in the dialog box
     */
    public WaitDialog(Window parent, String message)
    {
        // The default modality type is application modal.
        super(parent, DEFAULT_MODALITY_TYPE);
        initLayout();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Window.setOpacity throws unless the dialog is undecorated, so initLayout must run first.
        // It also throws where the screen cannot show translucent windows (an X display without
        // a compositing window manager); the dialog is opaque there.
        if (getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT))
            setOpacity(.9f);
        setMessage(message == null ? "Processing" : message);
    }

    /**
     * Sets the dialog box message to the specified value.
     *
     * @param message the message to display
     */
    public void setMessage(String message)
    {
        // Packed with the three-dot text so the width fits every stage, then one dot is shown.
        // E.g. "Processing" is sized for "Processing..." and shows "Processing.".
        baseMessage = message + ".";
        messageLabel.setText(baseMessage + "..");
        count = 1;
        pack();
        messageLabel.setText(baseMessage);

        setLocationRelativeTo(getParent());
    }

    /**
     * Runs the specified operation while this dialog is shown.
     *
     * @param runnable the operation to run while the user waits for it to complete. If invoked on the EDT,
     *            a new thread is spawned to run the operation and the dialog is shown; otherwise the dialog
     *            is shown later on the EDT and the operation runs on the calling thread.
     */
    public void runWithBusy(Runnable runnable)
    {
        // The timer ticks on the EDT. From count 1 the text cycles "..", "...", then back to ".".
        timer = new Timer(1000, e -> messageLabel.setText(count++ % 3 == 0 ? baseMessage : messageLabel.getText() + "."));
        timer.start();

        if (SwingUtilities.isEventDispatchThread())
        {
            // A modal setVisible blocks the EDT, so the work must run on another thread. The
            // thread is named after the message.
            new Thread(runnable, baseMessage).start();
            setVisible(true);
        }
        else
        {
            // The work runs on the calling thread, and the dialog appears whenever the EDT gets to
            // it.
            SwingUtilities.invokeLater(() -> setVisible(true));
            runnable.run();
        }
    }

    /**
     * runWithBusy must have run first; otherwise timer is null.
     */
    public void closeAfterDelay(String message)
    {
        if (message != null)
            setMessage(message);
        timer.stop();
        // One-shot hide after 500 ms. Hiding releases a blocked modal setVisible.
        timer = new Timer(500, e -> WaitDialog.this.setVisible(false));
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Lays out this dialog.
     */
    private void initLayout()
    {
        // Undecorated must be set here, before the dialog is first packed or shown.
        JComponent cp = (JComponent)getContentPane();

        // Center
        messageLabel = new JLabel();
        cp.add(messageLabel, BorderLayout.CENTER);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setModal(true);
        setResizable(false);
        setUndecorated(true);
        // A 2-pixel black line outside, with 50 px padding above and below and 20 px at the sides.
        cp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0), 2), BorderFactory.createEmptyBorder(50, 20, 50, 20)));

        messageLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);

        pack();
    }
}
