package unnamed;

import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.View;

public class UserLoginDialog extends ModalDialog implements ActionListener {

    private final String loginUiPath = "com/renlalio/comm/ui/UserLoginUi";
    private final String securityMessagesPath = "com/renlalio/comm/AdcSecurityMessages";

    /**
     * Static, so failures add up across every login dialog in the JVM. Wrong recovery answers
     * count too. Only a successful password login resets it.
     */
    private static int loginAttempts;

    private JTextField usernameField;
    private JPasswordField passwordField;
    private JButton loginButton;
    private JButton cancelButton;
    private JButton recoverButton;

    private UserAccountList userAccounts;
    private Supplier<Boolean> recoveryGate;
    private Predicate<UserAccount> accountFilter;
    private com.renlalio.comm.data.ProjectLink cpu;
    private String operation;

    private boolean cancelled;

    /**
     * Creates a new UserLoginDialog
     *
     * @param userAccounts the list of user accounts to validate against
     */
    public UserLoginDialog(UserAccountList userAccounts) {
        this(userAccounts, null, null, null);
    }

    /**
     * Creates a new UserLoginDialog
     *
     * @param userAccounts the list of user accounts to validate against
     * @param cpu the cpu instance, or null for a project file login
     * @param accountFilter a predicate applied to the validated user account, or null
     * @param operation the operation named when the account is rejected by the predicate
     */
    public UserLoginDialog(UserAccountList userAccounts, com.renlalio.comm.data.ProjectLink cpu, Predicate<UserAccount> accountFilter, String operation) {
        this.userAccounts = userAccounts;
        this.accountFilter = accountFilter;
        this.cpu = cpu;
        this.operation = operation;
        initUi();
        setGlassVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        // Once the limit is reached the dialog never appears; the caller sees isCancelled() as
        // true instead.
        if (visible && !checkAttempts()) {
            return;
        }

        super.setVisible(visible);
    }

    /**
     * Checks if the user cancelled this dialog
     *
     * @return true if the user cancelled this dialog, otherwise false
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the specified user account as logged in
     *
     * @param account the account to log in
     */
    protected void loginUser(UserAccount account) {
        userAccounts.setCurrentUser(account);
    }

    /**
     * Creates buttons for this dialog
     *
     * @param buttonPanel the panel to add the buttons to
     * @return the panel that was passed in
     */
    protected JPanel addButtons(JPanel buttonPanel) {
        // Recovery is offered only without a filter. With a filter, recoverButton stays null, so
        // the recovery branch in actionPerformed cannot be reached.
        if (accountFilter == null) {
            recoverButton = new JButton(Resources.getText(loginUiPath, "GET_PASSWORD"));
            recoverButton.addActionListener(this);
            buttonPanel.add(recoverButton);
        }

        cancelButton = new JButton(Resources.getText(loginUiPath, "CANCEL"));
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        loginButton = new JButton(Resources.getText(loginUiPath, "LOGIN"));
        loginButton.addActionListener(this);
        buttonPanel.add(loginButton);
        return buttonPanel;
    }

