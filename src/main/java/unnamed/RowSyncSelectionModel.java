/*
 * Selection model for the port table that lets only rows accepted by isRowLocked be selected, and
 * that can mirror selections made in a module table. Both public selection calls go through
 * updateRange, which splits a range into runs of accepted rows. syncSelection calls the superclass
 * methods directly, so mirrored rows are not filtered. configSupplier is read on each check, so
 * the current firmware file always decides.
 */
package unnamed;

import java.util.function.Supplier;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;

import com.renlalio.comm.data.FirmwareFile;

public class RowSyncSelectionModel extends DefaultListSelectionModel {
    private JTable portTable;
    private JTable rowTable;
    private Supplier<FirmwareFile> configSupplier;

    RowSyncSelectionModel(JTable portTable, JTable rowTable, Supplier<FirmwareFile> configSupplier) {
        this.portTable = portTable;
        this.rowTable = rowTable;
        this.configSupplier = configSupplier;
    }

    public void addSelectionInterval(int i0, int i1) {
        updateRange(i0,i1,false);
    }

    public void setSelectionInterval(int i0, int i1) {
        updateRange(i0,i1,true);
    }

    // Selects only the contiguous runs of rows accepted by isRowLocked, walking from the lead end
    private void updateRange(int i0, int i1, boolean clearsSelection) {
        // Take (2, 7) with rows 4 and 7 rejected: 7 is skipped, run 6..5 is set as 5..6, 4 is
        // skipped, and run 3..2 is added as 2..3. If no row is accepted, the selection is left
        // unchanged even for a set.
        int sw, s[]={i0, i1}, dir=1, p=1;
        if (i0>i1) {s[0]=i1; s[1]=i0; dir=-1; p=0;}

        while (s[0]<=s[1]) {
            while ((s[0]<=s[1]) && !isRowLocked(s[p])) {
                s[p]-=dir;
            }

            if (s[0]<=s[1]) {
                sw=s[p];
                while ((s[0]<=s[1]) && isRowLocked(s[p]))
                    s[p]-=dir;

                if (clearsSelection) {
                    super.setSelectionInterval(s[p]+dir, sw);
                    clearsSelection=false;
                } else {
                    super.addSelectionInterval(s[p] +dir,sw);
                }
            }
        }
    }

    /**
     * Mirrors rows from..to of the module table: every port row with the same module id is
     * selected or deselected like that row, bypassing isRowLocked. A negative from does nothing.
     */
    void syncSelection(int from, int to) {
        if (from>=0) {
            FirmwareTableModel tableModel = (FirmwareTableModel) portTable.getModel();
            ModuleTableModel rowModel = (ModuleTableModel) rowTable.getModel();
            int rowCount=tableModel.getRowCount();

            for (int row=from; row<=to; ++row) {
                int moduleId=rowModel.moduleIdAt(row);
                boolean rowSelected=rowTable.isRowSelected(row);

                for (int i=0; i<rowCount; ++i) {
                    if (tableModel.getRow(i).getModuleId()==moduleId) {
                        if (rowSelected) super.addSelectionInterval(i,i);
                        else super.removeSelectionInterval(i,i);
                    }
                }
            }
        }
    }

    /**
     * Goes through the overridden addSelectionInterval, so only accepted upgradable rows end up
     * selected.
     */
    void reselectRows() {
        clearSelection();
        ((FirmwareTableModel) portTable.getModel()).getUpgradableRows().forEach(
                row->addSelectionInterval(row,row));
    }

    boolean isRowLocked(int row) {
        int moduleId=((FirmwareTableModel) portTable.getModel()).getRow(row).getModuleId();
        FirmwareFile filter = configSupplier.get();

        // False whenever the module table is empty or no firmware file is supplied.
        return (rowTable.getRowCount()>0 && filter!=null) && filter.supports(moduleId);
    }

    /**
     * Counts the rows isRowLocked would accept, under the same conditions.
     */
    public int countLockedRows() {
        int count = 0;
        FirmwareFile filter = configSupplier.get();

        if (filter!=null && rowTable.getRowCount()>0) {
            FirmwareTableModel ports = (FirmwareTableModel) portTable.getModel();
            int rowCount = ports.getRowCount();

            for (int row = 0; row < rowCount; ++row) {
                if (filter.supports(ports.getRow(row).getModuleId()))
                    ++count;
            }
        }

        return count;
    }
}
