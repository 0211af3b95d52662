/*
 * Backs a seven-column table of module entries, one row per entry, showing name, port location,
 * current and available firmware version, and upgrade state. The row list is owned here and
 * replaced as a whole by setRows. Cell events are fired for column 4 when current versions change,
 * for column 5 when available versions are refreshed from the module table of the JTable given at
 * construction, and for column 6 when status changes. Selection helpers use getRow and
 * getUpgradableRows to decide which rows can be upgraded.
 */
package unnamed;

import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.comm.data.PortKey;
import com.renlalio.data.VersionId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class FirmwareTableModel extends AbstractTableModel {
    /**
     * Two headers use HTML to break over two lines; the indices here match the cases in getValueAt
     * and the column numbers in the update events.
     */
    private final List<String> columnNames = Arrays.asList("Module", "Group", "Base", "Slot", "<html>Firmware<br>Version", "<html>Available<br>Version", "<html>Upgrade<br>Status");
    private List<ModuleEntry> rows = new ArrayList();
    /**
     * Its model must be a ModuleTableModel, which supplies available versions by module id.
     */
    private JTable table;

    FirmwareTableModel(JTable table) {
        this.table = table;
    }

    void clearRows() {
        this.rows.clear();
        this.fireTableDataChanged();
    }

    /**
     * Entries are copied into the model's own list, so later changes to the argument list do not
     * alter the rows.
     */
    void setRows(List<ModuleEntry> list) {
        this.rows.clear();
        this.rows.addAll(list);
        this.fireTableDataChanged();
    }

    public Object getValueAt(int row, int column) {
        // Out-of-range rows and unknown columns give null, and a missing version gives an empty
        // string.
        if (row >= 0 && row < this.rows.size()) {
            ModuleEntry entry = this.rows.get(row);
            PortKey key = entry.getPortKey();
            switch(column) {
                case 0:
                    return entry.getModuleName();
                case 1:
                    return key.getGroup();
                case 2:
                    return key.getBase();
                case 3:
                    return key.getSlot();
                case 4:
                    VersionId id = entry.getFirmwareVersion();
                    return id != null ? id.toString() : "";
                case 5:
                    id = entry.getAvailableVersion();
                    return id != null ? id.toString() : "";
                case 6:
                    return entry.getState();
                default:
                    break;
            }
        }
        return null;
    }

    public int getRowCount() {
        return this.rows.size();
    }

    public int getColumnCount() {
        return this.columnNames.size();
    }

    public String getColumnName(int column) {
        return this.columnNames.get(column);
    }

    VersionId getFirstVersion() {
        // Null when there are no rows or when the first entry has no firmware version.
        return this.rows.isEmpty() ? null : this.rows.get(0).getFirmwareVersion();
    }

    ModuleEntry getRow(int row) {
        // Unlike the list, an out-of-range index yields null instead of throwing.
        return row >= 0 && row < this.rows.size() ? this.rows.get(row) : null;
    }

    LinkedList<ModuleEntry> copyRows() {
        // The list is new but holds the same entry objects, so changes made to an entry show up in
        // the table.
        return new LinkedList(this.rows);
    }

    LinkedList<ModuleEntry> getRowsByIndex(List<Integer> rowIndices) {
        LinkedList selected = new LinkedList();
        // A null list yields an empty result; each index must be in range, since rows.get throws
        // otherwise.
        if (rowIndices != null) {
            for(Integer index : rowIndices) {
                int position = index;
                selected.add(this.rows.get(position));
            }
        }
        return selected;
    }

    boolean hasFailed() {
        for(ModuleEntry entry : this.rows) {
            if (entry.getState() == ModuleEntry.State.FAILED) {
                return true;
            }
        }
        return false;
    }

    void clearFirmwareVersions() {
        int rowCount = this.getRowCount();
        for(int row = 0; row < rowCount; ++row) {
            // Column 4 is the firmware version column, so each row is redrawn blank.
            this.rows.get(row).setFirmwareVersion(null);
            this.fireTableCellUpdated(row, 4);
        }
    }

    void setFirmwareVersion(ModuleEntry entry, VersionId version) {
        // Lookup uses equals; an entry not in the list is left untouched and fires no event.
        int indexOf = this.rows.indexOf(entry);
        if (indexOf >= 0) {
            entry.setFirmwareVersion(version);
            this.fireTableCellUpdated(indexOf, 4);
        }
    }

    void updateAvailableVersions() {
        ModuleTableModel moduleTable = (ModuleTableModel)this.table.getModel();
        int size = this.rows.size();
        for(int row = 0; row < size; ++row) {
            ModuleEntry entry = this.rows.get(row);
            // Each entry's available version comes from the module table by module id, and column
            // 5 is redrawn.
            entry.setAvailableVersion(moduleTable.getFirmwareVersion(entry.getModuleId()));
            this.fireTableCellUpdated(row, 5);
        }
    }

    List<Integer> getUpgradableRows() {
        ArrayList upgradable = new ArrayList();
        int size = this.rows.size();
        for(int row = 0; row < size; ++row) {
            ModuleEntry entry = this.rows.get(row);
            VersionId current = entry.getFirmwareVersion();
            VersionId available = entry.getAvailableVersion();
            // A row counts only when both versions are known and the current one compares lower;
            // equal versions are not upgradable.
            if (current != null && available != null && current.compareTo(available) < 0) {
                upgradable.add(row);
            }
        }
        return upgradable;
    }

    void refreshStatus(List<Integer> rowIndices) {
        // Negative indices are dropped, so an entry that refreshStatusOf cannot find fires
        // nothing.
        rowIndices.stream().filter((i) -> i >= 0).forEach((i) -> this.fireTableCellUpdated(i, 6));
    }

    void refreshStatusOf(ModuleEntry entry) {
        // indexOf gives -1 for an entry not in the list, and refreshStatus ignores it.
        this.refreshStatus(Arrays.asList(this.rows.indexOf(entry)));
    }
}
