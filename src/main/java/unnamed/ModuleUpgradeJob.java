/*
 * Drives firmware checking and upgrading for one module's table, as one node in a singly linked
 * chain of jobs; each new job appends itself to the chain's tail. Setup calls such as
 * initConnection, setCallbacks, setFirmwareFile, unregister and collectMessages act on one node
 * and then recurse to next, so calling them on the head covers the whole chain. Inventory
 * retrieval runs node by node. A node connects, reads its I/O configuration into table rows,
 * fetches each row's firmware version through moduleQueue, and then calls queryModuleInfo on the
 * next node. upgradeModules waits for the switch state when it is unknown, requires position 1,
 * and hands the selected rows to beginTask. The task's events come back through the on* overrides
 * into the listeners.
 */
package unnamed;

import com.renlalio.comm.data.FirmwareFile;
import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.comm.data.ModuleInfo;
import com.renlalio.comm.data.PortKey;
import com.renlalio.comm.data.ProjectLink;
import com.renlalio.data.VersionId;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JTable;

class ModuleUpgradeJob extends ModuleController implements EventHandler, BusyFlag {

    /**
     * Set true once the inventory reply has built the rows and cleared by onRejected; when the
     * last node finishes retrieval with it false, a failure dialog is shown.
     */
    private boolean inventoryLoaded;
    /**
     * True from upgradeModules until onFailure, and reported by isUpgrading.
     */
    private boolean upgrading;
    /**
     * Set by refresh so that the next inventory reply keeps the states of rows that reappear; the
     * reply handler clears it after one use.
     */
    private boolean rescanPending;

    /**
     * Set by upgradeModules from beginTask; isInitialized, getTransferredBytes and getFile depend
     * on it.
     */
    private BaseTask task;

    private JTable table;
    /**
     * Holds the rows still to process: either the rows selected for an upgrade, or every inventory
     * row while versions are fetched. Its head is the module whose version request is outstanding,
     * because retrieveNextFirmware only peeks and onModuleInfo or onRejected polls.
     */
    private LinkedList<ModuleEntry> moduleQueue;

    /**
     * Status texts from onStatus, which collectMessages hands out and then clears.
     */
    private List<String> messages = new ArrayList<>();

    private ModuleConnector connection;

    private boolean connectOnStart;

    /**
     * Next job in the chain; null on the last one.
     */
    private ModuleUpgradeJob next;

    /**
     * One-element flag passed to markBusy, markFree and waitWhileBusy, so that upgradeModules can
     * block until a switch change or onSwitch frees it.
     */
    private boolean[] switchChanged = new boolean[1];

    private Runnable onComplete;
    /**
     * Built in setCallbacks as nested lists: the abort step runs onComplete, then the complete,
     * failure and abort hooks, in that order.
     */
    private Runnable onCompleteStep;
    private Runnable onFailureStep;
    private Runnable onAbortStep;

    private BiConsumer<ModuleUpgradeJob, DeviceEvent> onStartListener;
    private BiConsumer<ModuleUpgradeJob, DeviceEvent> onProgressListener;
    private BiConsumer<ModuleEntry, ModuleUpgradeJob> onModuleSuccessListener;
    private BiConsumer<ModuleEntry, ModuleUpgradeJob> onModuleFailureListener;
    private BiConsumer<ModuleEntry, Integer> onModuleErrorListener;
    private BiConsumer<ModuleUpgradeJob, String> messageListener;
    private BiConsumer<ModuleUpgradeJob, Object[]> dialogListener;

    private ExecutorService executor;

    /**
     * When tail is given, the constructor walks from it to the last node and links this job after
     * that node, so tail may be any node of an existing chain.
     */
    ModuleUpgradeJob(JTable table, Supplier<ProjectLink> moduleSupplier,
            ModuleUpgradeJob tail, boolean connectOnStart, ExecutorService executor) {
        super(moduleSupplier, connectOnStart);
        this.table = table;
        if (tail != null) {
            while (tail.next != null) {
                tail = tail.next;
            }
            tail.next = this;
        }
        this.connectOnStart = connectOnStart;
        this.executor = executor;
    }

    @Override
    public void unregister() {
        super.unregister();
        if (next != null) {
            next.unregister();
        }
    }

    @Override
    public void onStatus(String status) {
        if (status != null) {
            messages.add(status);
        }
    }

