package unnamed;

import java.awt.Cursor;
import java.awt.Dialog;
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

class GlassDialog extends JDialog {
	private JPanel glassPane = new JPanel();

	/**
	 * Verwirft alle Tastaturereignisse im Dialog, solange die Sperrfläche eingeblendet ist.
	 */
	private KeyEventDispatcher keyDispatcher = keyEvent -> {
      // Stream.of accepts a single null element, hence the null check. The filter leaves the
      // stream size unknown, so count() has to walk the element and peek really consumes the
      // event. Returning true stops any further dispatch of the event.
      return Stream.of(keyEvent.getComponent()).filter(
            // Führe ausschließlich eine Aktion aus, wenn:
            // 1. Ein Quellfeld vorliegt
            // 2. Die Sperrfläche eingeblendet ist und
            // 3. Das Quellfeld sich im Dialogfeld befindet
            comp -> comp != null &&
                  glassPane.isVisible() &&
                  SwingUtilities.isDescendingFrom(comp, this)).peek(comp -> keyEvent.consume()).count() > 0;
   };

	GlassDialog(Window owner) {
		super(owner);

		((JComponent) getContentPane()).setBorder(new EmptyBorder(12, 12, 11, 11));

		// Transparent glass pane with wait cursor, used to block user input.
		glassPane.setOpaque(false);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// setGlassPane carries over the visibility of the previous glass pane, which is hidden by
		// default, so input stays unblocked until setBlocking(true).
		getRootPane().setGlassPane(glassPane);

		// An empty listener is enough: a component with a mouse listener receives the events
		// itself, so they never reach the components beneath.
		MouseAdapter mouseToTransparent = new MouseAdapter() {};
		glassPane.addMouseListener(mouseToTransparent);			// Swallow mouse events ..
		glassPane.addMouseMotionListener(mouseToTransparent);

		// Registered with the global focus manager. Only dispose removes it, so it stays active
		// until the dialog is disposed.
		FocusManager.getCurrentManager().addKeyEventDispatcher(keyDispatcher);
	}

	GlassDialog(Window owner, String title, Dialog.ModalityType modality) {
		this(owner);

		setTitle(title);
		setModalityType(modality);
	}

	/**
	 * Meldet den KeyEventDispatcher vor dem Schließen wieder ab.
	 */
	@Override
	public void dispose() {
		FocusManager.getCurrentManager().removeKeyEventDispatcher(keyDispatcher);

		super.dispose();
	}

	/**
	 * Blendet die Sperrfläche ein oder aus.
	 *
	 * @param bBlocking
	 *            Schalter, ob Eingaben gesperrt werden sollen
	 */
	protected void setBlocking(boolean bBlocking) {
		glassPane.setVisible(bBlocking);
	}

	/**
	 * Legt die Schaltfläche für RETURN fest und löst bei ESC sowie beim Schließen des Fensters
	 * dieselbe Aktion aus wie die Schließen-Schaltfläche.
	 *
	 * @param defaultButton
	 *            auszulösende Schaltfläche bei RETURN
	 * @param closeButton
	 *            auszulösende Schaltfläche bei ESC bzw. beim Schließen des Fensters
	 */
	void configureButtons(JButton defaultButton, JButton closeButton) {
		if (defaultButton != null) {
			defaultButton.setDefaultCapable(true);
			defaultButton.setMnemonic(0);

			getRootPane().setDefaultButton(defaultButton);
		}

		if (closeButton != null) {
			closeButton.setMnemonic(0);

			/*
			 * ESC löst die Schließen-Schaltfläche aus.
			 */
			closeButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CloseWindow");

			// doClick runs the button's own listeners, so ESC and closing behave exactly like a
			// click. ESC works wherever the focus is in the dialog; while blocking, keyDispatcher
			// consumes it first.
			closeButton.getActionMap().put("CloseWindow", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					closeButton.doClick();
				}
			});

			/*
			 * Das Schließen des Fensters löst stattdessen die Schließen-Schaltfläche aus,
			 * sofern die Sperrfläche nicht eingeblendet ist.
			 */
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent evt) {
					// While the glass pane is shown, closing the window does nothing.
					if (!glassPane.isVisible()) {
						closeButton.doClick();
					}
				}
			});
		}
	}
}
