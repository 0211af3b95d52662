/*
 * Builds a modal Swing dialog that loads a firmware file, shows the modules reachable through each
 * supplied project link in a table of their own, and upgrades the selected modules. The first
 * ModuleUpgradeJob built becomes the controller, and the callbacks given to it send job events
 * back into the report, progress and button-state methods here. File loading, module queries and
 * upgrades are submitted to one single-thread executor, so they run strictly one after another.
 * Selections in the firmware content table and in the module tables are mirrored in both
 * directions, with the opposite listener detached during each sync. While an upgrade runs, a
 * one-second ProgressTimer polls the number of transferred bytes.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.comm.data.FirmwareFile;
import com.renlalio.comm.data.FirmwareFileFilter;
import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.comm.data.PortKey;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.VersionId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Document;

/**
 * Implements the dialog that supports upgrading module firmware over a project
 * link.
 */

public abstract class FirmwareUpgradeDialog extends GlassDialog implements ActionListener, FocusListener
{
    private JButton         browseButton;
    private JButton         closeButton;
    private JButton         helpButton;
    private JButton         retrieveButton;
    private JButton         viewContentButton;
    private JButton         upgradeButton;
    private JTextField      firmwarePathField;
    /**
     * Path text that was last acted on; focusLost requests a reload only when the field's text
     * differs from it. It starts as null, so the first focus loss always requests a reload, even
     * when the field is empty.
     */
    private String          lastFirmwarePath;
    /**
     * Read and written only through swapBusy. It stays true from the start of a reload until the
     * end of its worker task, so overlapping reload requests are skipped.
     */
    private boolean         busy;

    private JTable          contentTable;
    private ListSelectionListener contentSelectionListener;
    /**
     * Mirrors module-table selections into the content table. contentSelectionListener detaches it
     * while pushing a selection the other way.
     */
    private ListSelectionListener moduleSelectionListener = event -> syncSelection(event);
    private JProgressBar    progressBar;
    private JTextField      progressPercentField;
    private JTextArea       reportArea;

    /**
     * Expected byte count for the whole upgrade, set by initTransferSize. It is the divisor of the
     * progress percentage, which shows 0 while this is zero.
     */
    private int             totalBytes;
    /**
     * Length of the current transfer. reportProgress writes the per-transfer "sent" line only
     * while this is above zero, and completeTransfer resets it.
     */
    private int             transferSize;
    /**
     * Running count shown in the "bytes sent" line, built up from the deltas between ticks.
     */
    private int             bytesSent;
    /**
     * Transferred-byte count at the previous tick, so that each tick can work out how much moved
     * since then.
     */
    private int             lastOffset;
    /**
     * Running total of the doubled transfer sizes. Each new transfer takes the previous total as
     * its progress base.
     */
    private int             cumulativeBytes;
    /**
     * Last flash-write offset that was reported, or -1 before any. While it is -1, reportProgress
     * may keep rewriting the "sent" line.
     */
    private int             lastWritten = -1;
    /**
     * Document length at which the current report line begins. Progress lines replace everything
     * after it in place, so every append that must survive moves it to the new end.
     */
    private int             reportEnd;
    private ProgressTimer   progressTimer = new ProgressTimer();
    private File            selectedFile;
    /**
     * Set whenever the path or the system state may have changed. reloadFile clears it only when a
     * reload actually starts, so a request skipped while busy stays pending.
     */
    private  boolean        needsReload=true;

    private FirmwareFile    firmwareFile;
    private Runnable        onStart;
    private Runnable        onDone;
    private Supplier<String> pathSupplier;
    private Consumer<String> pathConsumer;

    /**
     * The first job created in createModuleTable. Each later job receives it in its constructor,
     * and the table list, the callbacks and the file handling all go through it.
     */
    private ModuleUpgradeJob    controller;

    /**
     * One worker thread, so submitted tasks run one at a time in the order they were submitted.
     * This keeps file loading and the chained per-link upgrades from overlapping.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Initializes a new instance to check/upgrade module firmware.
     *
     * @param parent is that frame that owns the dialog.
     *
     * @param connectors are the functions that return project links, where each may return null
     */

    public FirmwareUpgradeDialog(Window parent, List<Supplier<ProjectLink>> connectors,
               Runnable onStart, Runnable onDone, Supplier<String> supplyPath,
               Consumer<String> consumePath, boolean isCpu6)
    {
        super(parent);

        this.onStart = onStart;
        this.onDone = onDone;

        this.pathSupplier = supplyPath;
        this.pathConsumer = consumePath;

        // initContentTable must run before buildLayout, because every module table's model and
        // selection model are given contentTable. The callbacks are set last, since controller is
        // assigned only while buildLayout builds the first module table; this means connectors
        // needs at least one entry.
        initContentTable();
        buildLayout(connectors, isCpu6);
        controller.setCallbacks(() -> updateUpgradeState(),
                                () -> updateRetrieveState(),
                                () -> setBlocking(false),
                                () -> reloadFile(),
                                (job,msg) -> appendReport(job, msg),
                                (job,args) -> reportMessage(job, args),
                                (job,evt) -> initTransferSize(job,evt),
                                (job,evt) -> onTransferEvent(job,evt),
                                (a,b) -> onUpgradeSuccess(a, b),
                                (a,b) -> onUpgradeFailure(a, b),
                                (a,b) -> reportError(a,b));

    }

    public Map<ProjectLink, List<String>> getModuleDescriptions()
    {
        // A LinkedHashMap, so iterating the result follows the order in which the controller adds
        // the links.
        Map<ProjectLink, List<String>> result = new LinkedHashMap<>();

        controller.collectMessages(result);

        return result;
    }

    protected void startUpgrade()
    {
        // Blocks the dialog, then runs the module query on the worker thread so that the event
        // thread stays free.
        setBlocking(true);

        executor.submit(() -> controller.queryModuleInfo());
    }

    protected void applyToController(Function<ModuleController,ModuleConnector> connectSet)
    {
        controller.initConnection(connectSet);
    }

    protected JButton getHelpButton()
    {
        return helpButton;
    }

    /**
     * Only args[0] is used; the title and message-type entries are ignored here, and a null
     * message adds nothing. Just the outer wrapper tags are stripped, so
     * "<html>Lost.<br>Retry</html>" is appended as "Lost.<br>Retry" followed by a newline.
     */
    protected void reportMessage(ModuleController module, Object[] args)
    {
        if (args[0] != null)
        {
            appendReport((ModuleUpgradeJob)module, ((String)args[0]).replace("<html>", "").replace("</html>", "") + '\n');
        }
    }

