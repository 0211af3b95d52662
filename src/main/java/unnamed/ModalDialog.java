package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog whose glass pane blocks mouse and key input while visible. The key dispatcher is global,
 * but it only consumes events whose root is this dialog.
 */
class ModalDialog extends JDialog
{
	// Glass capture all input, prevent button clicks during long actions
	private JPanel glassPane = new JPanel();

	// Swallow key events for this dialog while the glass pane is showing
	private KeyEventDispatcher keyDispatcher = (KeyEvent e) ->
		Stream.of(e.getComponent())
		.filter((Component c) -> c != null && glassPane.isVisible()
			&& SwingUtilities.getRoot(c) == this)
		.peek((Component c) -> e.consume())
		.count() > 0;

	/**
	 * Finds the active window, moving to the owner of any window without size.
	 */
	protected static Window findActiveWindow()
	{
		// Zero-sized windows are replaced by their owner, so the dialog centres on a visible
		// window.
		Window w = FocusManager.getCurrentManager().getActiveWindow();
		while (w != null)
		{
			// Ensure last active window actually has size
			Dimension size = w.getSize();
			if (size != null && (size.width == 0 || size.height == 0))
				w = w.getOwner();
			else
				break;
		}
		return w;
	}

	/**
	 * Owned by the active window, with the same border, glass pane and key dispatcher as the
	 * other constructors.
	 */
	ModalDialog()
	{
		this(findActiveWindow());
	}

	ModalDialog(Window parent)
	{
		super(parent);
		((JComponent) getContentPane()).setBorder(
			new EmptyBorder(12, 12, 11, 11));

		// Set wait cursor and eat the MouseEvent
		glassPane.setOpaque(false);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.getRootPane().setGlassPane(glassPane);
		// An empty adapter is enough. Having listeners makes the glass pane receive, and so
		// swallow, mouse events.
		MouseAdapter mouseHandler = new MouseAdapter() { };
		glassPane.addMouseListener(mouseHandler);
		glassPane.addMouseMotionListener(mouseHandler);

		// Install modal key stroke dispatcher
		FocusManager.getCurrentManager().addKeyEventDispatcher(keyDispatcher);
	}

	ModalDialog(Window parent, String title, Dialog.ModalityType type)
	{
		this(parent);
		setTitle(title);
		setModalityType(type);
	}

	@Override
	public void pack()
	{
		super.pack();
		// Every pack recentres the dialog on its owner.
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Removes the key stroke dispatcher before closing
	 */
	@Override
	public void dispose()
	{
		// Without removal, the global dispatcher stays registered and keeps this dialog reachable.
		FocusManager.getCurrentManager().removeKeyEventDispatcher(keyDispatcher);
		super.dispose();
	}

	protected void setGlassVisible(boolean visible)
	{
		// Show or hide the glass that blocks input to this dialog
		glassPane.setVisible(visible);
	}

	// Designate one button as default for Enter and another as the one pressed by Escape
	void configureDefaultButtons(JButton anchor, JButton closer)
	{
		if (anchor != null)
		{
			anchor.setDefaultCapable(true);
			// Mnemonic 0 clears any mnemonic.
			anchor.setMnemonic(0);
			this.getRootPane().setDefaultButton(anchor);
		}

		if (closer != null)
		{
			closer.setMnemonic(0);
			// Escape clicks the closer anywhere in the focused window.
			closer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CloseWindow");
			closer.getActionMap().put("CloseWindow", new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					closer.doClick();
				}
			});

			// The window [x] goes to the closer, and is ignored while the glass pane is visible.
			this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			this.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					// Closing dialog using [x] means Cancel the dialog
					if (!glassPane.isVisible())
						closer.doClick();
				}
			});
		}
	}
}
