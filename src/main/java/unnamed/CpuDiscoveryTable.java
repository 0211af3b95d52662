/*
 * A Swing table that lists CPUs found by discovery and runs operations on the selected rows:
 * adding, removing and editing hand-entered CPUs, erasing data, updating firmware and transferring
 * a project. refresh rebuilds the discoveredCpus list on worker threads, reads a system ID from
 * CPUs whose status is 0, and then fills the table model on the event thread in list order, so
 * model row i shows list entry i. Long operations run inside a WaitDialog and use the single
 * busyFlags element: the flag is set, an asynchronous request is submitted, its callback clears
 * the flag, and the worker waits on it. Login and access checks go through the two ModuleConnector
 * subclasses, which share accountFilter and the account list cached on each CPU. All status text
 * goes into the statusMessages map supplied by the caller.
 */
package unnamed;

import com.renlalio.comm.data.PortKey;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

// CPU list with discovery and module/project operations for selected CPUs
class CpuDiscoveryTable extends JTable implements BusyFlag {
    /**
     * Backing list for the table rows, in model order; discovery threads append to it
     * concurrently, so additions go through the synchronized addDiscovered.
     */
    private List<DiscoveredCpu> discoveredCpus = new ArrayList<>();
    /**
     * CPUs the user entered by hand; each refresh probes them, and addCpu and removeCpu write the
     * whole list to ProjectLink.defaultFile().
     */
    private List<ProjectLink> userCpus = new ArrayList<>();
    private Set<UserAccount> seenAccounts = new HashSet<>();
    private Runnable onRefresh;
    /**
     * Firmware file chosen in the last update dialog, handed back through a getter and setter so
     * the next dialog starts from it.
     */
    private String firmwareSelection;
    private Map<ProjectLink, String> statusMessages;
    /**
     * One element shared by every markBusy, markFree and waitWhileBusy call in this class.
     */
    private boolean[] busyFlags = new boolean[1];
    /**
     * Given a stream of account lists, returns a test that passes when the account or predicate is
     * null, when the account has security off, or when some list with the same project magic
     * number has a current user that satisfies the predicate. A Stream can be traversed only once,
     * so callers call apply with a fresh stream for each test. Example: security on, predicate
     * allowsGeneralWrite, and the matching list's current user lacks that right, so the test
     * fails.
     */
    private Function<Stream<UserAccountList>, BiPredicate<UserAccountList, Predicate<UserAccount>>> accountFilter = accounts -> (account, predicate) -> 
    	account == null || predicate == null ? true : !account.isSecurityEnabled() ||
        accounts.filter(candidate -> candidate != null &&
            candidate.getProjectMagicNum() == account.getProjectMagicNum()).
            map(entry -> entry.getCurrentUser()).
            anyMatch(user -> user != null && predicate.test(user));
            