    /**
     * Each node gets its own connector from the same provider, created with that node as its
     * controller.
     */
    void initConnection(Function<ModuleController, ModuleConnector> connectionProvider) {
        connection = connectionProvider.apply(this);
        if (next != null) {
            next.initConnection(connectionProvider);
        }
    }

    void setCallbacks(Runnable onComplete,
            Runnable completeHook,
            Runnable failureHook,
            Runnable abortHook,
            BiConsumer<ModuleUpgradeJob, String> messageListener,
            BiConsumer<ModuleUpgradeJob, Object[]> dialogListener,
            BiConsumer<ModuleUpgradeJob, DeviceEvent> onStartListener,
            BiConsumer<ModuleUpgradeJob, DeviceEvent> onProgressListener,
            BiConsumer<ModuleEntry, ModuleUpgradeJob> onModuleSuccessListener,
            BiConsumer<ModuleEntry, ModuleUpgradeJob> onModuleFailureListener,
            BiConsumer<ModuleEntry, Integer> onModuleErrorListener) {
        this.onComplete = onComplete;
        // The lambdas read the onCompleteStep and onFailureStep fields when they run, so each step
        // includes every earlier one. All four hooks must be non-null, because each is run
        // directly.
        this.onCompleteStep = () -> Arrays.asList(onComplete, completeHook)
                .forEach(hook -> hook.run());
        this.onFailureStep = () -> Arrays.asList(onCompleteStep, failureHook)
                .forEach(hook -> hook.run());
        this.onAbortStep = () -> Arrays.asList(onFailureStep, abortHook)
                .forEach(hook -> hook.run());
        this.onStartListener = onStartListener;
        this.onProgressListener = onProgressListener;
        this.onModuleSuccessListener = onModuleSuccessListener;
        this.onModuleFailureListener = onModuleFailureListener;
        this.onModuleErrorListener = onModuleErrorListener;
        this.messageListener = messageListener;
        this.dialogListener = dialogListener;
        // Every node receives the same callbacks, so listeners tell the nodes apart by their job
        // argument.
        if (next != null) {
            next.setCallbacks(onComplete, completeHook, failureHook, abortHook, messageListener,
                    dialogListener, onStartListener, onProgressListener, onModuleSuccessListener,
                    onModuleFailureListener, onModuleErrorListener);
        }
    }

    /**
     * True when this node or any later node reports firmware not ready; evaluation stops at the
     * first such node.
     */
    public boolean isAnyFirmwareUnready() {
        return !isFirmwareReady() || (next != null && next.isAnyFirmwareUnready());
    }

    public boolean isAnyFirmwareInvalid() {
        return !isFirmwareValid() || (next != null && next.isAnyFirmwareInvalid());
    }

    public void setFirmwareFile(FirmwareFile firmwareInfo) {
        // Each node pairs the same file with the first version held by its own table model.
        updateFirmwareInfo(firmwareInfo,
                ((FirmwareTableModel) table.getModel()).getFirstVersion());
        if (next != null) {
            next.setFirmwareFile(firmwareInfo);
        }
    }

    /**
     * Entries are keyed by the node's ProjectLink. A node with no pending messages adds no entry,
     * and a copy of the list is stored before the list is cleared.
     */
    void collectMessages(Map<ProjectLink, List<String>> messageCollector) {
        if (!messages.isEmpty()) {
            messageCollector.put(getModuleSupplier().get(), new ArrayList<>(messages));
            messages.clear();
        }
        if (next != null) {
            next.collectMessages(messageCollector);
        }
    }

    /**
     * The recursion builds the list from the tail, so the last node's table comes first and this
     * node's comes last; a chain A→B→C returns [C, B, A].
     */
    List<JTable> getTables() {
        if (next == null) {
            return new ArrayList<>(Arrays.asList(table));
        }
        List<JTable> list = next.getTables();
        list.add(table);
        return list;
    }

    @Override
    public void onEvent(Object source, EventData eventData) {
        // Handles one event only: the job removes itself from its port bundle's disconnect
        // handler, then reports switch value 1 when bit 0x100 of the event modes is clear, and 0
        // when it is set.
        RequestDispatcher.getPortBundle(getModuleSupplier().get()).getDisconnectHandler().removeEventHandler(this);
        onSwitch((eventData.getEventModes() & 0x100) == 0 ? 1 : 0);
    }