    /**
     * Returns the index of the chosen entry in options, or JOptionPane.CLOSED_OPTION (-1) when the
     * dialog is closed. When options is null, the values of the standard buttons are returned
     * instead.
     */
    protected int askOption(String msg, String title, int optionType, int messageType, String[] options, String initialValue)
    {
        return JOptionPane.showOptionDialog(this, msg, title, optionType, messageType, null, options, initialValue);
    }

    private void buildLayout(List<Supplier<ProjectLink>> connectors, boolean isCpu6)
    {
        setTitle("Check/Upgrade Module Firmware");
        setModal(true);

        // The module tables, and with them the controller, are built here before anything calls
        // getTables.
        JScrollPane moduleTable = createModuleList(connectors, isCpu6);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttons.setName("Commands");
        buttons.setBorder(new EmptyBorder(12, 10, 5, 0));
        buttons.add(createButtonPanel());

        JPanel aPanel = (JPanel)getContentPane();
        aPanel.setLayout(new BorderLayout(12, 0));
        aPanel.add(buttons, BorderLayout.SOUTH);
        aPanel.add(buildContent(moduleTable), BorderLayout.CENTER);

        // This first pack gives the tables their real sizes, which the column widths below are
        // derived from.
        pack();

        // Arrange the column sizes in proportion to the table size
        for (JTable table : getTables())
        {
            Dimension sz = table.getSize();
            JTableHeader header = table.getTableHeader();
            Dimension dim = header.getSize();
            header.setPreferredSize(new Dimension(dim.width, 35));

            TableColumnModel columns = table.getColumnModel();
            // The fractions add up to 1.0. For a table 800 pixels wide, the preferred widths come
            // out as 144, 80, 80, 80, 160, 160 and 96.
            columns.getColumn(0).setPreferredWidth((int)(sz.width*0.18));
            columns.getColumn(1).setPreferredWidth((int)(sz.width*0.1));
            columns.getColumn(2).setPreferredWidth((int)(sz.width*0.1));
            columns.getColumn(3).setPreferredWidth((int)(sz.width*0.1));
            columns.getColumn(4).setPreferredWidth((int)(sz.width*0.2));
            columns.getColumn(5).setPreferredWidth((int)(sz.width*0.2));
            columns.getColumn(6).setPreferredWidth((int)(sz.width*0.12));

        }

        Dimension dim = getPreferredSize();
        // The module list is fixed at 200 pixels high and 45 pixels narrower than the packed
        // dialog. The second pack applies this, and the minimum size keeps the dialog from
        // shrinking below it.
        moduleTable.setPreferredSize(new Dimension(dim.width - 45, 200));

        setMinimumSize(getPreferredSize());
        pack();

        this.setLocationRelativeTo(getParent());
    }


    protected JPanel createButtonPanel()
    {
        JPanel buttons = new JPanel(new GridLayout(1, 0, 5, 0));

        upgradeButton = new JButton("Upgrade");
        // This works only because buildLayout creates the module tables, and so the controller,
        // before this panel; the state methods go through getTables.
        updateUpgradeState();
        upgradeButton.addActionListener(this);
        buttons.add(upgradeButton);

        retrieveButton = new JButton("<html><center>Retrieve All</center>Firmware Versions</html>")
        {
            Color enabledForeground = getForeground();

            @Override
            public void setEnabled(boolean enable)
            {
                // While the button is disabled, its text is drawn in a darker shade of the
                // background. Enabling it again restores the foreground captured when the button
                // was created.
                setForeground(enable ? enabledForeground : getBackground().darker());
                super.setEnabled(enable);
            };
        };
        updateRetrieveState();
        retrieveButton.addActionListener(this);
        buttons.add(retrieveButton);

        closeButton = new JButton("Close");
        closeButton.addActionListener(this);
        buttons.add(closeButton);

        configureButtons(closeButton, closeButton);

        helpButton = new JButton("Help");
        buttons.add(helpButton);

        return buttons;
    }

    /**
     * A subclass returns a component to show as an extra Step 1. With null, numbering starts at
     * the file step.
     */
    protected Component getExtraStepComponent()
    {
        return null;
    }

    private JPanel buildContent(JScrollPane moduleTable)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        Font titleFont = getFont();
        titleFont = titleFont.deriveFont(titleFont.getSize2D() + 3);

        // With an extra step, the remaining steps are numbered 2 to 4, otherwise 1 to 3. Rows 0
        // and 1 then hold no component and take no space in the GridBagLayout.
        int stepNum = 1;

