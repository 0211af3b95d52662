/*
 * Shows a window that lists reachable CPUs and runs actions on the rows the user selects:
 * transferring a project archive, updating firmware, erasing the project, changing the address,
 * and adding or removing saved entries. Rows come from the saved user list plus USB, Ethernet and
 * per-entry discovery threads, each wrapped as a DiscoveredCpu. The selection drives which buttons
 * are enabled. A transfer unpacks the archive into a temporary folder and reads its config. It
 * then connects to each selected target, checks it, optionally logs in and sends the files, and
 * records a message per target in results, which is shown at the end. Asynchronous request
 * callbacks and the code that waits on them are coordinated through the shared busyFlag.
 */
package unnamed;

import com.renlalio.comm.data.PortKey;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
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
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

/**
 * The markBusy, markFree and waitWhileBusy calls used with busyFlag below come through BusyFlag.
 * The usual sequence here is markBusy, then submit asynchronous work whose callback calls
 * markFree, then waitWhileBusy.
 */
public class CpuLoaderFrame extends JFrame implements BusyFlag
{
  /**
   * Static, so the image is loaded once for the class and shared by every frame.
   */
  private static Image exportIcon = Resources.loadImage("apps/images/export1.png");
  /**
   * Created in configureTable. Row indexes from the table are view indexes and must be converted
   * with it before reading the model directly.
   */
  private TableRowSorter<DefaultTableModel> rowSorter = null;
  /**
   * The user-added CPU entries. They are loaded from the default file at startup and written back
   * on every add or remove.
   */
  private List<ProjectLink> cpus = new ArrayList<>();
  /**
   * Holds one message per target in insertion order, so the results dialog lists targets in the
   * order they were handled. A later put for the same target replaces the earlier message.
   * Connector reporters fill it during refreshCpus too, and only transferProject clears it.
   */
  private Map<ProjectLink, String> results = new LinkedHashMap<ProjectLink, String>();
  /**
   * The last firmware path, remembered across firmware dialogs through the getter and setter
   * lambdas passed in firmwareUpdate.
   */
  private String firmwarePath;
  /**
   * Set by readProjectConfig from CPU_MODEL. A null value after reading means the project file is
   * treated as invalid.
   */
  private String cpuModel;
  private List<String> scanKit;
  /**
   * A one-element array so lambdas and callbacks on other threads can share and change the flag.
   */
  private boolean[] busyFlag = new boolean[1];
  /**
   * Whether the stop-mode confirmation appears before a transfer. It is toggled from the Options
   * menu or cleared by the dialog's "don't show" box.
   */
  private boolean stopModeWarning = true;
  private JTable cpuTable;
  private JButton helpButton;
  private JTextField projectPathField;
  private JButton firmwareButton;
  private JButton removeCpuButton;
  private JButton transferButton;
  private JCheckBox retentiveCheckBox;
  private JButton changeIpButton;
  private JButton removeProjectButton;

