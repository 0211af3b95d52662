package unnamed;

import com.renlalio.comm.data.AdcUserToken;
import com.renlalio.comm.service.internal.IxonError;
import com.renlalio.comm.service.internal.IxonErrorException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Handles the logic for a user's login to their cloud account.
 * Pops up a dialog asking the user's email and password, and handles the
 * verification of those inputs.
 * Will also prompt for a one-time password if the login requires one.
 */
public class LoginDialog extends JDialog {
	
	private JTextField emailField;
	private JPasswordField passwordField;
	private JCheckBox savePasswordBox;
	private JButton loginButton;
	
	private AdcUserToken token;
	
	public LoginDialog(Dialog parent) {
		super(parent, "StrideLinx Login", true);
		
		// The saved credentials are read as email at [0] and password at [1]. Both must be
		// non-null.
		String[] creds = VpnCredentialsManager.getInstance().loadCredentials();
				
		JPanel mainPanel = new JPanel(new GridBagLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.setPreferredSize(new Dimension(270, 130));
        
        JLabel emailLabel = new JLabel("Email");
        emailField = new JTextField(creds[0]);
        emailField.setPreferredSize(new Dimension(180, 25));
        JLabel passwordLabel = new JLabel("Password");
        passwordField = new JPasswordField(creds[1]);
        passwordField.setPreferredSize(new Dimension(180, 25));
        savePasswordBox = new JCheckBox("Save password");
        // The box starts ticked only when a password was saved.
        savePasswordBox.setSelected(creds[1].length() > 0);
        loginButton = new JButton("Login");
        loginButton.addActionListener((e) -> {
        	attemptLogin();
        });
        // Pressing Enter triggers attemptLogin.
        getRootPane().setDefaultButton(loginButton);

        mainPanel.add(emailLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 5, 5), 0, 0));
        mainPanel.add(emailField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 10), 0, 0));
        mainPanel.add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 5, 5), 0, 0));
        mainPanel.add(passwordField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));
        mainPanel.add(savePasswordBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        mainPanel.add(loginButton, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        pack();
        setLocationRelativeTo(parent);
	}

	private void setFormEnabled(boolean enabled) {
		loginButton.setEnabled(enabled);
		emailField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		savePasswordBox.setEnabled(enabled);
	}
	
	/**
	 * Attempts to log into the cloud using the provided credentials. Once successful,
	 * a token will be recorded, and the login form will be hidden, to be treated as a
	 * successful login. The token can then be retrieved using getToken().
	 */
	private void attemptLogin() {
		// Blank fields are rejected before any request is made. The email is trimmed, so spaces
		// alone count as empty.
		String email = emailField.getText().trim();
		char[] password = passwordField.getPassword();
		if (email.length() == 0 || password.length == 0) {
			JOptionPane.showMessageDialog(this, "Please enter an e-mail and password",
					"Missing Fields", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// Attempt to log into the cloud in a separate thread, to avoid blocking the UI
		setFormEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The first attempt sends no one-time password.
		LoginWorker worker = new LoginWorker(null);
		worker.execute();
	}

	/**
	 * Returns the user token, if login was successful, or null otherwise.
	 */
	public AdcUserToken getToken() {
		return token;
	}
	
	/**
	 * Handles the provided exception from a login attempt, and returns whether the login
	 * form should be re-enabled.
	 * @param ex An exception thrown from a failed login attempt.
	 * @return True if the login form should be re-enabled, false if it should stay disabled.
	 */
	private boolean handleLoginError(IxonErrorException ex) {
		// Only the first error in the response is used. Its message decides whether a one-time
		// password is asked for.
		IxonError error = ex.getResponse().getData()[0];
		String message = error.getMessage();
		
		if (message.startsWith("One-Time Password required")) {
			// Ask for OTP and retry:
			String oneTimePassword = JOptionPane.showInputDialog(this, "Please enter your one-time password.");
			// Cancelling the prompt returns true, so the form is re-enabled for another attempt.
			if (oneTimePassword == null) {
				return true;
			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Retries with the same fields plus the one-time password. The form stays disabled
				// until that worker finishes.
				LoginWorker worker = new LoginWorker(oneTimePassword);
				worker.execute();
				return false;
			}
		} else {
			// Show error and enable the login form:
			JOptionPane.showMessageDialog(this, message + ".\nPlease check your credentials and try again.",
					"Unauthorized", JOptionPane.ERROR_MESSAGE);
		}
		
		return true;
	}
	
	private void showError(Throwable e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(this, "Unexpected error: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Performs one login attempt off the event thread; done() runs back on it.
	 */
	class LoginWorker extends SwingWorker<AdcUserToken, Void> {
		
		private String oneTimePassword;
		
		LoginWorker(String oneTimePassword) {
			this.oneTimePassword = oneTimePassword;
		}
		
		/**
		 * Reads the fields again. They are disabled while a worker runs, so they still hold the
		 * checked values.
		 */
		protected AdcUserToken login() {
			String email = emailField.getText().trim();
    		char[] password = passwordField.getPassword();
    		boolean savePassword = savePasswordBox.isSelected();
    		VpnCredentialsManager credManager = VpnCredentialsManager.getInstance();
    		AdcUserToken login = credManager.login(email, new String(password), oneTimePassword, savePassword);
    		
			// Only reached when login returns; a thrown login error skips it.
			credManager.stopClient();
			
    		return login;
		}
		
		@Override
		protected void done() {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// Passed to setFormEnabled: true re-enables the form, false keeps it disabled.
			boolean enableForm = true;
			try {
				token = get();
			} catch (ExecutionException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof IxonErrorException) {
					enableForm = handleLoginError((IxonErrorException) cause);
					// The finally block still runs after this return and applies the handler's
					// choice.
					return;
				}
				showError(ex);
			} catch (Exception ex) {
				showError(ex);
			} finally {
				// A token closes the dialog, and the caller's modal setVisible returns so it can
				// read getToken(). After any other unexpected error enableForm stays true, so the
				// form is enabled again for another attempt.
				if (token != null) {
					dispose();
					return;
				}
				setFormEnabled(enableForm);
			}
		}
		
		@Override
		protected AdcUserToken doInBackground() {
			return login();
		}
    }
	
}