        Component extraStep = getExtraStepComponent();
        if (extraStep != null)
        {
            JLabel stepLabel = new JLabel("Step 1");

            stepLabel.setFont(titleFont);
            stepLabel.setForeground(Color.blue);
            panel.add(stepLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
            panel.add(extraStep, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

            stepNum++;
        }

        JLabel stepLabel = new JLabel("Step " + stepNum++);
        stepLabel.setFont(titleFont);
        stepLabel.setForeground(Color.blue);
        panel.add(stepLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        panel.add(new JLabel("Browse to the appropriate firmware file location and choose the correct firmware file:"),
                  new GridBagConstraints(0, 3, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 5, 2, 0), 0, 0));

        panel.add(createFilePanel(), new GridBagConstraints(0, 4, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));

        stepLabel = new JLabel("Step " + stepNum++);
        stepLabel.setFont(titleFont);
        stepLabel.setForeground(Color.blue);

        panel.add(stepLabel, new GridBagConstraints(0, 5, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        panel.add(new JLabel("Place the run/stop switch on the CPU into Stop."),
                    new GridBagConstraints(0, 6, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        stepLabel = new JLabel("Step " + stepNum++);
        stepLabel.setFont(titleFont);
        stepLabel.setForeground(Color.blue);

        panel.add(stepLabel, new GridBagConstraints(0, 7, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        panel.add(new JLabel("Select Modules for Firmware Upgrade:"),
                    new GridBagConstraints(0, 8, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 0), 0, 0));
        // The module list and the report area are the only cells with vertical weight, so any
        // extra height goes to them.
        panel.add(moduleTable, new GridBagConstraints(0, 9, 1, 1, 0, 1,
                    GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 10, 2, 0), 0, 0));
        panel.add(new JLabel("<html>Note: Symbol '*' in the Module column indicates that the module is in service mode and" +
                             "<br>information on its group, base, slot, and firmware version is not available."),
                    new GridBagConstraints(0, 10, 1, 1, 0, 0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));


        panel.add(new JLabel("Upgrade Progress"), new GridBagConstraints(0, 11, 1, 1, 0, 0,
                      GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 5, 2, 0), 0, 0));
        panel.add(createProgressPanel(), new GridBagConstraints(0, 12, 1, 1, 1, 0,
                       GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 0), 0, 0));

        panel.add(new JLabel("Upgrade Report"), new GridBagConstraints(0, 13, 1, 1, 0, 0,
               GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 0), 0, 0));

        panel.add(createReportPanel(), new GridBagConstraints(0, 14, 1, 1, 0, 1,
                       GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));

        return panel;
    }


    private JPanel createFilePanel()
    {
        firmwarePathField = new JTextField(40);
        firmwarePathField.addFocusListener(this);

        browseButton = new JButton("Browse");
        browseButton.addActionListener(this);

        viewContentButton = new JButton("View Content");
        // Stays disabled until reloadFile has loaded a file that passes its checks.
        viewContentButton.setEnabled(false);
        viewContentButton.addActionListener(this);

        Box buttons = Box.createHorizontalBox();
        buttons.add(Box.createHorizontalStrut(5));
        buttons.add(browseButton);
        buttons.add(Box.createHorizontalStrut(5));
        buttons.add(viewContentButton);

        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.setName("Firmware Path");
        panel.add(firmwarePathField, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.EAST);

        return panel;
    }

    protected List<JTable> getTables()
    {
        return controller.getTables();
    }

    protected JScrollPane createModuleTable(Supplier<ProjectLink> connector, boolean isCpu6)
    {
        @SuppressWarnings("serial")
        JTable table = new JTable()
        {
            //
            // Size the viewport to the preferred size of the table
            //
            @Override
            public Dimension getPreferredScrollableViewportSize()
            {
                return getPreferredSize();
            }
        };

        // Unregistering the table from the shared ToolTipManager stops cell tooltips from
        // appearing on this table.
        ToolTipManager.sharedInstance().unregisterComponent(table);

        table.setShowHorizontalLines(false);
        table.setGridColor(new Color(200, 200, 200));

        FirmwareTableModel tableModel = new FirmwareTableModel(contentTable);
        tableModel.addTableModelListener(event ->
        {
            // Any change reported for all columns applies the content table's selection over its
            // whole row range to this table, then refreshes the Retrieve button. For example, with
            // 3 content rows, rows 0 to 2 are synced.
            if (event.getColumn() == TableModelEvent.ALL_COLUMNS)
            {
                int lastRow = contentTable.getRowCount();

                if (lastRow > 0)
                {
                    FilteredSelectionModel model = (FilteredSelectionModel)table.getSelectionModel();
                    model.syncSelection(0, lastRow - 1);
                    updateRetrieveState();
                }
            }
        });
        table.setModel(tableModel);
        table.getTableHeader().setReorderingAllowed(false);

        ModuleCellRenderer modRenderer = new ModuleCellRenderer(this);
        TableColumnModel columns = table.getColumnModel();
        // Columns 0 to 5 share one renderer and column 6 shows the status. The model must have at
        // least seven columns, which matches the widths set in buildLayout.
        for (int col = 0; col < 6; col++)
        {
            columns.getColumn(col).setCellRenderer(modRenderer);
        }
        columns.getColumn(6).setCellRenderer(new StatusCellRenderer(this));

        // Only the first job becomes the controller, and it received null as its own controller
        // argument; each later job is given that first one.
        ModuleUpgradeJob job = new ModuleUpgradeJob(table, connector, controller, isCpu6, executor);
        if (controller == null)
        {
            controller = job;
        }
        
        // The selection model asks the job's firmware info which rows may be selected, and the
        // dialog's module listener runs on every change.
        ListSelectionModel selectionModel = new FilteredSelectionModel(table, contentTable, () -> job.getFirmwareInfo());
        selectionModel.addListSelectionListener(moduleSelectionListener);
        table.setSelectionModel(selectionModel);

        JScrollPane scroller = new JScrollPane(table);
        scroller.setAlignmentX(Component.LEFT_ALIGNMENT);

        return scroller;
    }


    protected JScrollPane createModuleList(List<Supplier<ProjectLink>> connectors, boolean isCpu6)
    {
        Box main = Box.createVerticalBox();
        boolean strutNeeded = false;

        for (int i = 0, size = connectors.size(); i < size; i++)
        {
            Supplier<ProjectLink> connector = connectors.get(i);

            // Each supplier is called once here, only to build the label. A null link gives an
            // empty label, but its table is still built.
            ProjectLink link = connector.get();

            // Puts a 5-pixel gap between groups but none before the first.
            if (strutNeeded)
            {
                main.add(Box.createVerticalStrut(5));
            }
            else
            {
                strutNeeded = true;
            }

            // A link that is not the management connection gets a suffix, for example "A@B
            // (Non-CPU connection)" for full label A and VPN label B.
            JLabel label = new JLabel(link == null ? "" : link.getFullLabel() + "@" +
                                            link.getVpnLabel() +
                                            (link.isSameAsMgmt() ? "" : " (Non-CPU connection)"));
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            main.add(label);

            JScrollPane pane = createModuleTable(connector, isCpu6);
            // Removing the inner pane's wheel listeners lets wheel events reach the outer
            // scroller, so the whole list scrolls rather than one table.
            Stream.of(pane.getListeners(MouseWheelListener.class)).forEach(l -> pane.removeMouseWheelListener(l));
            main.add(pane);
        }

        JScrollPane scroller = new JScrollPane(main);

        scroller.getHorizontalScrollBar().setUnitIncrement(10);
        scroller.getVerticalScrollBar().setUnitIncrement(10);

        return scroller;
    }

    private Component createProgressPanel()
    {
        progressBar = new JProgressBar();

        // A read-only field three columns wide beside a "%" label, updated together with the bar.
        progressPercentField = new JTextField("0", 3);
        progressPercentField.setHorizontalAlignment(JTextField.RIGHT);
        progressPercentField.setBorder(null);
        progressPercentField.setEditable(false);

        Box panel = Box.createHorizontalBox();
        panel.add(progressPercentField);
        panel.add(new JLabel("%"));

        JPanel progressPanel = new JPanel(new BorderLayout(0, 0));
        progressPanel.setName("Progress");
        progressPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(panel, BorderLayout.EAST);

        return progressPanel;
    }

    private Component createReportPanel()
    {
        reportArea = new JTextArea()
        {
            @Override
            public void append(String str)
            {
                super.append(str);
                // Moving the caret to the end after every append keeps the newest text, including
                // the progress dots, scrolled into view.
                setCaretPosition(getText().length());
            }
        };
        reportArea.setEditable(false);
        reportArea.setFont(UIManager.getFont("Label.font"));

        JScrollPane pane = new JScrollPane(reportArea);
        // A preferred width of zero leaves the width to the layout; the 100 sets the initial
        // height.
        pane.setPreferredSize(new Dimension(0, 100));

        return pane;
    }

    //
    // Initializes the table to display the content of a given firmware
    // file
    //
    @SuppressWarnings("serial")
    private void initContentTable()
    {
        contentTable = new JTable();
        contentTable.setShowHorizontalLines(false);
        contentTable.setGridColor(new Color(200, 200, 200));

        ModuleTableModel model = new ModuleTableModel();
        // Whenever the file content changes, the module selections are cleared and each module
        // model recomputes its available versions before the buttons are re-evaluated.
        model.addTableModelListener(evt ->
        {
            for (JTable table : getTables())
            {
                table.clearSelection();
                table.repaint();

                FirmwareTableModel moduleModel = (FirmwareTableModel)table.getModel();
                moduleModel.updateAvailableVersions();
            }
            updateUpgradeState();
            updateRetrieveState();
        });

        contentTable.setModel(model);
        contentTable.getTableHeader().setReorderingAllowed(false);

        contentSelectionListener = evt ->
        {
            // Adjusting events are ignored, so only the final selection is mirrored.
            if (!evt.getValueIsAdjusting())
            {
                for (JTable table : getTables())
                {
                    FilteredSelectionModel model1 = (FilteredSelectionModel)table.getSelectionModel();
                    // Detaching moduleSelectionListener during the sync stops syncSelection from
                    // rewriting the content selection that triggered this call.
                    model1.removeListSelectionListener(moduleSelectionListener);
                    model1.syncSelection(evt.getFirstIndex(), evt.getLastIndex());
                    model1.addListSelectionListener(moduleSelectionListener);
                }

                updateUpgradeState();
            }
        };
        contentTable.getSelectionModel().addListSelectionListener(contentSelectionListener);

        ShadedCellRenderer cellRenderer = new ShadedCellRenderer();
        // One shared shading renderer is used for every content column.
        Collections.list(contentTable.getColumnModel().getColumns()).forEach(col -> col.setCellRenderer(cellRenderer));
    }



    protected void setRetrieveState(boolean enable, String tooltip)
    {
        retrieveButton.setEnabled(enable);
        retrieveButton.setToolTipText(tooltip);

    }

    protected void setUpgradeState(boolean enable, String tooltip)
    {
        upgradeButton.setEnabled(enable);
        upgradeButton.setToolTipText(tooltip);

    }

    protected void updateRetrieveState()
    {
        // Retrieve is enabled when any module table, counted across all links, has at least one
        // row.
        boolean enable = getTables().stream().mapToInt(table -> table.getRowCount()).sum() > 0;

        setRetrieveState(enable, enable ? null : "No modules are displayed");
    }

    protected void updateUpgradeState()
    {
        boolean ok = true;
        String tooltip = null;

        // No selectable row in any table means nothing matches the loaded file, which is reported
        // as an invalid file. Otherwise the button still needs at least one selected row
        // somewhere.
        if (getTables().stream().mapToInt(table -> ((FilteredSelectionModel)table.getSelectionModel()).countSelectable()).sum() == 0)
        {
            ok = false;
            tooltip = "Firmware file is invalid";
        }
        else if (getTables().stream().mapToInt(table -> table.getSelectedRowCount()).sum() == 0)
        {
            ok = false;
            tooltip = "No modules are selected";
        }


        setUpgradeState(ok, tooltip);
    }

    private void syncSelection(ListSelectionEvent evt)
    {
        if (!evt.getValueIsAdjusting())
        {
            // Select the rows of the content table that match the selected
            // modules
            ModuleTableModel modTable = (ModuleTableModel)contentTable.getModel();
            ListSelectionModel modSelection = contentTable.getSelectionModel();

            // The content listener is detached while the selection is rebuilt, so the rows
            // selected here are not pushed back into the module tables.
            modSelection.removeListSelectionListener(contentSelectionListener);
            modSelection.clearSelection();

            boolean first = true;
            for (JTable table : getTables())
            {
                FirmwareTableModel firmTable = (FirmwareTableModel)table.getModel();

                for (int row : table.getSelectedRows())
                {
                    ModuleEntry mod = firmTable.getRow(row);

                    int modRow = modTable.rowForModule(mod.getModuleId());
                    // Modules missing from the file, which give a negative row, are skipped. The
                    // content selection ends up as the union of the matching rows over all tables.
                    if (modRow >= 0)
                    {
                        if (first)
                        {
                            modSelection.setSelectionInterval(modRow, modRow);
                            first = false;
                        }
                        else
                        {
                            modSelection.addSelectionInterval(modRow, modRow);
                        }
                    }
                }
            }
            modSelection.addListSelectionListener(contentSelectionListener);

            updateUpgradeState();
        }
    }

    private void initTransferSize(ModuleUpgradeJob job, DeviceEvent evt)
    {
        totalBytes = 0;
        cumulativeBytes = 0;

        @SuppressWarnings("unchecked")
        List<ModuleEntry> list = (List<ModuleEntry>)((CommResult)evt.getData()).getParameter();

        // For example, two modules with images of 100,000 and 50,000 bytes give 150,000, which is
        // doubled below to 300,000.
        for (ModuleEntry mod : list)
        {
            totalBytes += job.getFirmwareInfo().getImageSize(mod.getModuleId());
        }

        // We use a rough estimate that a file transfer takes about the same time
        // as flash burn for
        // purpose of gauging the progress
        totalBytes *= 2;
    }

    //
    // Updates the upgrade progress panel based on a module download event
    //
    private void onTransferEvent(ModuleUpgradeJob job, DeviceEvent evt)
    {
        int key = evt.getCode();
        if (key == 13)
        {
            // A code-13 event at offset 0 opens a new transfer: the per-transfer counters reset,
            // the progress base moves to the running total, and the total grows by twice the
            // length. For example, transfers of 1,000 and then 500 bytes get bases 0 and 2,000.
            if (evt.getOffset() == 0)
            {
                transferSize = evt.getLength();
                bytesSent = 0;
                lastWritten = -1;
                lastOffset = cumulativeBytes;
                cumulativeBytes += transferSize * 2;
            }
        }
        else if (key == 11)
        {
            // Code 11 reports the written offset. A zero-length event reuses lastWritten, which
            // reportWritten then ignores as unchanged.
            reportWritten(job, evt.getLength() > 0 ? evt.getOffset() : lastWritten);
        }
        else if (key == 904)
        {
            // Code 904 only appends a timeout line; reportEnd is not moved.
            reportArea.append("\nFile loading timed out.");
        }
    }

    private void onUpgradeSuccess(ModuleEntry module, ModuleUpgradeJob job)
    {
        completeTransfer(job, lastWritten < 0 ? lastWritten : transferSize);

        String modName = module.getModuleName();
        PortKey port = module.getPortKey();
        String message = "Upgrade completed for " + modName + " module at " + port;

        job.onStatus(message);
        appendReport(job, message + '\n');

        FirmwareTableModel model = (FirmwareTableModel)job.getTable().getModel();
        // The extra reset line is written for every module except the one in the table's first
        // row, and the comparison is by identity.
        if (module != model.getRow(0))
        {
            appendReport(job, "Reset initiated for " + modName + " module at " + port + '\n');
        }

        // finishModule shows this message only when no module is left, and job.isUpgrading()
        // decides which text it gets.
        finishModule(module, job, job.isUpgrading() ? "Firmware upgrade succeeded."
                : "Upgrade failed on one or more modules!");
    }

    private void onUpgradeFailure(ModuleEntry module, ModuleUpgradeJob job)
    {
        completeTransfer(job, lastWritten);

        // The module may be null; then the progress is still completed and the chain still
        // advances through finishModule.
        if (module != null)
        {
            String message = "Upgrade failed for " + module.getModuleName() + " module at " + module.getPortKey();

            job.onStatus(message);
            appendReport(job, message + '\n');
        }

        finishModule(module, job, "Upgrade failed on one or more modules!");
    }

    private void reportError(ModuleEntry module, int status)
    {
        final int IDX_UNKNOWN = -1;
        final int[] CODES = {
            810,
            808,
            811,
            809,
            813,
            814,
            903,
            802,
            10,

            8
        };

        final String[] TEMPLATES = {
            "Failed to complete firmware transfer to the module at %s.",
            "Opening the module firmware file failed.",
            "Failed to transfer firmware to the module at %s",
            "Module at %s is not ready or unavailable for firmware transfer.",
            "Failed to check transfer status for the module at %s.",
            "Failed to reset the module at %s.",
            "Failed to transfer firmware for module at %s due to loss of communication.",
            "A firmware image file cannot be found",
            "Firmware image file is incompatible with %2$s module hardware at %1$s. A newer firmware file is required.",
            "Timed out waiting for module to respond.",
        };

        String errorMsg;

        // CODES and TEMPLATES are parallel arrays, and the first matching position picks the
        // template. Status 10 sits at position 8, which gives "Firmware image file is incompatible
        // with <name> module hardware at <port>...", because %2$s takes the module name and %1$s
        // the port.
        int index = IntStream.range(0, CODES.length).filter(i -> status == CODES[i]).findFirst().orElse(IDX_UNKNOWN);

        if (index >= 0)
        {
            // Templates without placeholders ignore the extra arguments. The module is
            // dereferenced only for a known status.
            errorMsg = String.format(TEMPLATES[index], module.getPortKey().toString(), module.getModuleName());
        }
        else
        {
            // An unknown status such as 999 falls back to "Error occurred with status 999".
            errorMsg = "Error occurred with status " + status;
        }

        reportArea.append('\n' + errorMsg);
        // Moving reportEnd past the error keeps later progress rewrites from replacing it.
        reportEnd = reportArea.getDocument().getLength();
    }

    protected void promptReboot(boolean ask, ModuleController module, Consumer<Boolean> onInactive)
    {
        // An uninitialized module skips everything and goes straight to setting the reload flag
        // and calling onInactive(false).
        if (module.isInitialized())
        {
            if (ask)
            {
                final String PROMPT = "<html>Upgrade process was done on one or more modules.<br>"
                                + "The CPU and the affected remote slaves need to be rebooted.<br>";

                int type = JOptionPane.QUESTION_MESSAGE;
                String msg = PROMPT;
                String doLabel= "Reboot System";
                String noLabel = "Go Back to Upgrade";

                ModuleUpgradeJob job = (ModuleUpgradeJob)module;

                // Any failed row turns the prompt into a warning and makes "Go Back to Upgrade"
                // the default button.
                boolean failed = ((FirmwareTableModel)job.getTable().getModel()).hasFailed();
                if (failed)
                {
                    msg += "<font color=\"red\">Warning:</font> One or more modules failed to be upgraded and rebooting them could put"
                        +  "<br>them into an unpredictable state. It is recommended that upgrade process be done"
                        +  "<br>again on failed units or those units be removed from service.<br>";

                    type = JOptionPane.WARNING_MESSAGE;
                }

                int option = askOption(msg, "Reboot System", JOptionPane.OK_CANCEL_OPTION, type,
                                                    new String []{doLabel, noLabel}, failed ? noLabel : doLabel);
                // Only the first option, "Reboot System" at index 0, continues. Going back or
                // closing the dialog unblocks it and returns without calling onInactive.
                if (option != JOptionPane.YES_OPTION)
                {
                    setBlocking(false);
                    return;
                }
            }

            if (EventBus.isOnline())
            {
                setBlocking(true);

                // The callback receives the groups that failed to reboot. The summary is built on
                // the worker thread, and onInactive gets true whether or not every group rebooted.
                module.loadModules(list ->
                {
                    executor.submit(() ->
                    {
                        boolean ok = list.isEmpty();

                        String msg1;
                        int msgType;
                        String title = "Failed to reboot ";
                        if (ok)
                        {
                            msg1 = "System rebooted successfully.";
                            msgType = JOptionPane.INFORMATION_MESSAGE;
                        }
                        else
                        {
                            // For example, failures [3, 0, 1] sort to [0, 1, 3]; 0 is then at
                            // index 0, so remove(0) drops it. The title becomes "Failed to reboot
                            // CPU" and then "Failed to reboot CPU and remote groups 1, 3".
                            Collections.sort(list);
                            if (list.contains(0))
                            {
                                title += "CPU";
                                list.remove(0);
                            }
                            for (int i = 0, size = list.size(); i < size; i++)
                            {
                                title += (i > 0 ? ", " : (title.endsWith("CPU") ? " and " : "") + "remote group" + (size > 1 ? "s " : " ")) + list.get(i);
                            }

                            msg1 = title + ".\nPlease reboot the system manually.";
                            msgType = JOptionPane.WARNING_MESSAGE;
                        }

                        setBlocking(false);

                        // Only failures are reported; when every group rebooted, the dialog is
                        // just unblocked.
                        if (!ok)
                        {
                            reportMessage(module, new Object[]{msg1, "Reboot System", msgType});
                        }

                        onInactive.accept(true);
                    });
                });

                // The online path returns without setting needsReload.
                return;
            }
            else
            {
                String msg2 = "<html>CPU connection is lost. Please " + (ask ? "reconnect and reboot CPU,<br>or " : "")
                                + "reboot the CPU manually.</html>";

                reportMessage(module, new Object[]{msg2,  "Reboot CPU", JOptionPane.WARNING_MESSAGE});
            }
        }

        // Reached when the module is not initialized or the link is offline. Setting the flag
        // makes the next reload request read the file again.
        needsReload = true;
        onInactive.accept(false);
    }

    @Override
    public void dispose()
    {
        closeButton.removeActionListener(this);
        browseButton.removeActionListener(this);
        retrieveButton.removeActionListener(this);
        upgradeButton.removeActionListener(this);
        controller.unregister();

        // shutdown refuses new tasks but lets the tasks already queued finish.
        executor.shutdown();

        firmwarePathField.removeFocusListener(this);
        // The firmware file is closed last, after the controller has been unregistered.
        if (firmwareFile != null)
        {
            firmwareFile.close();
        }

        super.dispose();
    }

    @Override
    public void focusGained(FocusEvent evt)
    {
    }

    @Override
    public void focusLost(FocusEvent evt)
    {
        // Reloads only when the text has changed since the last reload request or browse.
        if (!firmwarePathField.getText().equals(lastFirmwarePath))
        {
            lastFirmwarePath = firmwarePathField.getText();
            needsReload = true;

            reloadFile();
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Object src = evt.getSource();
        if (src == closeButton)
        {
            onClose();
        }
        else if (src == browseButton)
        {
            if (chooseFile())
            {
                // The chosen path is recorded as lastFirmwarePath first, so the following focus
                // loss does not reload it a second time.
                lastFirmwarePath = selectedFile.getPath();
                firmwarePathField.setText(lastFirmwarePath);
                
                needsReload = true;
                reloadFile();
            }
        }
        else if (src == viewContentButton)
        {
            // The content table is placed into a new scroll pane each time it is shown, and
            // closing is the only option offered.
            JScrollPane content = new JScrollPane(contentTable);
            content.setPreferredSize(new Dimension(300, 150));
            JDialog dialog = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.CLOSED_OPTION)
                                            .createDialog(this, "Firmware File Content");
            dialog.setVisible(true);
        }
        else if (src == retrieveButton)
        {
             setBlocking(true);
             // Retrieve clears the report and hands the work to the controller.
             reportArea.setText("");

             controller.refresh();
        }
        else if (src == upgradeButton && contentTable.getRowCount() > 0)
        {
            // The upgrade runs only when the loaded file has content rows. The controller is the
            // first job of the chain, and the bar stays indeterminate until finishModule ends that
            // chain.
            if (onStart != null)
            {
                onStart.run();
            }

            setBlocking(true);
            reportArea.setText("");
            progressBar.setIndeterminate(true);
            progressBar.setValue(0);
            progressPercentField.setText("0");

            executor.submit(() ->
            {
                startModuleUpgrade(controller);
            });
        }
    }

    protected abstract void onClose();

    private boolean chooseFile()
    {
        boolean loadIt = false;

        // Get firmware file
        selectedFile = null;

        // The chooser opens in the directory from pathSupplier and shows its dialog with its own
        // icon.
        JFileChooser chooser = new JFileChooser(pathSupplier.get())
        {
            @Override
            protected JDialog createDialog(Component parent)
            {
                JDialog dialog = super.createDialog(parent);
                dialog.setIconImage(Resources.loadImage("apps/images/open.png"));

                return dialog;
            }
        };

        chooser.setFileFilter(new FirmwareFileFilter());
        if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
        {
            selectedFile = chooser.getSelectedFile();

            // Only an existing, readable regular file is accepted, and only then is its parent
            // directory passed to pathConsumer. Otherwise false is returned, even though
            // selectedFile may have been set.
            if (selectedFile != null && selectedFile.isFile() && selectedFile.canRead())
            {
                pathConsumer.accept(selectedFile.getParent());
                loadIt = true;
            }
        }

        return loadIt;
    }

    private  synchronized boolean swapBusy(boolean newValue)
    {
        // Test-and-set under the dialog's lock that returns the previous value, so a caller that
        // gets false holds the flag until it sets it back.
        boolean oldValue = busy;
        busy = newValue;

        return oldValue;
    }

    private void reloadFile()
    {
        // Runs only when a reload is pending and no other reload holds the busy flag. A skipped
        // call leaves needsReload true, so a later attempt can retry.
        if (needsReload && !swapBusy(true))
        {
            needsReload = false;

            // Clear the current content
            ModuleTableModel moduleModel = (ModuleTableModel)contentTable.getModel();
            // The old content, tooltips and open file are cleared before the new path is checked,
            // so an empty or missing path leaves nothing loaded.
            moduleModel.clearModules();

            viewContentButton.setEnabled(false);
            viewContentButton.setToolTipText("Firmware file is invalid");
            firmwarePathField.setToolTipText(null);

            if (firmwareFile != null)
            {
                firmwareFile.close();
                firmwareFile = null;
            }
            controller.setFirmwareFile(null);

            String path = firmwarePathField.getText();
            if (path == null || path.length() == 0)
            {
                // Every early return releases the busy flag; the worker path releases it at the
                // end of its task.
                swapBusy(false);

                return;
            }

            File file = new File(path);
            if (!file.exists() || file.isDirectory())
            {
                JOptionPane.showMessageDialog(this, "The selected firmware file does not exist",
                             "Check/Upgrade Module Firmware", JOptionPane.ERROR_MESSAGE);
                swapBusy(false);

                return;
            }

            setBlocking(true);
            executor.submit(() ->
            {
                // The file is opened on the worker thread. isAnyFirmwareUnready is checked before
                // isAnyFirmwareInvalid, and either one leaves the content empty.
                firmwareFile = new FirmwareFile(file, null);
                controller.setFirmwareFile(firmwareFile);

                if (controller.isAnyFirmwareUnready())
                {
                    JOptionPane.showMessageDialog(this, "A newer version of software is required to open the firmware file",
                                                    "Error", JOptionPane.ERROR_MESSAGE);
                }
                else if (controller.isAnyFirmwareInvalid())
                {
                    JOptionPane.showMessageDialog(this, "The firmware file is not valid", "Error", JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    firmwarePathField.setToolTipText(firmwareFile.getDescription());

                    moduleModel.loadModules(firmwareFile);
                    viewContentButton.setEnabled(true);
                    viewContentButton.setToolTipText(null);

                    // Once the content is loaded, each module table's selection model is asked to
                    // select the rows that match it.
                    getTables().forEach(table -> ((FilteredSelectionModel)table.getSelectionModel()).selectMatching());
                }

                setBlocking(false);
                swapBusy(false);
            });
        }
    }

    //
    // Starts the firmware upgrade process
    //
    private void startModuleUpgrade(ModuleUpgradeJob job)
    {
        // Check the connection of the job
        ProjectLink link = job.getModuleSupplier().get();
        if (link == null)
        {
            finishModule(null, job, "No connection");
            return;
        }

        if (!link.isSameAsMgmt())
        {
            finishModule(null, job, "Non-CPU connection");
            return;
        }

        JTable table = job.getTable();

        // If invalid file, we cannot continue
        if (((FilteredSelectionModel)table.getSelectionModel()).countSelectable() == 0)
        {
            finishModule(null, job, "Invalid firmware file");
            return;
        }

        // If no modules are selected, we cannot continue either
        int[] rows = table.getSelectedRows();
        if (rows.length == 0)
        {
            finishModule(null, job, "No modules selected for update");
            return;
        }

        // Sorting makes modules be handled in table order, which decides the order of the
        // confirmation prompts.
        Arrays.sort(rows);

        FirmwareTableModel model = (FirmwareTableModel)table.getModel();
        ModuleTableModel contentModel = (ModuleTableModel)contentTable.getModel();

        List<Integer> list = new ArrayList<>();

        // Modules whose firmware is not older than the file's are only upgraded
        // if the user confirms it
        boolean applyToAll = false;
        boolean useIt = false;

        for (int row : rows)
        {
            ModuleEntry module = model.getRow(row);

            VersionId modulePropVersion = module.getFirmwareVersion();

            VersionId contentPropVersion = contentModel.getFirmwareVersion(module.getModuleId());

            // A module without a known version counts as older and is always included; otherwise
            // compareTo against the file's version decides.
            int cmp = (modulePropVersion == null) ? -1 : modulePropVersion.compareTo(contentPropVersion);
            if (cmp < 0)
            {
                // Modules older than the file are added whatever was answered for other rows.
                list.add(row);
            }
            else if (!applyToAll)
            {
                int answer = askOption("The firmware version from the file is older than or equal to that of the " +
                                     module.getModuleName() + " module at " +module.getPortKey() +".\n" +
                                      "Do you want to update the firmware of this module anyway?", "Outdated Firmware", -1,
                                     JOptionPane.QUESTION_MESSAGE, new String[] {"Yes", "Yes to All", "No", "No to All", "Cancel"}, "No");

                // Answers are indices of: Yes, Yes to All, No, No to All, Cancel
                applyToAll = (answer == 1 || answer == 3);
                // For example, "Yes to All" (1) adds this module and sets applyToAll with useIt
                // true, so later modules that are not older are added silently. "No to All" (3)
                // does the same with useIt false, so they are skipped. Cancel (4) or closing (-1)
                // empties the list and stops.
                if ((useIt = (answer == 0 || answer == 1)))
                {
                    list.add(row);
                }
                else if (answer < 0 || answer > 3)
                {
                    list.clear();
                    break;
                }
            }
            else if (useIt)
            {
                list.add(row);
            }
        }

        if (list.isEmpty())
        {
            // An empty list, whether every module was declined or the prompt was cancelled, ends
            // the job with no status message, since reportMessage skips null.
            finishModule(null, job, null);
            return;
        }

        final String TITLE = "Upgrade Firmware";

        // If there is a module with unknown part number in the list, we need to
        // double check
        for (Integer row : list)
        {
            ModuleEntry module = model.getRow(row);
            if (module.getModuleId() == 0)
            {
                String msg = "A module with unknown part number is being upgraded";

                if (link.isServiceMode())
                {
                    msg += " in service mode.\n";
                    List<String> contentList = contentModel.getModuleNames();
                    // A confirmation is offered only when the file targets exactly one module
                    // name. optionType 0 is YES_NO_OPTION and null options use the standard
                    // buttons, so only YES_OPTION (0) continues.
                    if (contentList.size() == 1)
                    {
                        if (askOption(msg + "Are you sure you want to upgrade the module with " +
                                contentList.get(0) + " firmware?", TITLE, 0, JOptionPane.QUESTION_MESSAGE,
                                        null, null) != JOptionPane.YES_OPTION)
                        {
                            finishModule(null, job, null);
                            return;
                        }
                    }
                    else
                    {
                        reportMessage(job, new Object[]
                        {
                                msg + "Please choose a firmware file that targets a specific "
                                        + " CPU or remote slave module and try again.",
                                TITLE,
                                JOptionPane.WARNING_MESSAGE });

                        finishModule(null, job, null);
                        return;
                    }
                }
                else
                {
                    reportMessage(job, new Object[]
                    { msg + ".\nPlease check the module and try again.", TITLE, JOptionPane.ERROR_MESSAGE });

                    finishModule(null, job, null);
                    return;
                }
            }
        }

        job.upgradeModules(list);

        // The timer starts after the job has its rows, so every tick reports on this job.
        progressTimer.startFor(job);
    }

    private void reportProgress(boolean refresh, ModuleUpgradeJob job)
    {
        // Ticks for a job that is not initialized are ignored.
        if (!job.isInitialized())
        {
            return;
        }

        int transferred = job.getTransferredBytes();
        if (!refresh && transferSize > 0)
        {
            // offset is the number of bytes moved since the previous tick.
            int offset = transferred - lastOffset;
            int docLen = reportArea.getDocument().getLength();

            // The "sent" line is rewritten only before any written count exists, and only when
            // nothing follows reportEnd or bytes have moved. When text follows reportEnd but
            // nothing moved, a dot is appended as a sign of activity.
            if ((docLen == reportEnd || offset > 0) && lastWritten < 0)
            {
                bytesSent += offset;
                reportArea.replaceRange(String.format("\n%s: %,d/%,d bytes sent.", job.getFile().getName(),
                                                bytesSent, transferSize), reportEnd, docLen);
            }
            if (docLen > reportEnd && offset == 0)
            {
                reportArea.append(".");
            }
        }

        // For example, 150,000 of 300,000 gives 50. During ticks any result of 100 or more shows
        // as 99, so only the final refresh from stop can show 100. The float cast avoids integer
        // division.
        final int percent = totalBytes == 0 ? 0 : (int)((float)transferred / totalBytes * 100f);
        final int value = (!refresh && percent >= 100) ? 99 : percent;

        lastOffset = transferred;

        // The bar and the field are updated on the event thread through invokeLater.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                progressBar.setValue(value);
                progressPercentField.setText(String.valueOf(value));
            }
        });
    }