    public JTable getTable() {
        return table;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    /**
     * Every queued row is marked FAILED before the queue is cleared, so the refreshed rows show
     * the failure. onFailure then clears upgrading and notifies the failure listener.
     */
    private void failUpgrade(List<Integer> indices, String message) {
        moduleQueue.forEach(entry -> entry.setState(ModuleEntry.State.FAILED));
        moduleQueue.clear();
        ((FirmwareTableModel) table.getModel()).refreshStatus(indices);
        dialogListener.accept(this, new Object[] { message });
        onFailure(new DeviceEvent(null, 1));
    }

    /**
     * Runs on the caller's thread and may block in waitWhileBusy until the switch state arrives.
     */
    void upgradeModules(List<Integer> indices) {
        upgrading = true;
        FirmwareTableModel tableModel = (FirmwareTableModel) table.getModel();
        moduleQueue = tableModel.getRowsByIndex(indices);

        ConnectionRegistry cReg = ConnectionRegistry.getInstance();
        if (cReg.getSwitchState() == null) {
            PropertyChangeListener eventListener = e -> {
                if (e.getPropertyName().equals("Switch")) {
                    markFree(switchChanged);
                }
            };
            // The flag is marked busy before the listener is added and the connection is made, so
            // a Switch change or onSwitch that arrives early still frees it and the wait does not
            // miss it.
            markBusy(switchChanged);
            cReg.addListener(eventListener);
            if (!connection.connectModule(getModuleSupplier().get(), true)) {
                // On a failed connect the listener is removed before failing, so it cannot fire
                // later.
                cReg.removeListener(eventListener);
                failUpgrade(indices, "Failed to establish connection");
                return;
            }
            waitWhileBusy(switchChanged);
            cReg.removeListener(eventListener);
        }

        // Only position 1 is accepted; any other position fails every selected row with the
        // stop-position message.
        if (cReg.getSwitchPosition() != 1) {
            failUpgrade(indices, "Switch not in stop position");
            return;
        }

        tableModel.refreshStatus(indices);
        // The status message names the row at the last selected index, not the first one.
        ModuleEntry lastEntry = tableModel.getRow(indices.get(indices.size() - 1));
        messageListener.accept(this, "Upgrading the " + lastEntry.getModuleName()
                + " module at " + lastEntry.getPortKey() + "...");
        // beginTask receives the queue and the table's row 0; the task it returns is what
        // getTransferredBytes and getFile read.
        task = super.beginTask(moduleQueue, tableModel.getRow(0));
    }

    ModuleEntry getPreviousModule(ModuleEntry module) {
        ((FirmwareTableModel) table.getModel()).refreshStatusOf(module);
        // A null module maps to index 0 and so yields null, as does a module that is first or
        // absent from the queue (indexOf gives -1).
        int index = module != null ? moduleQueue.indexOf(module) : 0;
        return index > 0 ? moduleQueue.get(index - 1) : null;
    }

    boolean passToNext(Consumer<ModuleUpgradeJob> consumer) {
        // connectIfNeeded runs even when there is no next node.
        connectIfNeeded();
        if (next == null) {
            return false;
        }
        consumer.accept(next);
        return true;
    }

    @Override
    public boolean isInitialized() {
        return task != null && super.isInitialized();
    }

    /**
     * Only valid after upgradeModules has set task.
     */
    int getTransferredBytes() {
        return task.getTransferredBytes();
    }

    File getFile() {
        return task.getFile();
    }

    void refresh() {
        // The flag makes the coming inventory reply carry existing row states over.
        rescanPending = true;
        queryModuleInfo();
    }

    @Override
    protected void setOnline(boolean online) {
        // Going offline empties the table. In either case onCompleteStep then runs, which fires
        // onComplete and the complete hook.
        if (online) {
            queryModuleInfo();
        } else {
            ((FirmwareTableModel) table.getModel()).clearRows();
        }
        onCompleteStep.run();
    }

    @Override
    protected void onSwitch(int switchValue) {
        // Frees the flag that upgradeModules may be waiting on, after onComplete has run.
        onComplete.run();
        markFree(switchChanged);
    }

    @Override
    protected void onStart(DeviceEvent event) {
        onStartListener.accept(this, event);
    }

    @Override
    protected void onProgress(DeviceEvent event) {
        onProgressListener.accept(this, event);
    }

    @Override
    protected void onSuccess(DeviceEvent event) {
        onModuleSuccessListener.accept(event.getModule(), this);
    }

    @Override
    protected void onFailure(DeviceEvent event) {
        // Also reached from failUpgrade, with an event built from a null first argument and code
        // 1.
        upgrading = false;
        onModuleFailureListener.accept(event.getModule(), this);
    }

    @Override
    protected void onOther(DeviceEvent event) {
        onModuleErrorListener.accept(event.getModule(), event.getCode());
    }

    private void connectIfNeeded() {
        if (connectOnStart) {
            // Runs only for jobs created with connectOnStart, and passes a null module to
            // connectModule.
            connection.connectModule(null, true);
        }
    }

    @Override
    public void queryModuleInfo() {
        // The info query itself runs on the executor, so this returns right after connecting. On a
        // failed connect the failure step runs and retrieveNextFirmware moves on, either to the
        // next node or to the final abort step.
        if (connection.connectModule(getModuleSupplier().get(), true)) {
            executor.submit(() -> {
                super.queryModuleInfo();
            });
        } else {
            messageListener.accept(this, "Failed to establish connection\n");
            onFailureStep.run();
            retrieveNextFirmware();
        }
    }

    @Override
    protected void onDirectConnect() {
        // Picks the inventory path by firmware version. Both paths end in RETRIEVE_IO_CONFIG,
        // whose reader is readInventory and whose reply goes to InventoryReplyHandler.
        messageListener.accept(this, "Retrieving module inventory...\n");
        InventoryReplyHandler inventoryHandler = new InventoryReplyHandler();
        RequestDispatcher dispatcher = AppContext.getDispatcher();
        ProjectLink module = getModuleSupplier().get();
        if (module.getFirmwareVersion() < new VersionId("1.0.8.11").getIntValue()) {
            // Firmware older than 1.0.8.11: start a system discovery and poll its status
            // (up to 10 times, 10 s apart) before reading the I/O configuration.
            int[] discoveryRequestCount = { 0 };
            // The handler is held in a one-element array so that the lambda can resubmit itself
            // for the next status poll.
            ReplyHandler[] discoveryHandlers = { null };
            discoveryHandlers[0] = (source, reply) -> {
                // Trace: the first status reply arrives with count 0. Each reply with a non-zero
                // payload sleeps on the reply thread, raises the count and polls again. After ten
                // such replies the eleventh arrives with count 10 and is answered with code 904,
                // whatever it holds.
                if (discoveryRequestCount[0] < 10) {
                    // A failed status reply stops polling and goes straight to handleReply.
                    if (reply.getResultCode() != 0) {
                        handleReply(source, reply);
                        return;
                    }
                    // Payload 0 ends discovery and starts reading the I/O configuration.
                    if ((Integer) reply.getPayload() == 0) {
                        AppContext.getDispatcher().submit(new Request(module,
                                Command.CommandType.RETRIEVE_IO_CONFIG,
                                (IoConfiguration.Reader) (dev, rep) -> readInventory(dev, rep),
                                inventoryHandler));
                        return;
                    }
                    try {
                        Thread.sleep(10000L);
                    } catch (Exception ex) {
                    }
                    ++discoveryRequestCount[0];
                    dispatcher.submit(new Request(module,
                            Command.CommandType.GET_SYSTEM_DISCOVERY_STATUS,
                            null,
                            discoveryHandlers[0]));
                } else {
                    handleReply(source, new Reply(904));
                }
            };
            dispatcher.submit(new Request(module,
                    Command.CommandType.START_SYSTEM_DISCOVERY,
                    null,
                    (source, reply) -> {
                        // A failed start is reported the same way, and no polling begins.
                        if (reply.getResultCode() != 0) {
                            handleReply(source, reply);
                            return;
                        }
                        dispatcher.submit(new Request(module,
                                Command.CommandType.GET_SYSTEM_DISCOVERY_STATUS,
                                null,
                                discoveryHandlers[0]));
                    }));
        } else {
            AppContext.getDispatcher().submit(new Request(module,
                    Command.CommandType.RETRIEVE_IO_CONFIG,
                    (IoConfiguration.Reader) (dev, rep) -> readInventory(dev, rep),
                    inventoryHandler));
        }
    }

    @Override
    protected void onVersionReceived(int moduleId, String moduleName) {
        FirmwareTableModel tableModel = (FirmwareTableModel) table.getModel();
        // Replaces all rows with one entry for the reported module at the default port.
        tableModel.setRows(Arrays.asList(new ModuleEntry[] { new ModuleEntry("* " + moduleName,
                PortKey.getDefault(), moduleId) }));
        // This ends the node's query: the last node runs onAbortStep and then connectIfNeeded,
        // while any other node starts the next node's queryModuleInfo.
        tableModel.updateAvailableVersions();
        if (next == null) {
            onAbortStep.run();
            connectIfNeeded();
        } else {
            next.queryModuleInfo();
        }
    }

    @Override
    protected void onRejected() {
        // Drops the queue head, which is the module whose version request failed. Clearing
        // inventoryLoaded makes the last node show the failure dialog, and retrieval continues
        // with the next row.
        ModuleEntry module = this.moduleQueue.poll();
        messageListener.accept(this,
                "Failed to retrieve firmware version"
                        + (module != null ? " for " + module.getModuleName()
                                + " module at " + module.getPortKey() : "")
                        + '\n');
        inventoryLoaded = false;
        retrieveNextFirmware();
    }

    @Override
    protected void onModuleInfo(ModuleInfo moduleInfo) {
        // The head is removed even when moduleInfo is null, so a missing reply still advances to
        // the next row without setting a version.
        ModuleEntry module = this.moduleQueue.poll();
        if (moduleInfo != null && module != null) {
            messageListener.accept(this, "Firmware version retrieved for " + module.getModuleName()
                    + " module at " + module.getPortKey() + '\n');
            FirmwareTableModel tableModel = (FirmwareTableModel) table.getModel();
            tableModel.setFirmwareVersion(module, new VersionId(moduleInfo.getVersion()));
        }
        retrieveNextFirmware();
    }

    /**
     * Runs as the reader of the RETRIEVE_IO_CONFIG request and reports through reply. It gives
     * code 1 when no CPU configuration exists; otherwise code 0 with a TreeMap from group number
     * to its bases, iterated in ascending group order.
     */
    private void readInventory(IoConfiguration device, Reply reply) throws InterruptedException {
        IoConfiguration.CpuConfig config = device.getConfig(Hardware.Unit.cpu);
        if (config == null) {
            reply.setCode(1);
            return;
        }
        SortedMap<Integer, List<IoConfiguration.Base>> baseMap = new TreeMap<>();
        byte[] groups = config.getBaseCounts();
        for (int groupNumber = 0; groupNumber < groups.length; ++groupNumber) {
            // A negative base count marks a duplicated remote base group
            if (groupNumber != 0 && groups[groupNumber] < 0) {
                baseMap.put(groupNumber, new DuplicateGroupMarker());
                continue;
            }
            // Zero counts add nothing, and neither does a negative count at group 0, since group 0
            // is never marked as a duplicate.
            if (groups[groupNumber] <= 0) {
                continue;
            }
            // At most bases 1 to 5 are read per group. For example, counts {2, -1, 7} give group 0
            // bases 1–2, a marker for group 1, and group 2 bases 1–5.
            for (int baseNumber = 1; baseNumber <= groups[groupNumber] && baseNumber <= 5; ++baseNumber) {
                IoConfiguration.Base remote = device.getBase(groupNumber,
                        baseNumber, Hardware.Unit.cpu);
                if (remote == null) {
                    continue;
                }
                // The list is created on the first non-null base, so a group whose bases are all
                // null gets no key.
                List<IoConfiguration.Base> baseList = baseMap.get(groupNumber);
                if (baseList == null) {
                    baseList = new ArrayList<>();
                    baseMap.put(groupNumber, baseList);
                }
                baseList.add(remote);
            }
        }
        reply.setCode(0);
        reply.setPayload(baseMap);
    }

    private void retrieveNextFirmware() {
        // With rows left, the executor peeks at the head and requests its version. The reply lands
        // in onModuleInfo or onRejected, which poll the head and call back here, so rows are
        // fetched one at a time.
        if (moduleQueue != null && !moduleQueue.isEmpty()) {
            executor.submit(() -> {
                ModuleEntry module = moduleQueue.peek();
                PortKey key = module.getPortKey();
                String name = module.getModuleName();
                messageListener.accept(this, "Retrieving firmware version for " + name
                        + " module at " + key + '\n');
                requestModuleVersion(key, module.getModuleId(), name);
            });
            return;
        }
        // The queue is empty or was never filled, so this node is done.
        connectIfNeeded();
        if (next == null) {
            onAbortStep.run();
            if (!inventoryLoaded) {
                dialogListener.accept(this,
                        new Object[] { "Retrieve module information failed for some modules.",
                                "Check/Upgrade Module Firmware", 0 });
            }
        } else {
            // Before handing over, the current firmware info is applied to this node and, through
            // the recursion in setFirmwareFile, to every later node.
            setFirmwareFile(getFirmwareInfo());
            next.queryModuleInfo();
        }
    }

    /**
     * Empty list type used only as a marker: readInventory stores one for a duplicated group, and
     * the reply handler detects it with instanceof.
     */
    private class DuplicateGroupMarker extends ArrayList<IoConfiguration.Base> {
    }

    /**
     * Receives the RETRIEVE_IO_CONFIG reply and, for code 0, turns the base map from readInventory
     * into sorted table rows. It then starts version retrieval over all of those rows.
     */
    private class InventoryReplyHandler implements ReplyHandler {

        @Override
        public void handleReply(Object target, Reply reply) {
            int returnCode = reply.getResultCode();
            // Result codes 657 and 656 leave the table, the queue and the callbacks untouched.
            if (returnCode == 657 || returnCode == 656) {
                return;
            }
            FirmwareTableModel tableModel = (FirmwareTableModel) table.getModel();
            String cpuName = ((ProjectLink) target).getInterfaceName();
            boolean backplaneReported = false;
            List<ModuleEntry> inventoryList = new ArrayList<>();
            // Any other non-zero code builds no module rows, so the table ends up with only the
            // CPU entry added below.
            if (returnCode == 0) {
                @SuppressWarnings("unchecked")
                Map<Integer, List<IoConfiguration.Base>> baseMap =
                        (Map<Integer, List<IoConfiguration.Base>>) reply.getPayload();
                for (int groupNumber : baseMap.keySet()) {
                    List<IoConfiguration.Base> baseList = baseMap.get(groupNumber);
                    if (baseList instanceof DuplicateGroupMarker) {
                        dialogListener.accept(ModuleUpgradeJob.this, new Object[] {
                                "Duplicate remote base groups detected for group number "
                                        + groupNumber,
                                "Duplicate Base Group",
                                0 });
                        continue;
                    }
                    for (IoConfiguration.Base base : baseList) {
                        int baseNumber = base.getBaseNumber();
                        // Becomes true if any base type matches the CNTRL group; in that case no
                        // separate CPU row is added.
                        backplaneReported |=
                                ModuleCodes.ModuleGroup.CNTRL.matches(base.getBaseType());
                        int[] moduleCodes = base.getModuleCodes();
                        for (int i = 0; i < moduleCodes.length; ++i) {
                            int moduleCode = moduleCodes[i];
                            if (!ModuleCodes.isSupported(moduleCode)) {
                                continue;
                            }
                            // Position i maps to a PortKey. i 0 gives both flags false and slot 0,
                            // i 1 sets the first flag, i 2 sets the second flag with slot 0, and i
                            // 3 onward give slot i-2; for example, i 5 gives slot 3.
                            PortKey key = new PortKey(i == 1,
                                            i == 2,
                                            groupNumber,
                                            baseNumber,
                                            i < 2 ? 0 : i - 2);
                            String moduleName = ModuleCodes.getModuleName(moduleCode);
                            inventoryList.add(new ModuleEntry(moduleName, key,
                                    moduleCode));
                        }
                    }
                }
            }
            if (!backplaneReported) {
                // The CPU row uses the reply target's interface name, the default port and module
                // code 0; the sort below decides its final place.
                inventoryList.add(0, new ModuleEntry(cpuName, PortKey.getDefault(), 0));
            }
            // Uses ModuleEntry's natural ordering.
            Collections.sort(inventoryList);
            if (rescanPending) {
                rescanPending = false;
                // New rows equal to a row already in the table take over that row's state, so a
                // rescan keeps the existing states.
                tableModel.copyRows().stream().forEach(existing -> inventoryList.stream()
                        .filter(row -> row.equals(existing))
                        .forEach(row -> row.setState(existing.getState())));
            }
            tableModel.setRows(inventoryList);
            tableModel.updateAvailableVersions();
            onComplete.run();
            messageListener.accept(ModuleUpgradeJob.this, "Done retrieving module inventory\n");
            // The queue becomes a copy of every new row and the old versions are cleared, so each
            // row's firmware version is fetched again next.
            moduleQueue = tableModel.copyRows();
            tableModel.clearFirmwareVersions();
            inventoryLoaded = true;
            retrieveNextFirmware();
        }
    }
}
