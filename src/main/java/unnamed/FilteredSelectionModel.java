/*
 * Restricts row selection in a firmware table to rows whose module the current firmware file
 * supports. Every range Swing asks to select is split into runs of selectable rows before it
 * reaches the default model. syncSelection copies a second table's selection onto all data rows
 * that share a module id, and it bypasses that filter. The firmware is fetched from the supplier
 * on each check, so the selectable set follows whatever file is current at call time.
 */
package unnamed;

import java.util.function.Supplier;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;

import com.renlalio.comm.data.FirmwareFile;

public class FilteredSelectionModel extends DefaultListSelectionModel {
    /**
     * Its model must be a FirmwareTableModel, and the indices this selection model holds are rows
     * of that table.
     */
    private JTable dataTable;
    /**
     * Its model must be a ModuleTableModel; while it has no rows, nothing is selectable.
     */
    private JTable viewTable;
    private Supplier<FirmwareFile> firmwareSupplier;

    FilteredSelectionModel(JTable dataTable, JTable viewTable, Supplier<FirmwareFile> firmwareSupplier) {
        this.dataTable = dataTable;
        this.viewTable = viewTable;
        this.firmwareSupplier = firmwareSupplier;
    }

    public void addSelectionInterval(int index0, int index1) {
        selectRange(index0, index1, false);
    }

    /**
     * Replaces the selection only when the range holds at least one selectable row; otherwise the
     * old selection stays as it was.
     */
    public void setSelectionInterval(int index0, int index1) {
        selectRange(index0, index1, true);
    }

    // Selects only the selectable rows of the range, one contiguous run at a time
    private void selectRange(int from, int to, boolean select) {
        // Bounds are kept ascending, and the scan starts at the `to` end and moves toward `from`,
        // so index and step pick which bound shrinks. Example: from 2, to 6, with rows 3, 4 and 6
        // selectable, gives set(6,6), then add(3,4), and the loop ends once row 2 is skipped.
        int[] bounds = {from, to};
        int index = 1;
        int step = 1;
        if (from > to) {
            bounds = new int[]{to, from};
            index = 0;
            step = -1;
        }
        while (bounds[0] <= bounds[1]) {
            while (bounds[0] <= bounds[1] && !isSelectable(bounds[index])) {
                bounds[index] -= step;
            }
            if (bounds[0] <= bounds[1]) {
                // anchor is the run's end nearest `to`; the loop below extends the run toward
                // `from`.
                int anchor = bounds[index];
                while (bounds[0] <= bounds[1] && isSelectable(bounds[index])) {
                    bounds[index] -= step;
                }
                // The scan stops one row past the run, so stepping back gives the run's far end.
                int edge = bounds[index] + step;
                if (select) {
                    super.setSelectionInterval(edge, anchor);
                    // Only the first run replaces the old selection; later runs are added to it.
                    select = false;
                } else {
                    super.addSelectionInterval(edge, anchor);
                }
            }
        }
    }

    /**
     * A negative from does nothing. Each view row in [from, to] copies its selected state to every
     * data row with the same module id, through the superclass, so rows the firmware does not
     * support are changed too.
     */
    void syncSelection(int from, int to) {
        if (from >= 0) {
            FirmwareTableModel firmwareModel = (FirmwareTableModel) dataTable.getModel();
            ModuleTableModel moduleModel = (ModuleTableModel) viewTable.getModel();
            int rowCount = firmwareModel.getRowCount();
            for (int row = from; row <= to; ++row) {
                int moduleId = moduleModel.moduleIdAt(row);
                boolean rowSelected = viewTable.isRowSelected(row);
                for (int candidate = 0; candidate < rowCount; ++candidate) {
                    if (firmwareModel.getRow(candidate).getModuleId() != moduleId) continue;
                    if (rowSelected) {
                        super.addSelectionInterval(candidate, candidate);
                        continue;
                    }
                    super.removeSelectionInterval(candidate, candidate);
                }
            }
        }
    }

    void selectMatching() {
        // Each upgradable row passes through the filtered add, so rows the firmware does not
        // support stay unselected.
        this.clearSelection();
        ((FirmwareTableModel) dataTable.getModel()).getUpgradableRows().forEach(integer -> this.addSelectionInterval(integer, integer));
    }

    boolean isSelectable(int row) {
        // The module id is read before the other checks, so row must be a valid index.
        int moduleId = ((FirmwareTableModel) dataTable.getModel()).getRow(row).getModuleId();
        FirmwareFile firmware = this.firmwareSupplier.get();
        return this.viewTable.getRowCount() > 0 && firmware != null && firmware.supports(moduleId);
    }

    public int countSelectable() {
        int count = 0;
        FirmwareFile firmware = this.firmwareSupplier.get();
        // Applies the same test as isSelectable, so the count is zero when there is no firmware
        // file or the view table is empty.
        if (firmware != null && this.viewTable.getRowCount() > 0) {
            FirmwareTableModel firmwareModel = (FirmwareTableModel) this.dataTable.getModel();
            int rowCount = firmwareModel.getRowCount();
            for (int index = 0; index < rowCount; ++index) {
                if (!firmware.supports(firmwareModel.getRow(index).getModuleId())) continue;
                ++count;
            }
        }
        return count;
    }
}