    private void initUi() {
        //Write entry in log file
        AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_SEC_LOGIN"));

        //Init ui
        boolean isProject = cpu == null;

        setTitle(Resources.getText(loginUiPath, "LOGIN_TITLE", isProject ? "Project File" : "CPU " + cpu.getDisplayName()));
        setModal(true);

        Container pane = getContentPane();
        ((JComponent) pane).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // GridLayout(1, 0) puts the buttons in one row at equal widths, in the order addButtons
        // adds them: recover, cancel, login.
        southPanel.add(addButtons(new JPanel(new GridLayout(1, 0, 5, 5))));
        pane.add(southPanel, BorderLayout.SOUTH);

        JPanel northPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets.left = 20;

        JLabel label = new JLabel(Resources.getText(loginUiPath, "WARNING"));
        label.setForeground(Color.red);
        label.setFont(label.getFont().deriveFont(16f));
        northPanel.add(label, gbc);

        //Add empty label for message that is updated after pack call below
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets.bottom = 12;
        gbc.insets.right = 20;
        // From here on label refers to this empty message label, which the end of initUi fills in.
        label = new JLabel();
        northPanel.add(label, gbc);

        pane.add(northPanel, BorderLayout.NORTH);

        usernameField = new JTextField();
        usernameField.setColumns(30);
        usernameField.setName("Username");

        passwordField = new JPasswordField();
        passwordField.setName("Password");
        passwordField.setColumns(30);

        JPanel centerPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.left = 20;
        gbc.insets.bottom = 5;
        centerPanel.add(new JLabel(Resources.getText(loginUiPath, "USERNAME")), gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.insets.left = 5;
        gbc.insets.right = 20;
        centerPanel.add(usernameField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0.0;
        gbc.insets.left = 20;
        gbc.insets.right = 0;
        centerPanel.add(new JLabel(Resources.getText(loginUiPath, "PASSWORD")), gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.insets.left = 5;
        gbc.insets.right = 20;
        centerPanel.add(passwordField, gbc);

        pane.add(centerPanel, BorderLayout.CENTER);

        // Needs loginButton and cancelButton, which exist only after addButtons has run above.
        configureDefaultButtons(loginButton, cancelButton);
        pack();

        //Set warning message after pack so the html view can be sized to the dialog width
        label.setText(Resources.getText(loginUiPath, "WARN_TEXT", isProject ? "project file" : "CPU", isProject ? "open the project" : "connect"));

        // The "html" client property is filled in by Swing only when the label text starts with
        // <html>, so WARN_TEXT must be HTML or view is null here. The text is set only after the
        // first pack so that the panel's width is the real one.
        View view = (View) label.getClientProperty("html");
        // The label gets the north panel's width less its 20-pixel left and right insets, so the
        // text wraps to that width. A height of 0 lets the view report the wrapped height for
        // that width.
        view.setSize(northPanel.getWidth() - 40, 0);
        // Preferred width 0 keeps the long message from widening the dialog; only its wrapped
        // height counts in the second pack.
        label.setPreferredSize(new Dimension(0, (int) view.getPreferredSpan(View.Y_AXIS)));
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == loginButton) {
            if (validateInput() == false) {
                return;
            }

            // With no account list, pressing login does nothing after the input checks.
            if (userAccounts != null) {
                UserAccount account = userAccounts.getUserAccount(usernameField.getText());
                // An unknown username and a wrong password get the same log key and the same
                // message, and both count as one attempt.
                if (account == null || userAccounts.validateUserAccount(account, String.valueOf(passwordField.getPassword())) == false) {
                    //Write entry in log file
                    AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_BAD_CREDENTIALS", usernameField.getText()));

                    loginAttempts++;

                    JOptionPane.showMessageDialog(this, Resources.getText(loginUiPath, "LOGIN_FAILED"), Resources.getText(loginUiPath, "ERROR"), JOptionPane.ERROR_MESSAGE);

                    if (checkAttempts() == false) {
                        dispose();
                    }
                } else {
                    if (accountFilter == null || accountFilter.test(account) == true) {
                        //Write entry in log file
                        AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_LOGIN_SUCCESS", account.getUserName()));

                        loginAttempts = 0;
                        loginUser(account);
                        dispose();
                    } else {
                        AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_BAD_ACTION", usernameField.getText()));

                        JOptionPane.showMessageDialog(this, Resources.getText(loginUiPath, "INVALID_CREDENTIAL", operation), Resources.getText(loginUiPath, "ERROR"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } else if (e.getSource() == cancelButton) {
            //Write entry in log file
            AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_LOGIN_CANCEL"));

            dispose();
            // Set only by the cancel button or the attempt limit, not by a successful login.
            cancelled = true;
        } else if (e.getSource() == recoverButton) {

            if (recoveryGate != null) {
                if (recoveryGate.get() == true) {
                    dispose();
                }
            } else {
                String username = usernameField.getText();
                // Looked up before the empty check, but the empty case is reported first, so an
                // empty name never reaches the account checks.
                UserAccount account = userAccounts == null ? null : userAccounts.getUserAccount(usernameField.getText());

                if (username.isEmpty()) {
                    AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_RECOV_NO_USERNAME"));

                    JOptionPane.showMessageDialog(this, "Please specify a username", "Error", JOptionPane.ERROR_MESSAGE);
                } else if (account == null) {
                    AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_RECOV_BAD_USERNAME", username));

                    JOptionPane.showMessageDialog(this, "A user by the name does not exist", "Error", JOptionPane.ERROR_MESSAGE);
                } else if (account.isPasswordBypass() == false || account.getSecurityQuestions().isEmpty()) {
                    AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_RECOV_NOT_RECOVERABLE", username));

                    JOptionPane.showMessageDialog(this, "Account recovery is not available for user '" + account.getUserName() + "'", "Error", JOptionPane.ERROR_MESSAGE);
                } else {
                    if (askSecurityQuestions(username, account) == true) {
                        AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_RECOV_SUCCESS", username));

                        loginUser(account);
                        dispose();
                    }
                }
            }
        }

    }

    //Sets cancelled to true if the max number of attempts has been reached
    private boolean checkAttempts() {
        // Checked after each failure's increment, so the fifth consecutive failure disposes the
        // dialog. From then on any new dialog refuses to show until a successful login resets the
        // count.
        if (loginAttempts > 4) {
            //Write entry in log file
            AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_TOO_MANY_ATTEMPTS"));

            JOptionPane.showMessageDialog(getOwner(), "The maximum login attempts has been reached.\nPlease restart the application.", "Error", JOptionPane.ERROR_MESSAGE);
            cancelled = true;
            return false;
        }

        return true;
    }

    private boolean askSecurityQuestions(String username, UserAccount account) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Please answer the following questions to recover account for user '" + username + "'."), new GridBagConstraints(0, 0, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 10, 0), 0, 0));

        List<Map.Entry<String, String>> questions = account.getSecurityQuestionList();

        ArrayList<JTextField> questionFields = new ArrayList<>();
        ArrayList<JTextField> answerFields = new ArrayList<>();

        int count = questions.size();
        // Rows start at 1 because row 0 holds the header label spanning all four columns.
        for (int i = 1; i <= count; ++i) {
            panel.add(new JLabel("Question " + i), new GridBagConstraints(0, i, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            JTextField questionField = new JTextField(15);
            questionField.setEditable(false);
            questionField.setText(questions.get(i - 1).getKey());
            questionFields.add(questionField);
            panel.add(questionField, new GridBagConstraints(1, i, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            panel.add(new JLabel("Answer"), new GridBagConstraints(2, i, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));

            JTextField answerField = new JTextField(15);
            answerFields.add(answerField);
            panel.add(answerField, new GridBagConstraints(3, i, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        }

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{okButton, cancelButton}, okButton);

        JDialog dialog = pane.createDialog(this, "User Account Recovery");

        // One-element array so the OK listener lambda can set a result that is read after the
        // dialog closes.
        final boolean[] valid = new boolean[]{false};
        okButton.addActionListener(e -> {
            //Validate answers
            int answerCount = questions.size();
            for (int i = 0; i < answerCount; ++i) {
                // Answer i is checked against question i in the order of getSecurityQuestionList,
                // stopping at the first wrong answer. Wrong answers count as login attempts, and
                // at the limit both dialogs close. userAccounts is non-null here because account
                // was found through it.
                if (userAccounts.validateRecoveryAnswer(account, i, answerFields.get(i).getText()) == false) {
                    AppLog.log(Level.INFO, Resources.getText(securityMessagesPath, "LOG_RECOV_FAILED"));

                    loginAttempts++;

                    JOptionPane.showMessageDialog(this, "One or more answers are incorrect", "Error", JOptionPane.ERROR_MESSAGE);

                    if (checkAttempts() == false) {
                        dialog.dispose();
                        dispose();
                    }
                    return;
                }
            }

            valid[0] = true;
            dialog.dispose();
        });

        cancelButton.addActionListener(e -> dialog.dispose());

        // The dialog from createDialog is modal, so this blocks until OK succeeds or the dialog
        // closes. Cancel or closing the window leaves valid[0] false.
        dialog.setVisible(true);

        return valid[0];
    }

    private boolean validateInput() {
        if (usernameField.getText().length() == 0) {
            JOptionPane.showMessageDialog(this, Resources.getText(loginUiPath, "NO_USERNAME_ENTERED"), Resources.getText(loginUiPath, "ERROR"), JOptionPane.ERROR_MESSAGE);
            return false;
        } else if (String.valueOf(passwordField.getPassword()).length() == 0) {
            JOptionPane.showMessageDialog(this, Resources.getText(loginUiPath, "NO_PASSWORD_ENTERED"), Resources.getText(loginUiPath, "ERROR"), JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            return true;
        }
    }

}
