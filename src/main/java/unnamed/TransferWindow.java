/*
 * Main application frame: a discovery table of CPUs with buttons for firmware update, editing,
 * removing and refreshing, a project path with a Transfer button, and an Options menu for the
 * connection timeout and the stop-mode warning. The constructor builds the UI, loads the saved CPU
 * list, refreshes the table and restores the last window bounds, moved back onto the union of all
 * screens when needed. A transfer unpacks the chosen archive into a temporary folder, checks its
 * config, hands the work to the table and then shows the statusMessages map, which the table also
 * holds, in a ResultsDialog. Closing the window or pressing Close saves the bounds and exits the
 * process.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

import com.renlalio.comm.data.ProjectLink;

public class TransferWindow extends JFrame implements BusyFlag
{
	/**
	 * Loaded once for the class and used as the frame icon.
	 */
	private static Image		exportIcon	= Resources.loadImage("apps/images/export1.png");

	/**
	 * Filled from the default link file in the constructor; a failed load leaves it empty.
	 */
	private List<ProjectLink>			cpuList		= new ArrayList<>();
	/**
	 * Insertion order is kept so the results list CPUs in the order their messages arrived;
	 * cleared at the start of every transfer.
	 */
	private Map<ProjectLink, String>	statusMessages		= new LinkedHashMap<>();
	/**
	 * When true, transferProject asks for confirmation first; toggled by the menu item and turned
	 * off when the user ticks "Don't show" and confirms.
	 */
	private boolean			stopModeWarning	= true;
	private CpuDiscoveryTable	cpuTable;
	private JButton				helpButton;
	private JTextField			projectPathField;
	private JButton				firmwareButton;
	private JButton				removeCpuButton;
	private JButton				transferButton;
	private JCheckBox			retentiveCheckBox;
	private JButton				changeIpButton;
	private JButton				removeProjectButton;

	public TransferWindow(String projectPath)
	{
		// Must run first: cpuTable, used below, is created there.
		buildUi(projectPath);
		setIconImage(exportIcon);
		setTitle("PS Loader " + VersionRegistry.getReleaseVersion());
		AppShell.bindHelpKey(getRootPane(), new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				AppShell.showHelp(null);
			}
		});

		// Any load failure is ignored so the window still opens with no saved CPUs.
		try
		{
			cpuList.addAll(ProjectLink.loadFromFile(ProjectLink.defaultFile()));
		} catch(Exception e)
		{
		}

		cpuTable.refresh();

		// Without saved bounds the window is centred at its preferred size: for a 1920x1080 screen
		// and a 600x400 window, x = 660 and y = 340.
		Rectangle bounds = AppSettings.getInstance().getLastBounds();
		if(bounds == null)
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = getPreferredSize();
			bounds = new Rectangle(
				(screenSize.width - windowSize.width) / 2,
				(screenSize.height - windowSize.height) / 2,
				windowSize.width,
				windowSize.height);
		} else
		{
			// The union of all screen device bounds; in a headless environment it is an empty
			// rectangle.
			Rectangle screenRect = GraphicsEnvironment.isHeadless() ? new Rectangle() : Stream.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()).map(gd -> gd.getDefaultConfiguration().getBounds()).reduce(new Rectangle(), (a, b) -> a.union(b));
			if(!screenRect.contains(bounds))
			{
				// The window is shifted back by the amount it sticks out. Example: screens
				// 0,0,1920x1080 and bounds x 1800 width 400 give a union width of 2200, deltaX
				// 280, and newX 1800 - 280 = 1520, whose right edge 1919 is on screen.
				Rectangle desktopBounds = screenRect.union(bounds);
				int deltaX = desktopBounds.width - screenRect.width;
				int newX = bounds.x + (bounds.x < screenRect.x ? deltaX : -deltaX);
				int newWidth = bounds.width;
				// Only the x range is tested here, at y 0; if the shifted window still does not
				// fit, it is stretched over the full width of the screens.
				if(!screenRect.contains(newX, 0) || !screenRect.contains(newX + bounds.width - 1, 0))
				{
					newX = screenRect.x;
					newWidth = screenRect.width;
				}
				// The same shift and fallback are applied to the vertical axis.
				int deltaY = desktopBounds.height - screenRect.height;
				int newY = bounds.y + (bounds.y < screenRect.y ? deltaY : -deltaY);
				int newHeight = bounds.height;
				if(!screenRect.contains(0, newY) || !screenRect.contains(0, newY + bounds.height - 1))
				{
					newY = screenRect.y;
					newHeight = screenRect.height;
				}
				bounds.setBounds(newX, newY, newWidth, newHeight);
			}
		}
		setBounds(bounds);
	}

	/**
	 * Reached both from the Close button and from the window's close box, so the bounds are saved
	 * on every normal exit.
	 */
	public void exitApplication()
	{
		AppSettings.getInstance().setLastBounds(getBounds());
		AppShell.shutdown();
		System.exit(0);
	}

	/**
	 * Sets button states from the selection. With nothing selected, everything is disabled. With
	 * one row, Transfer, Firmware and Remove Project need state 0 or 9, Change IP needs state 0,
	 * and Remove CPU needs a nonzero link kind. With several rows, Transfer and Firmware need
	 * every row in state 0 or 9 and no IP address repeated, and the single-row buttons stay off.
	 */
	private void updateButtonStates()
	{
		int[] selectedRows = cpuTable.getSelectedRows();
		int selCount = selectedRows.length;
		ProjectLink cpu = selCount == 1 ? cpuTable.getCpuAt(selectedRows[0]) : null;
		int state;
		// state is assigned only when cpu is non-null, thanks to the short-circuit; for several
		// rows cpu stays null.
		boolean stateOk = cpu != null && (((state = cpu.getStatus()) == 0) || (state == 9));
		if(selCount > 1)
		{
			stateOk = true;
			for(int i = 0; i < selectedRows.length; i++)
			{
				state = cpuTable.getCpuAt(selectedRows[i]).getStatus();
				stateOk &= (state == 0) || (state == 9);
			}
			// the same CPU must not be selected twice
			for(int i = 0; i < selectedRows.length; i++)
			{
				ProjectLink cpu0 = cpuTable.getCpuAt(selectedRows[i]);
				for(int j = 0; j < selectedRows.length; j++)
				{
					ProjectLink cpu1 = cpuTable.getCpuAt(selectedRows[j]);
					if((i != j) && cpu0.getIpAddress().equals(cpu1.getIpAddress()))
					{
						stateOk = false;
						break;
					}
				}
			}
		}
		// These three single-row buttons need cpu, which is null for zero or several rows.
		removeCpuButton.setEnabled((cpu != null) && cpu.getLinkKind() != 0);
		changeIpButton.setEnabled((cpu != null) && (cpu.getStatus() == 0));
		removeProjectButton.setEnabled(selCount == 1 && stateOk);
		transferButton.setEnabled(stateOk);
		firmwareButton.setEnabled(stateOk);
	}

	private void buildUi(String projectPath)
	{
		JPanel pnlDiscovery = new JPanel(new BorderLayout());
		JButton btnAddCpu = new JButton();
		removeCpuButton = new JButton();
		// The table gets both the state callback and the shared statusMessages map. transferProject
		// reads that map after a transfer to build the results.
		cpuTable = new CpuDiscoveryTable(() -> updateButtonStates(), statusMessages);
		firmwareButton = new JButton();
		JPanel pnlTransfer = new JPanel(new GridBagLayout());
		pnlTransfer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Transfer Project"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		projectPathField = new JTextField(projectPath, 38);
		JButton btnBrowseProject = new JButton();
		JButton btnClose = new JButton();
		helpButton = new JButton();
		transferButton = new JButton();

		// The default close is suppressed so windowClosing goes through exitApplication.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				exitApplication();
			}
		});

		pnlDiscovery.setBorder(BorderFactory.createTitledBorder("Choose CPU"));

		btnAddCpu.setText("Add CPU");
		btnAddCpu.addActionListener(event -> cpuTable.addCpu());
		removeCpuButton.setText("Remove CPU");
		removeCpuButton.addActionListener(event -> cpuTable.removeCpu());
		cpuTable.getAccessibleContext().setAccessibleName("discTable");
		cpuTable.addSelectionListener(event -> updateButtonStates());
		firmwareButton.setText("Firmware Update");
		firmwareButton.addActionListener(event -> cpuTable.updateFirmware());
		changeIpButton = new JButton();
		changeIpButton.addActionListener(event -> cpuTable.editCpu());
		changeIpButton.setText("Change IP/Name");
		JButton refreshButton = new JButton();
		refreshButton.addActionListener(event -> cpuTable.refresh());
		refreshButton.setText("Refresh");
		removeProjectButton = new JButton();
		removeProjectButton.addActionListener(event -> cpuTable.eraseCpuData());
		removeProjectButton.setText("Remove Project");
		// Zero rows and three columns lay the six buttons out in two rows of three.
		JPanel pnlButtonBar = new JPanel(new GridLayout(0, 3, 10, 5));
		pnlButtonBar.setBorder(new EmptyBorder(5, 5, 5, 5));
		pnlButtonBar.add(firmwareButton);
		pnlButtonBar.add(refreshButton);
		pnlButtonBar.add(btnAddCpu);
		pnlButtonBar.add(changeIpButton);
		pnlButtonBar.add(removeProjectButton);
		pnlButtonBar.add(removeCpuButton);
		JScrollPane scpCpuList = new JScrollPane(cpuTable);
		Dimension size = new Dimension(550, 250);
		scpCpuList.setPreferredSize(size);
		pnlDiscovery.add(scpCpuList, BorderLayout.CENTER);
		pnlDiscovery.add(pnlButtonBar, BorderLayout.SOUTH);

		btnBrowseProject.setText("Choose Project");
		btnBrowseProject.addActionListener(event -> chooseProject());
		GridBagConstraints gbcTransfer = new GridBagConstraints();
		gbcTransfer.insets = new Insets(3, 3, 3, 3);
		// The path field spans two cells and takes all extra width; the same constraints object is
		// then changed for each later add, so each component gets the values set at its add.
		gbcTransfer.gridwidth = 2;
		gbcTransfer.weightx = 1;
		gbcTransfer.fill = GridBagConstraints.HORIZONTAL;
		pnlTransfer.add(projectPathField, gbcTransfer);
		gbcTransfer.gridwidth = 1;
		gbcTransfer.weightx = 0;
		gbcTransfer.fill = GridBagConstraints.NONE;
		pnlTransfer.add(btnBrowseProject, gbcTransfer);
		projectPathField.getAccessibleContext().setAccessibleName("projectPathField");

		btnClose.setText("Close");
		btnClose.addActionListener(event -> exitApplication());
		helpButton.setText("Help");
		helpButton.addActionListener(event -> AppShell.showHelp(null));
		JPanel pnlCloseHelpButtons = new JPanel(new GridLayout(1, 0, 10, 0));
		pnlCloseHelpButtons.add(btnClose);
		pnlCloseHelpButtons.add(helpButton);
		JPanel pnlClose = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlClose.add(pnlCloseHelpButtons);

		transferButton.setText("Transfer");
		transferButton.addActionListener(event -> transferProject());
		retentiveCheckBox = new JCheckBox("Retentive Mode Transfer");
		// Row 1 holds the checkbox and the Transfer button; ipadx widens the button by 50 pixels.
		gbcTransfer.gridy = 1;
		pnlTransfer.add(retentiveCheckBox, gbcTransfer);
		gbcTransfer.weightx = 1;
		gbcTransfer.ipadx = 50;
		pnlTransfer.add(transferButton, gbcTransfer);

		JPanel pnlBottom = new JPanel(new BorderLayout());
		pnlBottom.add(pnlTransfer, BorderLayout.NORTH);
		pnlBottom.add(pnlClose, BorderLayout.SOUTH);

		JMenuItem connectionMenuItem = new JMenuItem("Connection");
		connectionMenuItem.addActionListener(event -> showConnectionDialog());
		// The icon paints the look-and-feel checkbox icon through a hidden JCheckBox whose
		// selection is set from stopModeWarning on each paint, so the menu item always shows the
		// current flag.
		JMenuItem stopModeWarningMenuItem = new JMenuItem("Stop Mode Transfer Warning", new Icon()
		{
			JCheckBox	checkBox	= new JCheckBox();
			Icon		checkIcon	= UIManager.getIcon("CheckBox.icon");

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				checkBox.setSelected(stopModeWarning);
				checkIcon.paintIcon(checkBox, g, x, y);
			}

			@Override
			public int getIconWidth()
			{
				return checkIcon.getIconWidth();
			}

			@Override
			public int getIconHeight()
			{
				return checkIcon.getIconHeight();
			}
		});
		stopModeWarningMenuItem.addActionListener(event -> stopModeWarning = !stopModeWarning);
		JMenu mnuOptions = new JMenu("Options");
		mnuOptions.add(connectionMenuItem);
		mnuOptions.add(stopModeWarningMenuItem);
		// After the default painting the bar is filled with its own background colour, which gives
		// a flat plain strip.
		JMenuBar menuBar = new JMenuBar()
		{
			@Override
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		};
		menuBar.add(mnuOptions);
		setJMenuBar(menuBar);

		JComponent content = (JComponent)getContentPane();
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		content.add(pnlDiscovery, BorderLayout.CENTER);
		content.add(pnlBottom, BorderLayout.SOUTH);

		pack();
	}

	private void showConnectionDialog()
	{
		JTextField tfTimeout = new JTextField(10);
		tfTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		// Each insertion is checked against the whole text it would produce and accepted only if
		// that parses to 1..30: after "3", typing "5" (35) is dropped and "0" (30) is kept.
		// Non-digits fail to parse and are dropped silently. Deletions are not checked.
		tfTimeout.setDocument(new PlainDocument()
		{
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			{
				try
				{
					int timeout = Integer.parseInt(getText(0, offs) + str + getText(offs, getLength() - offs));
					if(timeout > 0 && timeout <= 30)
						super.insertString(offs, str, a);
				} catch(Exception e)
				{
				}
			}
		});
		// setText goes through the same insertString check, so a stored timeout outside 1..30
		// leaves the field empty.
		tfTimeout.setText(Integer.toString(AppSettings.getInstance().getCommTimeout()));
		JPanel pnlTimeout = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		pnlTimeout.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnlTimeout.add(new JLabel("Timeout"));
		pnlTimeout.add(Box.createHorizontalStrut(5));
		pnlTimeout.add(tfTimeout);
		pnlTimeout.add(Box.createHorizontalStrut(5));
		pnlTimeout.add(new JLabel("seconds (1-30)"));

		Box pnlMain = Box.createVerticalBox();
		pnlMain.add(pnlTimeout);
		pnlMain.add(new JLabel("Note: Connection will be dropped after 3 tries with the timeout value for each"));

		JButton btnOk = new JButton("OK");
		JButton btnCancel = new JButton("Cancel");
		JPanel pnlButtons = new JPanel(new GridLayout(1, 0, 5, 5));
		pnlButtons.add(btnOk);
		pnlButtons.add(btnCancel);
		// The button panel is the pane's only option, so the custom OK and Cancel buttons close
		// the dialog instead of the pane's own buttons.
		JOptionPane optionPane = new JOptionPane(
			pnlMain,
			JOptionPane.PLAIN_MESSAGE,
			JOptionPane.DEFAULT_OPTION,
			null,
			new Object[]
			{
				pnlButtons
			});
		JDialog dlg = optionPane.createDialog(this, "Connection");
		dlg.getRootPane().setDefaultButton(btnOk);
		btnOk.addActionListener(event ->
		{
			try
			{
				// An empty field, or 0 left by a deletion, fails here, and the dialog stays open
				// behind the error message. A leading zero is read as decimal.
				int value = Integer.parseInt(tfTimeout.getText());
				if(value < 1 || value > 30)
					throw new NumberFormatException();
				AppSettings.getInstance().setCommTimeout(value);
				dlg.dispose();
			} catch(Exception e)
			{
				JOptionPane.showMessageDialog(this, "Invalid timeout value", "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		btnCancel.addActionListener(event -> dlg.dispose());
		// The dialog from createDialog is modal, so this call returns only after OK or Cancel has
		// disposed it.
		dlg.setVisible(true);
	}

	private void chooseProject()
	{
		// Opens in the saved project location and shows only files with the adprx extension.
		JFileChooser chooseProject = new JFileChooser(AppSettings.getInstance().getProjectDirectory());
		chooseProject.setFileFilter(new FileNameExtensionFilter("PSLoader Files", "adprx", "adprx"));
		chooseProject.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(chooseProject.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File projectFile = chooseProject.getSelectedFile();
			if(projectFile != null && projectFile.canRead())
			{
				projectPathField.setText(projectFile.getAbsolutePath());
				// The chosen file's absolute path is saved as the start location for the next
				// chooser.
				AppSettings.getInstance().setProjectDirectory(projectFile.getAbsolutePath());
			} else
				JOptionPane.showMessageDialog(this, "Error Reading File", "Error", JOptionPane.ERROR_MESSAGE);
			updateButtonStates();
		}
	}

	private void transferProject()
	{
		// The null check below ends the transfer when no folder comes back.
		Path tempFolder = CheckedSupplier.asSupplier(() -> Files.createTempDirectory("psl")).get();
		if(tempFolder == null)
		{
			AppLog.log(AppLog.ERROR, "Cannot create temporary folder");
			return;
		}
		// Cleared so the results show only this run's messages.
		statusMessages.clear();
		int ret = JOptionPane.YES_OPTION;
		// A local copy, so ticking "Don't show" takes effect only when the user confirms; after
		// Cancel the warning stays on.
		boolean stopModeWarning = this.stopModeWarning;
		if(this.stopModeWarning)
		{
			JCheckBox dontShow = new JCheckBox("Don't show this dialog again.");
			JPanel pnlMessage = new JPanel(new BorderLayout(10, 10));
			pnlMessage.add(new JLabel("This will put the CPU into stop mode. Continue?"), BorderLayout.CENTER);
			pnlMessage.add(dontShow, BorderLayout.SOUTH);
			// OK_OPTION and YES_OPTION share the value 0, so the YES_OPTION test below matches OK.
			ret = JOptionPane.showConfirmDialog(this, pnlMessage, "Warning", JOptionPane.OK_CANCEL_OPTION);
			stopModeWarning = !dontShow.isSelected();
		}
		if(ret == JOptionPane.YES_OPTION)
		{
			this.stopModeWarning = stopModeWarning;

			File transferFolder = tempFolder.toFile();
			String tempDirPath = transferFolder.getPath();
			File projectFile = new File(projectPathField.getText());
			// Unpack must return 0; any other value counts as an invalid project.
			if(projectFile.isFile() && (ProjectArchive.unpack(projectFile.getPath(), ProjectArchive.ArchiveFormat.PSLOADER, tempDirPath) == 0))
			{
				CpuDiscoveryTable.CpuModelConfig cpuModelConfig = new CpuDiscoveryTable.CpuModelConfig(new File(tempDirPath, "config.properties"));
				if(cpuModelConfig.isValid())
				{
					// statusMessages is read right after this call returns to build the results.
					cpuTable.transferProject(transferFolder, cpuModelConfig, retentiveCheckBox.isSelected());
					// The folder is deleted before the modal results dialog opens, and the return
					// skips the second delete below.
					ProjectArchive.deleteFolder(tempFolder);
					Map<ProjectLink, List<String>> results = new LinkedHashMap<>();
					// Each CPU's single status message is wrapped in a one-element list for the
					// dialog.
					statusMessages.keySet().forEach((cpu) -> results.put(cpu, Arrays.asList(statusMessages.get(cpu))));
					new ResultsDialog(this, "Project Transfer", results).setVisible(true);
					return;
				}
			}
			// Reached when the file is missing, the unpack fails or the config is invalid.
			JOptionPane.showMessageDialog(this, "Invalid PSLoader project file.\nEither the file does not exist or its format is invalid.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Reached after a cancel or an invalid project.
		ProjectArchive.deleteFolder(tempFolder);
	}
}