    //
    // Terminates the process of upgrading a module and advances the process to the next module
    //
    private void finishModule(ModuleEntry module, ModuleUpgradeJob job, String message)
    {
        // A non-null result from getPreviousModule means the job goes on with that module.
        ModuleEntry next = job.getPreviousModule(module);

        if (next != null)
        {
            // Record the end of the report for the next module to upgrade
            appendReport(job, "Upgrading the " + next.getModuleName() + " module at " + next.getPortKey() + "...");
            reportEnd = reportArea.getDocument().getLength();
        }
        else
        {
            // Stopping the timer also writes the final progress and resets the per-job report
            // state before the status line is added.
            progressTimer.stop();

            // A null message adds nothing to the report.
            reportMessage(job, new Object[] { message, "Upgrade Status", JOptionPane.INFORMATION_MESSAGE });

            // passToNext returning true means further jobs were queued; they run after this task
            // on the single worker thread. Only when none remain is the dialog unblocked and
            // onDone run.
            if (job == null || !job.passToNext(nextJob -> { executor.submit(() -> { startModuleUpgrade(nextJob); }); } ))
            {
                if (onDone != null)
                {
                    onDone.run();
                }

                progressBar.setIndeterminate(false);

                setBlocking(false);
                closeButton.requestFocusInWindow();
            }
        }
    }

