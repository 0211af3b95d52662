/*
 * Renders module-table cells with the dialog's shading, and draws rows that the
 * FilteredSelectionModel reports as unselectable as disabled.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JTable;

@SuppressWarnings("serial")
    class ModuleCellRenderer extends FirmwareUpgradeDialog.ShadedCellRenderer
    {
        ModuleCellRenderer(FirmwareUpgradeDialog dialog)
        {
            // ShadedCellRenderer is an inner class, so the dialog instance must qualify the
            // superclass constructor call.
            dialog.super();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean state, boolean focused, int row, int col)
        {
            Component comp = super.getTableCellRendererComponent(table, obj, state, false, row, col);
            setEnabled(((FilteredSelectionModel)table.getSelectionModel()).isSelectable(row));

            return comp;
        }
    }