  /**
   * Creates new form CpuLoaderFrame
   */
  public CpuLoaderFrame(String projectPath)
  {
    // Must run first: refreshCpus and the bounds logic below rely on cpuTable and the packed
    // preferred size it creates.
    initComponents(projectPath);
    setIconImage(exportIcon);
    setTitle("PS Loader " + VersionRegistry.getReleaseVersion());
    // Binds the help key on the root pane so it works whichever component has focus.
    AppShell.bindHelpKey(getRootPane(), new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        AppShell.showHelp(null);
      }
    });

    try
    {
      // Saved entries are loaded before refreshCpus so that discovery also probes them. Any
      // failure to read leaves the list empty and the frame starts with discovered CPUs only.
      cpus.addAll(ProjectLink.loadFromFile(ProjectLink.defaultFile()));
    }
    catch (Exception e)
    {
    }

    refreshCpus();

    //  restore the last frame bounds or place the frame in the center of the screen
    Rectangle bounds = AppSettings.getInstance().getLastBounds();
    if (bounds == null)
    {
      // With no saved bounds, the packed size is centred. For example, a 1920x1080 screen and a
      // 600x400 frame give a position of (660, 340).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = getPreferredSize();
      bounds = new Rectangle((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2, frameSize.width, frameSize.height);
    }
    else
    {
      // The union of all screen bounds. In a headless environment it is an empty rectangle, so any
      // saved bounds fall outside it.
      Rectangle allScreens = GraphicsEnvironment.isHeadless() ? new Rectangle()
        : Stream.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()).map(d -> d.getDefaultConfiguration().getBounds())
          .reduce(new Rectangle(), (a, b) -> a.union(b));
      // Saved bounds that stick out of the screen area are pulled back inside, one axis at a time.
      if (!allScreens.contains(bounds))
      {
        Rectangle all = allScreens.union(bounds);
        // w is how far the window overhangs horizontally, and x moves the window back by that
        // amount toward the screens. For example, with screens (0,0,1920,1080) and saved
        // (1800,100,400,300), the union is 2200 wide, so w is 280 and x becomes 1520, which fits.
        int w = all.width - allScreens.width;
        int x = bounds.x + (bounds.x < allScreens.x ? w : -w);
        int ww = bounds.width;
        // The horizontal check probes at y 0. If either edge is still outside, for example a
        // window wider than all screens together, the window is stretched to span the full screen
        // width instead.
        if (!allScreens.contains(x, 0) || !allScreens.contains(x + bounds.width - 1, 0))
        {
          x = allScreens.x;
          ww = allScreens.width;
        }
        // The same shift is applied vertically, probing at x 0. A window taller than the screen
        // area is given the full screen height.
        int h = all.height - allScreens.height;
        int y = bounds.y + (bounds.y < allScreens.y ? h : -h);
        int hh = bounds.height;
        if (!allScreens.contains(0, y) || !allScreens.contains(0, y + bounds.height - 1))
        {
          y = allScreens.y;
          hh = allScreens.height;
        }
        bounds.setBounds(x, y, ww, hh);
      }
    }

    setBounds(bounds);
  }

  public void exitApplication()
  {
    // The bounds are saved before shutdown so the constructor can restore them on the next start.
    AppSettings.getInstance().setLastBounds(getBounds());
    // shut down the application
    AppShell.shutdown();
    System.exit(0);
  }

  private void configureTable()
  {
    cpuTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    cpuTable.setShowGrid(false);
    TableColumnModel model = cpuTable.getColumnModel();
    // Minimum widths for the seven columns, in the order the model declares them in
    // initComponents.
    model.getColumn(0).setMinWidth(75);
    model.getColumn(1).setMinWidth(30);
    model.getColumn(2).setMinWidth(80);
    model.getColumn(3).setMinWidth(90);
    model.getColumn(4).setMinWidth(80);
    model.getColumn(5).setMinWidth(50);
    model.getColumn(6).setMinWidth(100);

    // configure cell renderer
    cpuTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        // Column 0 of every row holds the ProjectLink itself, so each cell can be coloured from
        // the row's link whatever column is being drawn.
        ProjectLink dc = (ProjectLink) table.getValueAt(row, 0);
        if (column == 0)
          value = dc.getDisplayName();

        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selection colouring takes priority. Otherwise an effective type of 0 gets one tint, a
        // non-zero link kind gets another, and every other row is plain white. The tests run in
        // that order, so a row matching both gets the first tint.
        if (isSelected)
        {
          c.setBackground(new Color(0x3399FF));
          c.setForeground(Color.WHITE);
        }
        else if (dc.getEffectiveType() == 0)
        {
          c.setBackground(new Color(0xFFFFC8));
          c.setForeground(Color.BLACK);
        }
        else if (dc.getLinkKind() != 0)
        {
          c.setBackground(new Color(0xFFCDC8));
          c.setForeground(Color.BLACK);
        }
        else
        {
          c.setBackground(Color.WHITE);
          c.setForeground(Color.BLACK);
        }
        return c;
      }
    });

    // Button states are recomputed on every selection change, including changes made by clearing
    // and refilling the model.
    cpuTable.getSelectionModel().addListSelectionListener(e -> updateButtonStates());

    rowSorter = new TableRowSorter<DefaultTableModel>((DefaultTableModel) cpuTable.getModel())
    {
      // Only one sort key is kept. Clicking the same column cycles ascending, then descending,
      // then unsorted. Clicking a different column starts again at ascending.
      public void toggleSortOrder(int column)
      {
        List<? extends SortKey> keys = getSortKeys();
        SortKey k = keys == null || keys.isEmpty() ? null : keys.get(0);
        setSortKeys(Arrays.asList(new SortKey(column, k == null || k.getColumn() != column || k.getSortOrder() == SortOrder.UNSORTED ? SortOrder.ASCENDING : k.getSortOrder() == SortOrder.ASCENDING ? SortOrder.DESCENDING : SortOrder.UNSORTED)));
      }
    };

    // The name column holds ProjectLink objects, so they are compared by display name, ignoring
    // case.
    rowSorter.setComparator(0, (a, b) -> ((ProjectLink) a).getDisplayName().compareToIgnoreCase(((ProjectLink) b).getDisplayName()));
    rowSorter.setComparator(3, new Comparator()
    {
      public int compareAddresses(String v1, String v2)
      {
        try
        {
          String[] i1 = v1.split("[.:]");
          String[] i2 = v2.split("[.:]");
          if (i1.length != i2.length)
            return i1.length - i2.length;
          return IntStream.range(0, i1.length).map(i -> Integer.parseInt(i1[i]) - Integer.parseInt(i2[i])).filter(e -> e != 0).findFirst().orElse(0);
        }
        catch (Exception e)
        {
          AppLog.logException(e);
          return 0;
        }
      }

      @Override
      public int compare(Object v1, Object v2)
      {
        return compareAddresses((String) v1, (String) v2);
      }
    });
    cpuTable.setRowSorter(rowSorter);
  }

  private void refreshCpus()
  {
    // The table is emptied at once, and rows are added back only after every discovery thread and
    // system-id query has finished.
    WaitDialog wd = new WaitDialog(this, "Browsing for CPUs");
    DefaultTableModel model = (DefaultTableModel) cpuTable.getModel();
    model.getDataVector().clear();
    model.fireTableDataChanged();
    wd.runWithBusy(() -> {
      // A Vector, because the discovery threads add to it concurrently and its methods are
      // synchronized.
      List<DiscoveredCpu> dcs = new Vector<>();
      ModuleFinder finder = ModuleFinder.getInstance();
      List<Thread> threads = new ArrayList<Thread>();
      threads.add(new Thread(() -> {
        // USB discovery adds every module it returns as a new row.
        finder.findModules(null, false, true, null).forEach(dc -> dcs.add(new DiscoveredCpu(dc)));
      }, "USB link discovery"));
      // One thread per saved entry. Each entry is added to the list first, and findModules is then
      // called on that same object. The call's return value is not used, so the entry already
      // added is what appears in the table.
      cpus.stream().map(pl -> new DiscoveredCpu(pl)).peek(dc -> dcs.add(dc)).forEach(c1 -> threads.add(new Thread(() -> finder.findModules(c1, true, false, null), "User link discovery")));
      threads.add(new Thread(() -> {
        finder.findModules(null, false, false, null).forEach(dc -> dcs.add(new DiscoveredCpu(dc)));
      }, "Enet link discovery"));
      // All threads start before any is joined, so the searches run in parallel. An interrupted
      // join is ignored and the loop moves on to the next thread.
      threads.forEach(t -> t.start());
      for (Thread t : threads)
      {
        try
        {
          t.join();
        }
        catch (InterruptedException e)
        {
        }
      }
      Collections.sort(dcs);
      // Only CPUs with status 0 are queried. Each is connected, asked for system-id data, and
      // released before the next one, so the shared busyFlag serves one request at a time.
      dcs.stream().filter(dc -> dc.getStatus() == 0).forEach(d -> {
        CpuConnector cc = new CpuConnector((i, s) -> {
          // A connection error for this CPU is stored in results under the CPU as its message.
          results.put(d, s);
        });
        if (cc.connectModule(d, true))
        {
          markBusy(busyFlag);
          AppContext.getDispatcher().submit(new Request(d, Command.CommandType.GET_SYSTEM_ID_DATA, new Vector<>(Arrays.asList(new Serializable[]
          {
            Integer.valueOf(1), new long[]
            {
              6052838337272610816L
            }
          })), (c, r) ->
          {
            if (r.getResultCode() == 0)
            {
              byte[] b = (byte[]) ((List) r.getPayload()).get(1);
              // The first two bytes are a big-endian length, and the text ends at the first zero
              // byte or at that value, whichever comes first, used as an end index. For example,
              // {0,5,'A','B','C',0,0} gives len 5 and n 5, so bytes 2 to 4 give "ABC". With no
              // zero byte, n falls back to len.
              int len = (b[0] & 0xff) << 8 | b[1] & 0xff;
              int n = IntStream.range(2, b.length).filter(i -> b[i] == 0).findFirst().orElse(len);
              d.setSystemId(new String(Arrays.copyOfRange(b, 2, Math.min(n, len))));
            }
            // Runs whatever the result code, so the wait below always ends once the reply arrives.
            // A failed reply leaves the system id null.
            markFree(busyFlag);
          }));
          waitWhileBusy(busyFlag);
          // A null target is the call used after each session here to release the connection
          // opened above.
          cc.connectModule(null, true);
        }
      });
      // The model is changed on the event thread. Each row's values follow the column order
      // declared in initComponents, and the model's addRow drops a link that is already listed.
      SwingUtilities.invokeLater(() -> {
        dcs.forEach(pl -> model.addRow(new Object[]
        {
          pl, pl.getInterfaceName(), pl.getVpnLabel(), pl.getSortKey(), pl.getMacAddress(), pl.getStatusText(false), pl.getSystemId()
        }));
        updateButtonStates();
        wd.closeAfterDelay(null);
      });
    });
  }

  private void updateButtonStates()
  {
    int[] rows = cpuTable.getSelectedRows();
    int len = rows.length;
    // A link is taken only when exactly one row is selected. With a single row, transfer is
    // allowed when its status is 0 or 9.
    ProjectLink pl = len == 1 ? (ProjectLink) cpuTable.getValueAt(rows[0], 0) : null;
    boolean enableTransfer = pl != null && ((pl.getStatus() == 0) || (pl.getStatus() == 9));
    // With several rows, transfer needs every status to be 0 or 9 and no two rows sharing an IP
    // address. The break only leaves the inner loop, but once the flag is false it stays false.
    if (len > 1)
    {
      enableTransfer = true;
      for (int i = 0; i < rows.length; i++)
      {
        int status = ((ProjectLink) cpuTable.getValueAt(rows[i], 0)).getStatus();
        enableTransfer &= status == 0 || status == 9;
      }
      for (int i = 0; i < rows.length; i++)
      {
        ProjectLink c1 = (ProjectLink) cpuTable.getValueAt(rows[i], 0);
        for (int j = 0; j < rows.length; j++)
        {
          ProjectLink c2 = (ProjectLink) cpuTable.getValueAt(rows[j], 0);
          if (i != j && c1.getIpAddress().equals(c2.getIpAddress()))
          {
            enableTransfer = false;
            break;
          }
        }
      }
    }
    // Removing a saved entry and changing an address each need exactly one selected row.
    removeCpuButton.setEnabled(pl != null && pl.getLinkKind() != 0);
    changeIpButton.setEnabled(pl != null && pl.getStatus() == 0);
    // Erasing a project needs a single row that would also allow a transfer.
    removeProjectButton.setEnabled(len == 1 && enableTransfer);
    transferButton.setEnabled(enableTransfer);
    firmwareButton.setEnabled(enableTransfer);
  }

  private void initComponents(String projectPath)
  {
    JPanel cpuPanel = new JPanel(new BorderLayout());
    JButton addCpuButton = new JButton();
    removeCpuButton = new JButton();
    JScrollPane cpuScrollPane = new JScrollPane();
    cpuTable = new JTable();
    cpuTable.getTableHeader().setReorderingAllowed(false);
    firmwareButton = new JButton();
    JPanel projectPanel = new JPanel(new GridBagLayout());
    projectPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Transfer Project"),
      BorderFactory.createEmptyBorder(0, 5, 5, 5)));
    projectPathField = new JTextField(projectPath, 38);
    JButton browseButton = new JButton();
    JButton closeButton = new JButton();
    helpButton = new JButton();
    transferButton = new JButton();

    // Closing is routed through exitApplication, so the bounds are saved and the shutdown runs
    // instead of the frame simply disappearing.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent evt)
      {
        CpuLoaderFrame.this.exitApplication();
      }
    });

    cpuPanel.setBorder(BorderFactory.createTitledBorder("Choose CPU"));

    addCpuButton.setText("Add CPU");
    addCpuButton.addActionListener(e -> addCpu(e));

    removeCpuButton.setText("Remove CPU");
    removeCpuButton.addActionListener(e -> removeCpu());

    DefaultTableModel model = new DefaultTableModel(new String[]
    {
      "Name", "Part Number", "Type", "IP Address", "MAC ID", "Status", "Program File Name"
    }, 0)
    {
      @Override
      public boolean isCellEditable(int row, int column)
      {
        // No cell can be edited; the table only displays and selects.
        return false;
      }

      @Override
      public void addRow(Object[] rowData)
      {
        ProjectLink l1 = (ProjectLink) rowData[0];
        // Rows are de-duplicated by ProjectLink.equals on column 0. When two discovery paths
        // report the same CPU, the first one added wins.
        if (getDataVector().stream().noneMatch(v -> l1.equals(v.get(0))))
          super.addRow(rowData);
      }
    };
    cpuTable.setModel(model);
    cpuScrollPane.setViewportView(cpuTable);
    cpuScrollPane.setPreferredSize(new Dimension(550, 250));

    cpuTable.getAccessibleContext().setAccessibleName("discTable");

    firmwareButton.setText("Firmware Update");
    firmwareButton.addActionListener(e -> firmwareUpdate());

    changeIpButton = new JButton();
    changeIpButton.addActionListener(e -> changeCpuAddress());
    changeIpButton.setText("Change IP/Name");

    JButton refreshButton = new JButton();
    refreshButton.addActionListener(e -> refreshCpus());
    refreshButton.setText("Refresh");

    removeProjectButton = new JButton();
    removeProjectButton.addActionListener(e -> removeProject());
    removeProjectButton.setText("Remove Project");

    // Three columns, so the six buttons form two rows in the order they are added.
    JPanel bottomPanel = new JPanel(new GridLayout(0, 3, 10, 5));
    bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    bottomPanel.add(firmwareButton);
    bottomPanel.add(refreshButton);
    bottomPanel.add(addCpuButton);

    bottomPanel.add(changeIpButton);
    bottomPanel.add(removeProjectButton);
    bottomPanel.add(removeCpuButton);

    cpuPanel.add(cpuScrollPane, BorderLayout.CENTER);
    cpuPanel.add(bottomPanel, BorderLayout.SOUTH);

    browseButton.setText("Choose Project");
    browseButton.addActionListener(e -> chooseProject());
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    // The path field spans two grid cells and takes all extra width. The browse button then keeps
    // its natural size beside it.
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    projectPanel.add(projectPathField, gridBagConstraints);

    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
    projectPanel.add(browseButton, gridBagConstraints);

    projectPathField.getAccessibleContext().setAccessibleName("projectPathField");

    closeButton.setText("Close");
    closeButton.addActionListener(e -> exitApplication());

    helpButton.setText("Help");
    helpButton.addActionListener(e -> AppShell.showHelp(null));

    JPanel rightPanel = new JPanel(new GridLayout(1, 0, 10, 0));
    rightPanel.add(closeButton);
    rightPanel.add(helpButton);

    JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    bp.add(rightPanel);

    transferButton.setText("Transfer");
    transferButton.addActionListener(e -> transferProject());

    retentiveCheckBox = new JCheckBox("Retentive Mode Transfer");
    // Later components go on the second row. weightx and the extra horizontal padding below apply
    // to the transfer button only.
    gridBagConstraints.gridy = 1;
    projectPanel.add(retentiveCheckBox, gridBagConstraints);

    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.ipadx = 50;
    projectPanel.add(transferButton, gridBagConstraints);

    JPanel content = new JPanel(new BorderLayout());
    content.add(projectPanel, BorderLayout.NORTH);
    content.add(bp, BorderLayout.SOUTH);

    JMenuItem cpuMenuItem = new JMenuItem("Connection");
    cpuMenuItem.addActionListener(e -> showConnectionDialog());

    // Shows a check box inside a plain menu item by painting the look-and-feel check box icon
    // through a hidden JCheckBox. That box's selected state is copied from stopModeWarning on each
    // paint, so the mark always follows the flag.
    JMenuItem stopModeMenuItem = new JMenuItem("Stop Mode Transfer Warning", new Icon()
    {
      JCheckBox c = new JCheckBox();
      Icon checkIcon = UIManager.getIcon("CheckBox.icon");

      @Override
      public void paintIcon(Component comp, Graphics g, int x, int y)
      {
        c.setSelected(stopModeWarning);
        checkIcon.paintIcon(c, g, x, y);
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
    // Each click flips the flag. The icon picks up the new value the next time the menu is
    // painted.
    stopModeMenuItem.addActionListener(e -> stopModeWarning = !stopModeWarning);

    JMenu optionsMenu = new JMenu("Options");
    optionsMenu.add(cpuMenuItem);
    optionsMenu.add(stopModeMenuItem);

    JMenuBar menuBar = new JMenuBar()
    {
      public void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        g.setColor(getBackground());
        // Painted after super, so whatever the look and feel drew is covered by a flat fill of the
        // bar's background colour.
        g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
      }
    };

    menuBar.add(optionsMenu);
    setJMenuBar(menuBar);

    JComponent cp = (JComponent) getContentPane();
    cp.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
    cp.add(cpuPanel, BorderLayout.CENTER);
    cp.add(content, BorderLayout.SOUTH);

    configureTable();
    pack();
  }

  private void showConnectionDialog()
  {
    final JTextField timeoutField = new JTextField(10);
    timeoutField.setHorizontalAlignment(SwingConstants.RIGHT);
    timeoutField.setDocument(new PlainDocument()
    {
      @Override
      public void insertString(int offset, String str, AttributeSet a)
      {
        try
        {
          // Builds the text as it would look after the insertion and accepts it only if it parses
          // to an integer from 1 to 30. With "3" in the field, typing "5" would make 35 and is
          // refused, while "0" would make 30 and is accepted. Anything that fails to parse, such
          // as a "-", is silently refused.
          int n = Integer.parseInt(getText(0, offset) + str + getText(offset, getLength() - offset));
          if (n > 0 && n <= 30)
            super.insertString(offset, str, a);
        }
        catch (Exception e) // ignore
        {
        }
      }
    });
    // setText goes through the filtering insertString above, so a stored value outside 1 to 30
    // would leave the field empty.
    timeoutField.setText(Integer.toString(AppSettings.getInstance().getCommTimeout()));
    JPanel comp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
    comp.setAlignmentX(0f);
    comp.add(new JLabel("Timeout"));
    comp.add(Box.createHorizontalStrut(5));
    comp.add(timeoutField);
    comp.add(Box.createHorizontalStrut(5));
    comp.add(new JLabel("seconds (1-30)"));
    Box b = Box.createVerticalBox();
    b.add(comp);
    b.add(new JLabel("Note: Connection will be dropped after 3 tries with the timeout value for each"));

    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 5));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    // The only option is the panel of two buttons, so the dialog is closed by those buttons' own
    // listeners rather than by JOptionPane.
    JOptionPane p = new JOptionPane(b, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]
    {
      buttonPanel
    });
    JDialog d = p.createDialog(this, "Connection");

    d.getRootPane().setDefaultButton(okButton);

    okButton.addActionListener(e -> {
      try
      {
        // An empty field, or one left at 0 by a deletion, throws, which shows the error dialog and
        // keeps the dialog open. A leading zero is read as decimal.
        int n = Integer.parseInt(timeoutField.getText());
        if (n < 1 || n > 30)
          throw new NumberFormatException();
        AppSettings.getInstance().setCommTimeout(n);
        d.dispose();
      }
      catch (Exception e1)
      {
        JOptionPane.showMessageDialog(CpuLoaderFrame.this, "Invalid timeout value", "Error", JOptionPane.ERROR_MESSAGE);
      }
    });
    cancelButton.addActionListener(e -> d.dispose());

    d.setVisible(true);
  }

  private void changeCpuAddress()
  {
    // The selected view row is converted to the model index before the model is read, so the right
    // link is used while the table is sorted.
    int row = rowSorter.convertRowIndexToModel(cpuTable.getSelectedRow());
    ProjectLink cpu = (ProjectLink) cpuTable.getModel().getValueAt(row, 0);
    IpAddressDialog dialog = new IpAddressDialog(cpu, null, null);
    dialog.setVisible(true);
    // CPUs are rediscovered only when the dialog reports a change.
    if (dialog.isChanged())
      refreshCpus();
  }

  private void removeProject()
  {
    // Nothing is sent unless the user confirms with OK.
    if (JOptionPane.showConfirmDialog(this, "This will erase ALL data on the CPU. Continue?", "Warning", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
    {
      int row = rowSorter.convertRowIndexToModel(cpuTable.getSelectedRow());
      ProjectLink pl = (ProjectLink) cpuTable.getModel().getValueAt(row, 0);
      // Connection errors are shown to the user directly instead of being stored in results.
      CpuConnector cc = new CpuConnector((c, s) -> {
        JOptionPane.showMessageDialog(this, s, "Error", JOptionPane.ERROR_MESSAGE);
      });
      WaitDialog wd = new WaitDialog(this, "Processing");
      wd.runWithBusy(() -> {
        // Waits for a "Switch" property event after connecting, so the switch position read next
        // comes from this connection.
        if (connectAndWait(cc, pl, "Switch"))
        {
          // The erase goes ahead only when the switch position is 1. Otherwise the error is shown
          // and the connection released.
          if (ConnectionRegistry.getInstance().getSwitchPosition() != 1)
          {
            JOptionPane.showMessageDialog(this, pl.getFullLabel() + ": Switch not in stop position", "Error", JOptionPane.ERROR_MESSAGE);
            cc.connectModule(null, true);
            wd.closeAfterDelay("Done");
          }
          else
          {
            // The erase is two requests. After RESET succeeds, a DELETE_DATA request follows with
            // a path vector. Each callback starts a new thread for its follow-up work.
            Request req = new Request(pl, Command.CommandType.RESET, null, (c, r) -> new Thread(() -> {
              if (r.getResultCode() == 0)
              {
                Request request = new Request(pl, Command.CommandType.DELETE_DATA, null, (c1, r1) -> new Thread(() -> {
                  try
                  {
                    // Pauses 500 ms after the delete reply before releasing the connection. An
                    // interrupt only cuts the pause short.
                    Thread.sleep(500);
                  }
                  catch (InterruptedException e)
                  {
                  }
                  cc.connectModule(null, true);
                  wd.closeAfterDelay("Done");
                  JOptionPane.showMessageDialog(this, "Project removed", "Success", JOptionPane.INFORMATION_MESSAGE);
                }).start());
                // The path vector holds a null first element, then the path's length, then the
                // path itself.
                Vector<Object> v = new Vector<>();
                v.add(null);
                String path = "C:\\fw_image\\project.csv";
                v.add(path.length());
                v.add(path);
                request.setPath(v);
                AppContext.getDispatcher().submit(request);
              }
              else
              {
                cc.connectModule(null, true);
                wd.closeAfterDelay("Done");
                JOptionPane.showMessageDialog(this, "Failed to remove project", "Error", JOptionPane.ERROR_MESSAGE);
              }
            }).start());
            AppContext.getDispatcher().submit(req);
          }
        }
        else
        {
          wd.closeAfterDelay("Done");
        }
      });
    }
  }

  private void firmwareUpdate()
  {
    Vector<ProjectLink> cpus = new Vector<>();
    // Selected view rows are converted to model indexes, so the list follows the user's selection
    // whatever the sort order.
    DefaultTableModel model = (DefaultTableModel) cpuTable.getRowSorter().getModel();
    int[] rows = cpuTable.getSelectedRows();
    for (int i = 0; i < rows.length; i++)
      cpus.add((ProjectLink) model.getValueAt(cpuTable.getRowSorter().convertRowIndexToModel(rows[i]), 0));

    // The getter and setter let the dialog start from the last firmware path and remember a new
    // one in this frame.
    FirmwareUpgradeDialog dialog = new FirmwareUpdateDialog(this, cpus, () -> firmwarePath, p -> firmwarePath = p);
    dialog.setVisible(true);
    Map descriptions = dialog.getModuleDescriptions();
    // The results dialog appears only if the firmware dialog reported at least one module.
    if (!descriptions.isEmpty())
      new ResultsDialog(this, "Firmware Update", descriptions).setVisible(true);
  }

  private void removeCpu()
  {
    int row = rowSorter.convertRowIndexToModel(cpuTable.getSelectedRow());
    ProjectLink pl = (ProjectLink) cpuTable.getModel().getValueAt(row, 0);
    // The row holds a DiscoveredCpu copy made from the saved entry, not the entry itself, so this
    // removal depends on ProjectLink.equals matching them.
    cpus.remove(pl);
    try
    {
      // A save failure is ignored. The entry is still gone from memory and from the table after
      // the refresh.
      ProjectLink.saveToFile(ProjectLink.defaultFile(), cpus);
    }
    catch (IOException e)
    {
    }
    refreshCpus();
  }

  private void chooseProject()
  {
    JFileChooser chooser = new JFileChooser(AppSettings.getInstance().getProjectDirectory());
    chooser.setFileFilter(new FileNameExtensionFilter("PSLoader Files", "adprx", "adprx"));
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      File file = chooser.getSelectedFile();
      if (file == null || !file.canRead())
        JOptionPane.showMessageDialog(this, "Error Reading File", "Error", JOptionPane.ERROR_MESSAGE);
      else
      {
        projectPathField.setText(file.getAbsolutePath());
        // The absolute path of the chosen file is kept as the starting location for the next
        // chooser.
        AppSettings.getInstance().setProjectDirectory(file.getAbsolutePath());
      }
      updateButtonStates();
    }
  }

  private void transferProject()
  {
    // extract configuration data in a temporary folder
    Path path = CheckedSupplier.asSupplier(() -> Files.createTempDirectory("psl")).get();
    if (path == null)
    {
      AppLog.log(AppLog.ERROR, "Cannot create temporary folder");
      return;
    }
    results.clear();
    int confirm = JOptionPane.OK_OPTION;
    // The "don't show again" choice is applied only if the user then presses OK. Cancelling keeps
    // the warning on.
    boolean enableWarning = stopModeWarning;
    if (stopModeWarning)
    {
      JCheckBox checkBox = new JCheckBox("Don't show this dialog again.");
      JPanel messagePane = new JPanel(new BorderLayout(10, 10));
      messagePane.add(new JLabel("This will put the CPU into stop mode. Continue?"), BorderLayout.CENTER);
      messagePane.add(checkBox, BorderLayout.SOUTH);
      confirm = JOptionPane.showConfirmDialog(this, messagePane, "Warning", JOptionPane.OK_CANCEL_OPTION);
      enableWarning = !checkBox.isSelected();
    }
    if (confirm == JOptionPane.OK_OPTION)
    {
      stopModeWarning = enableWarning;
      File dir = path.toFile();
      String outDir = dir.getPath();
      File file = new File(projectPathField.getText());
      // The project must be an existing file, and unpack must return 0. Any other result is
      // reported as an invalid project and the temporary folder is removed.
      if (!file.isFile() || ProjectArchive.unpack(file.getPath(), ProjectArchive.ArchiveFormat.PSLOADER, outDir) != 0)
      {
        JOptionPane.showMessageDialog(this, "Invalid PSLoader project file.\nEither the file does not exist or its format is invalid.", "Error", JOptionPane.ERROR_MESSAGE);
        ProjectArchive.deleteFolder(path);
        return;
      }
      // read project configuration
      readProjectConfig(new File(outDir, "config.properties"));
      if (cpuModel == null)
      {
        JOptionPane.showMessageDialog(this, "Invalid PSLoader project file.\nEither the file does not exist or its format is invalid.", "Error", JOptionPane.ERROR_MESSAGE);
        ProjectArchive.deleteFolder(path);
        return;
      }
      WaitDialog wd = new WaitDialog(this, "Transferring project");
      // The temporary folder is deleted and the results are gathered only after runWithBusy
      // returns.
      wd.runWithBusy(() -> transferSelected(dir, wd));
      ProjectArchive.deleteFolder(path);
      LinkedHashMap<ProjectLink, List<String>> descriptions = new LinkedHashMap<ProjectLink, List<String>>();
      results.keySet().forEach(c -> {
        // Each target's single message is wrapped in a one-element list for the results dialog.
        descriptions.put(c, Arrays.asList(results.get(c)));
      });
      new ResultsDialog(this, "Project Transfer", descriptions).setVisible(true);
    }
    else
      ProjectArchive.deleteFolder(path);
  }

  private boolean promptLogin()
  {
    UserAccountList userAccountList = ConnectionRegistry.getInstance().getUserAccounts();
    // A login is asked for only when the account list marks the project as secure. Otherwise the
    // method returns true at once.
    if (UserAccountList.isProjectSecure(userAccountList))
    {
      JPanel comp = new JPanel();
      JTextField usernameField = new JTextField(10);
      JPasswordField passwordField = new JPasswordField(10);
      comp.add(new JLabel("Username:"));
      comp.add(usernameField);
      comp.add(Box.createHorizontalStrut(5));
      comp.add(new JLabel("Password:"));
      comp.add(passwordField);
      JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 5));
      JButton okButton = new JButton("OK");
      okButton.addActionListener(e -> {
        JOptionPane p1 = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, okButton);
        UserAccount account = userAccountList.getUserAccount(usernameField.getText());
        // The password is accepted only if it decrypts the account's stored value. The account
        // must also have download permission.
        if (account == null || !userAccountList.validateUserAccount(account, String.valueOf(passwordField.getPassword())) || !account.canDownload())
          JOptionPane.showMessageDialog(p1, "Invalid user, password, or permission", "Error", JOptionPane.ERROR_MESSAGE);
        else
        {
          userAccountList.setCurrentUser(account);
          // The only option passed to showOptionDialog is buttonPanel. Setting it as the value
          // makes the call return its index 0, which equals OK_OPTION. Cancel closes without a
          // value, so the call returns -1 and the login counts as failed.
          p1.setValue(buttonPanel);
          SwingUtilities.getWindowAncestor(okButton).dispose();
        }
      });
      // The root pane exists only once the button is displayable, so the default button is set
      // when that happens.
      okButton.addHierarchyListener(e -> {
        if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED && (e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0)
        {
          JRootPane root = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, okButton);
          root.setDefaultButton(okButton);
        }
      });
      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(e -> {
        SwingUtilities.getWindowAncestor(cancelButton).dispose();
      });
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      int n = JOptionPane.showOptionDialog(this, comp, "CPU Login", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]
      {
        buttonPanel
      }, null);
      return n == JOptionPane.OK_OPTION;
    }
    return true;
  }

  private void readProjectConfig(File file)
  {
    // Cleared before the file is opened, so a config that cannot be read leaves no earlier
    // project's values.
    cpuModel = null;
    scanKit = null;
    try (BufferedReader reader = new BufferedReader(new FileReader(file)))
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        // Keys are matched ignoring case and may be separated from the value by '=' or whitespace,
        // as in "CPU_MODEL=X1". The whole SCAN_KIT value is split on commas or whitespace. A key
        // without a value is skipped.
        String[] field = line.trim().split("[=\\s]+");
        // For "CPU_MODEL=X1", the split gives ["CPU_MODEL","X1"], so cpuModel becomes "X1". If the
        // key appears more than once, the last value wins.
        if (field[0].equalsIgnoreCase("CPU_MODEL") && field.length > 1)
          cpuModel = field[1];
        else if (field[0].equalsIgnoreCase("SCAN_KIT") && field.length > 1)
          scanKit = Arrays.asList(line.trim().split("[=\\s]+", 2)[1].split("[,\\s]+"));
      }
    }
    catch (IOException e)
    {
      AppLog.log(AppLog.ERROR, e.getMessage());
    }
    // The config file is deleted after reading, whether or not it could be read.
    file.delete();
  }

  private void transferSelected(File dataDir, WaitDialog wd)
  {
    int[] rows = cpuTable.getSelectedRows();
    // Selected view rows are used with the table's getValueAt, which reads through the current
    // sort, so each target matches what the user sees.
    for (int row : rows)
    {
      ProjectLink target = (ProjectLink) cpuTable.getValueAt(row, 0);
      String targetType = target.getCpuModel();
      // A target whose model is already known and differs from the project's is skipped without
      // connecting. An empty model is checked again after connecting.
      if (!targetType.isEmpty() && !ModuleCodes.isSameModuleCode(targetType, cpuModel))
        results.put(target, "CPU type mismatch");
      else
      {
        // connect to CPU
        Consumer<String> messageConsumer = msg -> wd.setMessage(msg + " " + target.getFullLabel());
        CpuConnector cc = new CpuConnector((c, s) -> {
          messageConsumer.accept(s);
          results.put(target, s);
        });
        messageConsumer.accept("Connecting to");
        boolean retentiveMode = retentiveCheckBox.isSelected();
        if (connectAndWait(cc, target, "State"))
        {
          if (!ModuleCodes.isSameModuleCode(target.getCpuModel(), cpuModel))
            results.put(target, "CPU type mismatch");
          else if (target.isServiceMode())
            results.put(target, "CPU in service mode");
          else
          {
            // A one-element array so the reply callback can change it. Without retentive mode it
            // starts true and no version check is made.
            boolean[] supported = { !retentiveMode };
            // check CPU compatibility with retentive mode transfer feature
            if (retentiveMode)
            {
              markBusy(busyFlag);
              AppContext.getDispatcher().submit(new Request(target, Command.CommandType.GET_MOD_CONFIG_VERSION, new Vector<>(Arrays.asList(new PortKey[]
              {
                PortKey.getDefault()
              })),
                (c, r) ->
                {
                  VersionId ver;
                  // Retentive transfer is allowed only when the reply succeeds with a version
                  // strictly above 0x1020000. Any other outcome leaves supported false and the
                  // reason is recorded.
                  if (r.getResultCode() == 0 && (ver = (VersionId) r.getPayload()) != null && ver.getIntValue() > 0x1020000)
                    supported[0] = true;
                  markFree(busyFlag);
                }));
              waitWhileBusy(busyFlag);
              if (!supported[0])
              {
                results.put(target, "Retentive mode transfer is not supported by CPU");
              }
            }
            if (supported[0])
            {
              // prompt for optional login
              if (promptLogin())
              {
                // send project file(s) to CPU
                messageConsumer.accept("Transferring to");
                FtpRequestData r = new FtpRequestData();
                r.setTarget(target);
                r.setBlockMode(0);
                r.setTransferRate(0);
                // The SRAM option is 1 only for a retentive transfer.
                r.setSramOption(retentiveMode ? 1 : 0);
                r.setDocOption(1);
                markBusy(busyFlag);
                // The task writes its outcome into results and calls the completion callback to
                // free busyFlag, which ends the wait below.
                new LibraryTransferTask(r, dataDir, scanKit, messageConsumer, results, () -> markFree(busyFlag)).start();
                waitWhileBusy(busyFlag);
              }
              else
                results.put(target, "Login failed");
            }
          }
          // Every target that connected is released here, whatever the outcome of the checks or
          // the transfer.
          cc.connectModule(null, true);
        }
      }
    }
    wd.closeAfterDelay("Project transfer done");
  }

  /**
   * Connects to a target connection and waits for the associated event to arrive
   * @param cc module connector
   * @param target target link
   * @param eventName event name
   * @return connection status
   */
  private boolean connectAndWait(CpuConnector cc, ProjectLink target, String eventName)
  {
    ConnectionRegistry cr = ConnectionRegistry.getInstance();
    // The flag is freed when a property change with the given name arrives.
    PropertyChangeListener listener = e -> {
      if (e.getPropertyName().equals(eventName))
        markFree(busyFlag);
    };
    // The flag is set and the listener added before connecting, so an event that arrives right
    // after the connection is not missed.
    markBusy(busyFlag);
    cr.addListener(listener);
    boolean ok = cc.connectModule(target, true);
    if (ok)
      waitWhileBusy(busyFlag);
    else
      results.put(target, "failed to establish connection");
    // The listener is removed on both success and failure, so later events with the same name
    // don't touch busyFlag.
    cr.removeListener(listener);
    return ok;
  }

  private void addCpu(ActionEvent event)
  {
    // The rows already shown, in view order, are passed to the picker.
    List<ProjectLink> tableCPUs = IntStream.range(0, cpuTable.getRowCount()).mapToObj(i -> (ProjectLink) cpuTable.getValueAt(i, 0)).collect(Collectors.toList());
    CpuPickerDialog dialog = new CpuPickerDialog(this, tableCPUs, "Add CPU", -1);
    dialog.setVisible(true);
    ProjectLink projectLink = dialog.getSelectedCpu();
    if (projectLink != null)
    {
      cpus.add(projectLink);
      try
      {
        // The new entry is saved at once so it is loaded again on the next start. A save failure
        // is ignored.
        ProjectLink.saveToFile(ProjectLink.defaultFile(), cpus);
      }
      catch (IOException e)
      {
      }
      refreshCpus();
    }
  }

  /**
   * A connector that passes every connection error, turned into text, to the given reporter, and
   * uses the current version id as its connect mode.
   */
  private class CpuConnector extends ModuleConnector
  {
    private BiConsumer<Integer, String> reporter;

    private CpuConnector(BiConsumer<Integer, String> reporter)
    {
      this.reporter = reporter;
    }

    @Override
    protected void showError(ProjectLink target, int errorCode)
    {
      super.showError(target, errorCode);
      if (reporter != null)
      {
        // Codes 11, 600 and 905 get their own wording. Any other code is shown as "reason"
        // followed by the number.
        String msg = "Connection failed: " + (errorCode == 11 ? "CPU not ready" : errorCode == 600 ? "CPU not responding" : errorCode == 905 ? "existing connection on CPU" : "reason " + errorCode);
        reporter.accept(errorCode, msg);
      }
    }

    @Override
    protected int getConnectMode()
    {
      return VersionRegistry.getCurrentVersionId().getIntValue();
    }
  }

  /**
   * A table row's link that can also carry the system id read during refreshCpus. That id fills
   * the last column and stays null when no query was made or the query failed.
   */
  private class DiscoveredCpu extends ProjectLink
  {
    private String systemId;

    public DiscoveredCpu(ProjectLink l)
    {
      super(l);
    }

    @Override
    public int getGroupCount()
    {
      // Returns the configured communication timeout setting, read fresh on each call, instead of
      // the inherited value.
      return AppSettings.getInstance().getCommTimeout();
    }

    private void setSystemId(String id)
    {
      systemId = id;
    }

    private String getSystemId()
    {
      return systemId;
    }
  }
}