    //
    // Updates the progress report with the number of bytes written to flash
    //
    private void reportWritten(ModuleUpgradeJob job, int sent)
    {
        // Repeated offsets are ignored. A new offset replaces everything after reportEnd, so the
        // line updates in place: 4,096 of 65,536 shows "name: 4,096/65,536 bytes written.".
        if (sent != lastWritten)
        {
            reportArea.replaceRange(String.format("\n%s: %,d/%,d bytes written.", job.getFile().getName(),
                                                sent, transferSize), reportEnd, reportArea.getDocument().getLength());
            lastWritten = sent;
        }
    }

    //
    // Updates the progress report on completion of a module transfer
    //
    private void completeTransfer(ModuleUpgradeJob job, int transferred)
    {
        // Writes the final count first, then makes sure the report ends with a newline so that the
        // next line starts fresh.
        reportWritten(job, transferred);

        Document doc = reportArea.getDocument();

        try
        {
            reportArea.append(doc.getText(0, doc.getLength()).endsWith("\n") ? "" : "\n");
        }
        catch (Exception e)
        {
            ;
        }

        // Zeroing transferSize stops reportProgress from writing per-transfer lines until the next
        // transfer opens.
        transferSize = 0;
        bytesSent = 0;
    }

    private void appendReport(ModuleUpgradeJob job, String msg)
    {
        // When the job's link is available, the line is prefixed with the link's full label; a
        // null job or link gives no prefix.
        ProjectLink link = job == null ? null : job.getModuleSupplier().get();

        String title = link == null ? "" : link.getFullLabel() + ": ";

        reportArea.append(title + msg);
        // reportEnd moves past the appended text, so progress rewrites never overwrite it.
        reportEnd = reportArea.getDocument().getLength();
    }