    /**
     * Status text for each CPU is written into the shared statusMessages map, keyed by the CPU
     * object, by discovery, connection and transfer code.
     */
    CpuDiscoveryTable(Runnable refreshHandler, Map<ProjectLink, String> statusMessages) {
    	
        onRefresh = refreshHandler;
        this.statusMessages = statusMessages;
        
        this.getTableHeader().setReorderingAllowed(false);
        this.getAccessibleContext().setAccessibleName("discTable");
        
        // Seven fixed columns; refresh adds model rows in the same order as discoveredCpus.
        this.setModel(new DefaultTableModel(new String [] {"Name", "Part Number", "Type", "IP Address",
            "MAC ID", "Status", "Program File Name"}, 0) {
        	
            @Override
            public boolean isCellEditable(int rowIndex, int colIndex) {
            	
                // Every cell is read-only; the table is only for display and selection.
                return false;
            }
        });
        // Several rows can be selected, and getSelectedCpus turns each one into its CPU for batch
        // operations.
        this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.setShowGrid(false);
        final TableColumnModel columnModel = this.getColumnModel();
        // Minimum widths in pixels for columns 0 to 6, in header order.
        columnModel.getColumn(0).setMinWidth(75);
        columnModel.getColumn(1).setMinWidth(30);
        columnModel.getColumn(2).setMinWidth(80);
        columnModel.getColumn(3).setMinWidth(90);
        columnModel.getColumn(4).setMinWidth(80);
        columnModel.getColumn(5).setMinWidth(50);
        columnModel.getColumn(6).setMinWidth(100);

        this.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
        	
            @Override
            public Component getTableCellRendererComponent(JTable tab,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int col) {
            	// row is a view index; getCpuAt converts it to a model index, so colours stay with
            	// the right CPU after sorting.
            	final ProjectLink cpu = getCpuAt(row); 
                Component comp = super.getTableCellRendererComponent(tab, value,
                    isSelected, hasFocus, row, col);
                
                // Colour priority: selection first, then effective type 0 (yellow), then a non-zero
                // link kind (red), otherwise white.
                if (isSelected) {
                    comp.setBackground(new Color(51, 153, 255));
                    comp.setForeground(Color.white);
                } else if (cpu.getEffectiveType() == 0) {
                    comp.setBackground(new Color(255, 255, 200));
                    comp.setForeground(Color.black);
                } else if (cpu.getLinkKind() != 0) {
                    comp.setBackground(new Color(255, 205, 200));
                    comp.setForeground(Color.black);
                } else {
                    comp.setBackground(Color.white);
                    comp.setForeground(Color.black);
                }
                
                return comp;
            }
        });
        
        // clicking a header cycles ascending, descending and unsorted
        @SuppressWarnings("unchecked")
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(tableModel()) {
        	
            @Override
            public void toggleSortOrder(int column) {
            	// Reads the current primary sort key, or null when none is set.
            	final List<? extends RowSorter.SortKey> keys = getSortKeys();
            	final RowSorter.SortKey key = (keys == null || keys.isEmpty()) ? null : keys.get(0);              	
            	// Only the first key matters. Trace for repeated clicks on one column: no key or
            	// another column gives ASCENDING, ASCENDING gives DESCENDING, DESCENDING gives
            	// UNSORTED, and UNSORTED gives ASCENDING again.
            	final SortKey newKey = new RowSorter.SortKey(column, key != null && 
            		key.getColumn() == column && key.getSortOrder() != SortOrder.UNSORTED ?
                		(key.getSortOrder() == SortOrder.ASCENDING ? SortOrder.DESCENDING : SortOrder.UNSORTED) : SortOrder.ASCENDING);
                // Replaces all keys with the new one, so sorting is on a single column at a time.
                setSortKeys(Arrays.asList(newKey)); 
            }
        }; 
        // Names sort without regard to case, so "abc" comes before "ABD".
        sorter.setComparator(0, (Comparator<String>)(name1, name2) ->
            name1.compareToIgnoreCase(name2));
        // Column 3 holds each CPU's sort key, compared as numeric address fields rather than as
        // text.
        sorter.setComparator(3, new Comparator() {
        	
            public int compareAddresses(String address1, String address2) {
            	
                try {
                	final String[] address1Fields = address1.split("[.:]");
                	final String[] address2Fields = address2.split("[.:]");
                	
                    if (address1Fields.length != address2Fields.length) {
                    	
                        // A different field count decides first: a value with a port sorts after
                        // one without.
                        return address1Fields.length - address2Fields.length;
                    } else {
                    	
                        return IntStream.range(0, address1Fields.length).
                        			map(idx -> Integer.parseInt(address1Fields[idx]) - Integer.parseInt(address2Fields[idx])).
                        			filter(num -> num != 0).findFirst().orElse(0);
                    }
                } catch (Exception ex) {
                	
                    // A field that is not a number, or a null value, lands here, is logged, and
                    // the two values count as equal.
                    AppLog.logException(ex);
                    return 0;
                }
            }
            
            @Override
            public int compare(Object key1, Object key2) {
            	
                // The raw Comparator casts each cell value to String.
                return compareAddresses((String)key1, (String)key2);
            }
        });
        this.setRowSorter(sorter);
    }

    public DefaultTableModel tableModel() {
    	
        // Must call super.getModel, because getModel is overridden to call this method.
        return (DefaultTableModel)super.getModel();
    }

    DiscoveredCpu getCpuAt(int row) {
    	
        // Converts a view row to a model row, which indexes discoveredCpus because refresh adds
        // rows in list order.
        return discoveredCpus.get(convertRowIndexToModel(row));
    }
    
    
    void addSelectionListener(ListSelectionListener listener) {
    	
        this.getSelectionModel().addListSelectionListener(listener);
    }
    
    
    /**
     * Synchronized because the discovery threads in refresh call it at the same time; a CPU equal
     * to one already listed is dropped, so it appears once.
     */
    private synchronized void addDiscovered(DiscoveredCpu discoveredCpu) {    	
        if (discoveredCpus.stream().noneMatch(discovery -> discovery.equals(discoveredCpu))) {
        	
            discoveredCpus.add(discoveredCpu);
        }
    }

    /**
     * Rebuilds the table: discovery and system ID reads run in the wait dialog's task, and rows
     * are added on the event thread once all of them finish.
     */
    void refresh() {
    	final WaitDialog progress = new WaitDialog(SwingUtilities.getWindowAncestor(this),  
			"Browsing for CPUs");
    	final DefaultTableModel model = this.tableModel();
        
        // Rows are cleared at once on the calling thread, before discovery starts.
        model.setRowCount(0);
        
        // discovery runs while the progress dialog is shown
        progress.runWithBusy(() -> {
        	
            // Cleared inside the task, before any discovery thread starts.
            discoveredCpus.clear();
            seenAccounts.clear();
            
            final ModuleFinder finder = ModuleFinder.getInstance();
            final List<Thread> threadList = new ArrayList<>();
            
            // One thread collects CPUs found over USB; its call differs from the Ethernet search
            // only in the third flag.
            threadList.add(new Thread(() -> finder.findModules(null, false, true, null)
                .stream().forEach(usbCpu -> {
	            	                	
                    DiscoveredCpu discoveredCpu = new DiscoveredCpu(usbCpu);                                                            
                    addDiscovered(discoveredCpu);
	                
                }), "USB link discovery"));
            
            // Each hand-entered CPU is listed right away through peek and also gets its own thread
            // that probes it directly.
            userCpus.stream().map(userCpu -> {
            	
                DiscoveredCpu discoveredCpu = new DiscoveredCpu(userCpu);
                
                return discoveredCpu;
                
            }).peek(discoveredCpu -> addDiscovered(discoveredCpu)).forEach(discoveredCpu -> {
            	
                threadList.add(new Thread(() -> finder.findModules(discoveredCpu, true, false, null), "User link discovery"));
            });
            // One thread collects CPUs found over Ethernet.
            threadList.add(new Thread(() -> finder.findModules(null, false, false, null).stream().
                    forEach(enetCpu -> {
                    	                    	
                    	DiscoveredCpu discoveredCpu = new DiscoveredCpu(enetCpu);
                    	
						addDiscovered(discoveredCpu);
						
                    }), "Enet link discovery"));
            
            // All threads start before any join, so the searches run in parallel.
            threadList.forEach(thread -> thread.start());
            
            for (Thread thread : threadList) {
            	
                try {
                	
                    // An interrupt while joining is ignored and the loop moves on to the next
                    // thread.
                    thread.join();
                } catch (InterruptedException ex) { /* ignored */ }
            }
            // Sorting after all joins uses the natural ordering of DiscoveredCpu and fixes the row
            // order used by the model.
            Collections.sort(discoveredCpus);
            // Only CPUs with status 0 are connected to read a system ID. The others keep a null
            // system ID in the last column.
            discoveredCpus.stream().filter(entry -> entry.getStatus() == 0).forEach(
            	target -> {
            		
            		// Connection messages for this CPU are stored under it in statusMessages.
            		final ConnectionJob connectJob = new ConnectionJob((cpu, text) ->
            			statusMessages.put(target, text));
            		            		
            		if (connectJob.connectModule(target, true)) {
            			
            			// The pending flag is set before submitting, so a response that arrives
            			// quickly still clears it before waitWhileBusy runs.
            			markBusy(busyFlags);
            			
            			// Requests system ID data; the argument Vector carries 1 and a one-element
            			// long array.
            			AppContext.getDispatcher().submit(new Request(target, Command.CommandType.GET_SYSTEM_ID_DATA, 
            				new Vector(Arrays.asList(1, new long[] {6052838337272610816L})), 
                			(sender, response) -> {
                    
                			if (response.getResultCode() == 0) {
                				
                				// Element 1 of the payload Vector is the raw byte block.
                				final byte[] systemIdData = (byte[])((Vector)response.getPayload()).get(1);
                				// The first two bytes form a big-endian length; & 0xFF stops the
                				// low byte's sign from spreading, and & 0xFFFF clears the high
                				// byte's. Example: bytes 0x00 0x05 give 5.
                				final int nameLen = (systemIdData[0] << 8 | systemIdData[1] & 0xFF) & 0xFFFF;
                				// Finds the first zero byte from index 2 on, or falls back to
                				// nameLen when there is none.
                				final int idx = IntStream.range(2, systemIdData.length).filter(i -> systemIdData[i] == 0).findFirst().orElse(nameLen);
                
                				// Both ends are absolute indexes, so the text is bytes 2 up to
                				// whichever of the zero byte or nameLen comes first, decoded with
                				// the platform default charset. Example: bytes 00 05 'A' 'B' 'C'
                				// 00 give nameLen 5, idx 5 and the text "ABC".
                				target.setSystemId(new String(Arrays.copyOfRange(systemIdData, 2, Math.min(idx, nameLen)))); 
                			}
                			// Cleared whatever the result code, so the wait below ends even when
                			// the request fails.
                			markFree(busyFlags);
                		}));
            			// Waits until the response callback clears the flag, so CPUs are queried
            			// one at a time.
            			waitWhileBusy(busyFlags);
            			
            			// A null target closes the connection opened above.
            			connectJob.connectModule(null, true);
            		}
            	});
            
            // Model changes are made on the Swing event thread, in discoveredCpus order, and then
            // the refresh handler runs.
            SwingUtilities.invokeLater(() -> {
            	
                // Column 3 shows getSortKey, which the address comparator parses; the last column
                // shows the system ID, null when none was read.
                discoveredCpus.forEach(cpu ->
                    model.addRow(new Object[] {cpu.getDisplayName(), cpu.getInterfaceName(),
                    	cpu.getVpnLabel(), cpu.getSortKey(),
                    	cpu.getMacAddress(), cpu.getStatusText(false), cpu.getSystemId()}));
                onRefresh.run();
                progress.closeAfterDelay(null);
            });
        });
    }
    
    
    /**
     * Offers the listed CPUs in a picker; a chosen CPU is added to userCpus, the list is saved and
     * the table refreshed.
     */
    void addCpu() {
    	
    	// Takes list entries 0 to getRowCount() - 1 by index, one for each row.
    	final List<ProjectLink> discoveredCpus = 
    		IntStream.range(0, this.getRowCount()).mapToObj(
    			idx -> this.discoveredCpus.get(idx)).collect(Collectors.toList());
        final CpuPickerDialog connectDialog = 
        	new CpuPickerDialog(SwingUtilities.getWindowAncestor(this), discoveredCpus, "Add CPU", -1);

        connectDialog.setVisible(true);
        
        // Read after setVisible returns; null means nothing was chosen, and then nothing changes.
        final ProjectLink userCpu = connectDialog.getSelectedCpu();
        
        if (userCpu != null) {
        	
            userCpus.add(userCpu);
            
            try {
            	
                // The whole list is rewritten; a failed save is ignored, and the CPU is still
                // probed by the next refresh.
                ProjectLink.saveToFile(ProjectLink.defaultFile(), userCpus);
            } catch (IOException ex) { /* ignored */ }
            
            this.refresh();
        }
    }
    

    /**
     * Removes the CPU on the selected row from userCpus by equals, saves the list and refreshes; a
     * CPU that was never added by hand leaves userCpus unchanged.
     */
    void removeCpu() {
    	
        userCpus.remove(getCpuAt(this.getSelectedRow()));
        
        try {
        	
            ProjectLink.saveToFile(ProjectLink.defaultFile(), userCpus);
        } catch (IOException ex) { /* ignored */ }
        this.refresh();
    }

    /**
     * Opens the IP settings dialog for the selected CPU and refreshes only when the dialog reports
     * a change.
     */
    void editCpu() {
    	
    	final ProjectLink selectedCpu = getCpuAt(getSelectedRow());
    	final IpConfigDialog dialog = new IpConfigDialog(selectedCpu, null, null);
    	
        dialog.setVisible(true);
        
        if (dialog.isUpdated()) {
            this.refresh();
        }
    }

    
    /**
     * Erases the first selected CPU after confirmation: connect, check the switch, reset, then
     * delete the project file; each path ends by closing the connection and the wait dialog.
     */
    void eraseCpuData() {
        final Window cpuTableWindow = SwingUtilities.getWindowAncestor(this);

        // Anything other than OK, including closing the dialog, cancels the erase.
        if (JOptionPane.showConfirmDialog(cpuTableWindow,
            "This will erase ALL data on the CPU. Continue?", "Warning",
            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        
        WaitDialog progress = new WaitDialog(cpuTableWindow, "Processing");

        progress.runWithBusy(() -> {
        	
        	// Only the first selected CPU is processed, even when more rows are selected.
        	final ProjectLink target = this.getSelectedCpus().get(0);
        	final ConnectionJob connectJob = new ConnectionJob((cpu, text) ->
				JOptionPane.showMessageDialog(cpuTableWindow, text, "Error", JOptionPane.ERROR_MESSAGE));
        	
        	// Waits for the Switch property to change, so the switch position read next is
        	// current.
        	if (connect(connectJob, target, "Switch")) {
        		
        		// Erasing goes on only at switch position 1; otherwise an error is shown and the
        		// connection closed.
        		if (ConnectionRegistry.getInstance().getSwitchPosition() != 1) {
        			
        			JOptionPane.showMessageDialog(cpuTableWindow, target.getFullLabel() + ": Switch not in stop position",
        				"Error", JOptionPane.ERROR_MESSAGE);
        			connectJob.connectModule(null, true);
        			progress.closeAfterDelay("Done");
        		} else {
        			
        			// Each response callback starts a new thread, so the sleep and dialogs below
        			// do not run on the thread that delivers the response.
        			Request reset = new Request(target, 
        				Command.CommandType.RESET, null, 
        				(sender, response) -> { new Thread(() -> { 

        					// after a successful reset, request deletion of the project data
        					if (response.getResultCode() == 0) {
        						
        						final Request deleteData = new Request(target, Command.CommandType.DELETE_DATA, null,
        							(sender2, response2) -> { new Thread(() -> {
        								
        								try { 
        									
        									// Waits half a second after the delete response before
        									// closing the connection.
        									Thread.sleep(500);
        								} catch (InterruptedException ex) { /* ignored */ }
        								connectJob.connectModule(null, true);
        								progress.closeAfterDelay("Done");
        								JOptionPane.showMessageDialog(this, "Project removed", "Success", JOptionPane.INFORMATION_MESSAGE);
        								
        							}).start(); } );
        						
        						// The path Vector holds null, the name length and the name, in
        						// that order.
        						Vector args = new Vector(); 
        						String projectName = "C:\\fw_image\\project.csv";
        						
        						args.add(null); args.add(projectName.length()); args.add(projectName);
        						deleteData.setPath(args);
        						AppContext.getDispatcher().submit(deleteData);
        					} else {
        						
        						// A failed reset skips the delete and reports failure.
        						connectJob.connectModule(null, true);
        						progress.closeAfterDelay("Done");
        						JOptionPane.showMessageDialog(this, "Failed to remove project", "Error", JOptionPane.ERROR_MESSAGE);
        					} 

        				}).start();  } );
        			
        			AppContext.getDispatcher().submit(reset);
        		}
        	} else {
        		
        		// A connection failure is already recorded in statusMessages by connect.
        		progress.closeAfterDelay("Failed");
        	}
        });
    }
    


    /**
     * Keeps the selected CPUs that pass an access check for system-settings rights, then shows the
     * firmware dialog for them and a results dialog when it returns messages.
     */
    void updateFirmware() {
    	
        final Window cpuTableWindow = SwingUtilities.getWindowAncestor(this);
        final WaitDialog progress = new WaitDialog(cpuTableWindow, "Processing");
        final List<ProjectLink> selectedCpus = new ArrayList<>();
                
        // selectedCpus is read right after runWithBusy returns. If the task has not finished by then,
        // the list may be empty and no dialog is shown.
        progress.runWithBusy(() -> {
        	
        	final AccessCheckJob accessCheck = new AccessCheckJob(account ->
        		account.allowsSystemSettings(), "update firmware");
        	
            // connectModule serves as the filter, so only CPUs whose check succeeds are added.
            getSelectedCpus().stream().filter(cpu ->
                accessCheck.connectModule(cpu, true)).forEach(
                    cpu -> selectedCpus.add(cpu));
            progress.closeAfterDelay("Done");
        });
        if (!selectedCpus.isEmpty()) {
        	
            // The getter and setter let the dialog start from firmwareSelection and store the new
            // choice between calls.
            FirmwareUpgradeDialog firmwareDialog = new FirmwareUpdateDialog(
	            cpuTableWindow, selectedCpus, () -> firmwareSelection,
	            (fn) -> firmwareSelection = fn);
            
            firmwareDialog.setVisible(true);
            
            // A non-empty map, keyed by CPU, means at least one CPU reported messages.
            final Map<ProjectLink, List<String>> errorMessages = firmwareDialog.getModuleDescriptions();
            
            if (!errorMessages.isEmpty()) {
            	
                new ResultsDialog(cpuTableWindow, "Firmware Update", errorMessages).
                    setVisible(true);
            }
        }
    }


    /**
     * Runs doTransfer inside a wait dialog task.
     */
    void transferProject(File projectFile, CpuModelConfig modelConfig,
    		boolean retentive) {
        final WaitDialog progress = new WaitDialog(SwingUtilities.getWindowAncestor(this),
            "Transferring project");
        
        progress.runWithBusy(() -> doTransfer(projectFile, progress, modelConfig, retentive));
    }

    /**
     * Transfers the project to each selected CPU that passes the general-write access check, one
     * CPU at a time; every skip reason lands in statusMessages and progress text shows in the
     * dialog.
     */
    private void doTransfer(File projectFile, WaitDialog progress,
    		CpuModelConfig modelConfig, boolean retentive) {

    	final Predicate<UserAccount> accountPredicate = account -> account.allowsGeneralWrite();
    	// Example: text "Connecting to" for a CPU labelled X shows "Connecting to X".
    	final BiConsumer<ProjectLink, String> progressHandler =
            (cpu, text) -> progress.setMessage(text + " " + cpu.getFullLabel());
    	final AccessCheckJob accessCheck = new AccessCheckJob(accountPredicate, "transfer projects");
    	// Connection messages go both to the dialog and to statusMessages; the predicate makes
    	// login results require general-write rights.
    	final ConnectionJob connectJob = new ConnectionJob((cpu, text) -> {
        	
            progressHandler.accept(cpu, text);
            statusMessages.put(cpu, text);
        }, accountPredicate);
    	
    	final String cpuType = modelConfig.getCpuType();
    	final List<String> scanKits = modelConfig.getScanKits();
        
    	// All access checks run first, while the list is built, before any transfer starts.
    	for (DiscoveredCpu selectedCpu : getSelectedCpus().stream().filter(
    		cpu -> accessCheck.connectModule(cpu, true)).collect(Collectors.toList())) {
        	
            final String connectedCpuType = selectedCpu.getCpuModel();
            
            // A model already known from discovery is checked before connecting; an empty model
            // means unknown, so that check is left for after the connection.
            if (!connectedCpuType.isEmpty() && !ModuleCodes.isSameModuleCode(connectedCpuType, cpuType)) {
            	
                statusMessages.put(selectedCpu, "CPU type mismatch");
                continue;
            }
            progressHandler.accept(selectedCpu, "Connecting to");
            if (connect(connectJob, selectedCpu, "State")) {
            	
                // Checked again after connecting, this time also for CPUs whose model was empty
                // before.
                if (!ModuleCodes.isSameModuleCode(selectedCpu.getCpuModel(), cpuType)) {
                	
                    statusMessages.put(selectedCpu, "CPU type mismatch");
                } else if (selectedCpu.isServiceMode()) {
                	
                    statusMessages.put(selectedCpu, "CPU in service mode");
                } else {
                	
                    // An array so the response callback can change it; it stays true when
                    // retentive is off.
                    final boolean canUseRetentive[] = { true };
                    
                    if (retentive) {
                    	
                        markBusy(busyFlags);
                        // Assumed unsupported until a good reply arrives, so a failed request
                        // stops the transfer for this CPU.
                        canUseRetentive[0] = false;
                        
                        AppContext.getDispatcher().submit(new Request(
                        	selectedCpu, Command.CommandType.GET_MOD_CONFIG_VERSION, 
                        	new Vector(Arrays.asList(PortKey.getDefault())), (sender, response) -> {
                        	
                        	VersionId version;
                        	
                            if (response.getResultCode() == 0 &&
                                    (version = (VersionId)response.getPayload()) != null &&
                                    version.getIntValue() > 16908288) {
                                // only newer configuration versions support retentive mode
                                canUseRetentive[0] = true;
                            }
                            // Cleared on any response, so the wait below ends.
                            markFree(busyFlags);
                        }));
                        waitWhileBusy(busyFlags);
                        
                        if (!canUseRetentive[0]) {
                        	
                            statusMessages.put(selectedCpu, "Retentive mode transfer "
                                + "is not supported by CPU");
                        }
                    }
                    if (canUseRetentive[0]) {
                    	
                        // begin project download to the selected CPU
                        progressHandler.accept(selectedCpu, "Transferring to");
                        
                        final FtpRequestData projectTransferConfig =
                            new FtpRequestData();
                        
                        // Block mode and transfer rate 0, documents on, and SRAM option 1 only for
                        // retentive transfers.
                        projectTransferConfig.setTarget(selectedCpu);
                        projectTransferConfig.setBlockMode(0);
                        projectTransferConfig.setTransferRate(0);
                        projectTransferConfig.setSramOption(retentive ? 1 : 0);
                        projectTransferConfig.setDocOption(1);
                        
                        markBusy(busyFlags);
                        // The task's last argument clears the flag when it completes, ending the
                        // wait below.
                        new LibraryTransferTask(
                            projectTransferConfig, projectFile, scanKits,
                            text -> progressHandler.accept(selectedCpu, text), statusMessages, () -> markFree(busyFlags))
                            .start();
                        waitWhileBusy(busyFlags);
                        // Clears the cached account so the next access check stores a fresh login
                        // result.
                        selectedCpu.clearAccount();
                    }
                }
                // Close connection
                connectJob.connectModule(null, true);
            }
        }
        // Reached after every selected CPU is handled, whether or not any transfer ran.
        progress.closeAfterDelay("Project transfer done");
    }
    
    
    /**
     * Waits only when the connection succeeds. It then blocks until ConnectionRegistry reports a
     * change to the named property.
     */
    private boolean connect(ConnectionJob connectJob, ProjectLink target, String property) {
    	final ConnectionRegistry context = ConnectionRegistry.getInstance();
    	
        // wake the waiting thread once the named property changes
    	final PropertyChangeListener changeListener = evt -> {
                if (evt.getPropertyName().equals(property))
                    markFree(busyFlags);
            };
        // The flag is set and the listener added before connecting, so a property change fired
        // during connectModule is not missed.
        markBusy(busyFlags);
    	context.addListener(changeListener);
        boolean connected = connectJob.connectModule(target, true);
        
        if (connected) {
        	
            waitWhileBusy(busyFlags);
        } else {
        	
            // On failure there is no wait, and the message is stored for the row's status.
            statusMessages.put(target, "failed to establish connection");
        }
        // Removed on both paths so listeners do not pile up across calls.
        context.removeListener(changeListener);
        
        return connected;
    }

    /**
     * Maps each selected view row to its CPU, in ascending row order; empty when nothing is
     * selected.
     */
    private List<DiscoveredCpu> getSelectedCpus() {
    	
        return IntStream.of(this.getSelectedRows()).mapToObj(
        	idx -> this.getCpuAt(idx)).collect(Collectors.toList());
    }

    /**
     * Turns a code into text: 905 gives "Connection failed: existing connection on CPU", and an
     * unlisted code such as 42 gives "Connection failed: reason 42".
     */
    private void reportConnectError(BiConsumer<ProjectLink, String> progressError,
    	ProjectLink cpu, int code) {
        progressError.accept(cpu, "Connection failed: " + (code == 11 ? "CPU not ready" :
            code == 600 ? "CPU not responding" : code == 905 ? "existing connection on CPU" :
            code == 801 ? "Login failed" : "reason " + code));
    }

    /**
     * Returns the same model as tableModel, typed as the interface JTable expects.
     */
    @Override
    public TableModel getModel() {
    	
        return tableModel();
    }


    /**
     * A ProjectLink built from discovery or user data, plus the system ID read in refresh and the
     * account list cached by AccessCheckJob.
     */
    static class DiscoveredCpu extends ProjectLink {
    	
        private String systemId;
        /**
         * Set by the first login result in AccessCheckJob and cleared after a transfer.
         */
        private UserAccountList account;

        private DiscoveredCpu(ProjectLink clientCpuData) {
        	
            super(clientCpuData);
        }

        @Override
        public int getGroupCount() {
        	
            // The connection timeout always comes from the global app settings, not from the
            // wrapped CPU data.
            return  AppSettings.getInstance().getCommTimeout();
        }
        
        void setSystemId(String id) {
        	
            systemId = id;
        }
        
        String getSystemId() {
        	
            return systemId;
        }
        
        UserAccountList getAccount() {
        	
            return account;
        }
        
        private void setAccount(UserAccountList newAccount) {
        	
            account = newAccount;
        }
        
        private void clearAccount() {
        	
            account = null;
        }
    }

    
    /**
     * Reads a CPU model and a scan kit list from a config file, then deletes the file.
     */
    static class CpuModelConfig {
        private String cpuModel;
        private List<String> scanKits;
        
        CpuModelConfig(File configfile) {
        	
            // Reads KEY=VALUE lines, with keys compared case-insensitively. Example:
            // "SCAN_KIT=kitA, kitB" gives [kitA, kitB]. When a key repeats, the last line wins; a
            // key without a value is skipped.
            try (BufferedReader buffer = new BufferedReader(new FileReader(configfile))) {
            	
                String line;

                cpuModel = null;
                scanKits = null;
                while ( (line = buffer.readLine()) != null) {
                	
                    // Example: "CPU_MODEL = X100" splits into CPU_MODEL and X100; a blank line
                    // gives one empty field and matches no key.
                    final String[] keyValuePair = line.trim().split("[=\\s]+");
                    
                    if (keyValuePair[0].equalsIgnoreCase("CPU_MODEL") && keyValuePair.length > 1)
                        cpuModel = keyValuePair[1];
                    else if (keyValuePair[0].equalsIgnoreCase("SCAN_KIT") && keyValuePair.length > 1)
                        scanKits = Arrays.asList(line.trim().split("[=\\s]+", 2)[1].split("[,\\s]+"));
                }
            } catch (IOException ex) {

                AppLog.log(AppLog.ERROR, ex.getMessage());
            }
            // The file is deleted whether or not reading succeeded.
            configfile.delete();
        }
        
        boolean isValid() {
        	
            // Only the CPU model is required; scanKits may stay null.
            return cpuModel != null;
        }
        
        private String getCpuType() {
        	
            return cpuModel;
        }
        
        private List<String> getScanKits() {
        	
            return scanKits;
        }
    }
    
    
    /**
     * Checks access without a full connection: it fetches the user list, caches it on the CPU,
     * tests it against the predicate and finishes.
     */
    private class AccessCheckJob extends ModuleConnector {
    	
        private Predicate<UserAccount> accountPredicate;

        private AccessCheckJob(Predicate<UserAccount> tester, String operation) {
        	
            // Supplies a factory that opens a login dialog for the given accounts, CPU, test and
            // operation name.
            super((accounts, parentCpu) ->
                new UserLoginDialog(accounts, parentCpu, tester, operation));
            accountPredicate = tester;
        }
        
        
        @Override
        protected void handleLoginResult(int errorCode,
                UserAccountList account, ProjectLink module) {
        	
        	final DiscoveredCpu discoveredCpu = (DiscoveredCpu)module;
        	UserAccountList knownAccount = discoveredCpu.getAccount();

            // Only the first result is stored; later results keep the cached list.
            if (knownAccount == null)
                discoveredCpu.setAccount(account);
            // When no current user in a matching list passes the test, the cached list's current
            // states are reset.
            if (!accountFilter.apply(discoveredCpus.stream().map(cpu -> cpu.getAccount())).
                test(discoveredCpu.getAccount(), accountPredicate))
                discoveredCpu.getAccount().setCurrentStates(null, null);
            // The incoming error code is not passed on; 0 is reported together with the cached
            // list.
            super.handleLoginResult(0, discoveredCpu.getAccount(), module);
        }

        @Override
        protected void switchModule(ProjectLink source, ProjectLink destModule) {
        	
            // Switching modules only fetches the user list.
            retrieveUsers(destModule);
        }
        
        @Override
        protected void requestConnect(ProjectLink destModule) {
        	
            // Finishes right away instead of connecting.
            finish(destModule);
        }
        
        @Override
        protected void applyUserAccounts(UserAccountList userAccounts) { }
        
        @Override
        protected void clearUserAccounts(ProjectLink cpu, int errorCode) {
        	
            // Failure reasons go into statusMessages under that CPU.
            reportConnectError((failedCpu, text) ->
                statusMessages.put(failedCpu, text), cpu, errorCode);
        }
        
        @Override
		protected int getConnectMode() {
        	
            // Connect mode comes from the current version id.
            return VersionRegistry.getCurrentVersionId().getIntValue();
		}
    }

    
    /**
     * Connects without a login dialog factory; a login result passes only when its account passes
     * accountFilter.
     */
    private class ConnectionJob extends ModuleConnector {
    	
    	private BiConsumer<ProjectLink, String> callback;
    	private Predicate<UserAccount> accountPredicate;
    	        
        private ConnectionJob(BiConsumer<ProjectLink, String> progressHandler) {
        	
            super(null);
            
            callback = progressHandler;
        }
        
        private ConnectionJob(BiConsumer<ProjectLink, String> progressHandler,
                Predicate<UserAccount> tester) {
        	        	
            this(progressHandler);
            
            // Stays null when the one-argument constructor is used, and a null predicate makes
            // accountFilter pass.
            accountPredicate = tester;
        }

        @Override
        protected void handleLoginResult(int errorCode,
                UserAccountList account, ProjectLink module) {
        	
            // Code 801 for a missing account or a failed test, which reportConnectError shows as
            // "Login failed"; otherwise 0.
            super.handleLoginResult(account == null ? 801 :
            	accountFilter.apply(discoveredCpus.stream().map(
	                cpu -> cpu.getAccount())).test(account, accountPredicate) ? 0 : 801, account, module);
        }
        
        @Override
        protected void showError(ProjectLink cpu, int errorCode) {
        	
            super.showError(cpu, errorCode);
            
            // With a null callback only the base class reports the error.
            if (callback != null)
                reportConnectError(callback, cpu, errorCode);
        }
        
        @Override
		protected int getConnectMode() {
        	
            return VersionRegistry.getCurrentVersionId().getIntValue();
		}
    }
}