    /**
     * A non-static inner class, so a subclass must be constructed with a dialog instance.
     */
    @SuppressWarnings("serial")
    class ShadedCellRenderer extends DefaultTableCellRenderer
    {
        // Shade color in row selection off state
        private Color shadeColor = new Color(218, 218, 218);

        ShadedCellRenderer()
        {
        }

        @Override
        public Component getTableCellRendererComponent(JTable tbl, Object obj, boolean state,
                boolean focused, int row, int col)
        {
            // Focus is always passed as false, so cells never draw a focus border; unselected
            // cells get the light gray shade.
            Component comp = super.getTableCellRendererComponent(tbl, obj, state, false, row, col);
            if (!state)
            {
                setBackground(shadeColor);
            }

            return comp;
        }
    }

    private class ProgressTimer extends Timer
    {
        private ModuleUpgradeJob currentJob;

        ProgressTimer()
        {
            // Fires every 1000 ms on the event thread and makes a non-refresh progress report for
            // the job given to startFor.
            super(1000, null);
            addActionListener(evt -> reportProgress(false, currentJob));
        }

        /**
         * Blocked so currentJob is always set before any tick.
         */
        @Override
        public void start()
        {
            // Only startFor may start the timer
            throw new IllegalArgumentException();
        }

        private void startFor(ModuleUpgradeJob job)
        {
            currentJob = job;
            // Calls the superclass start directly, because this class's start throws.
            super.start();
        }

        @Override
        public void stop()
        {
            // Only a running timer is stopped, so repeated stops do not emit a second final report
            // or reset the state twice. The refresh call lets the bar reach 100.
            if (isRunning())
            {
                super.stop();
                reportProgress(true, currentJob);

                // Resetting these prepares the report bookkeeping for the next job.
                lastOffset = 0;
                lastWritten = -1;
                reportEnd = 0;
                currentJob = null;
            }
        }
    }

}
