/*
 * Renders the status column centered, colors each cell by its value and selection, and draws
 * unselectable rows as disabled.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import com.renlalio.comm.data.ModuleEntry;

@SuppressWarnings("serial")
    class StatusCellRenderer extends FirmwareUpgradeDialog.ShadedCellRenderer
    {
        private Color darkGreen = Color.green.darker();

        StatusCellRenderer(FirmwareUpgradeDialog dialog)
        {
            dialog.super();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean selected, boolean focused, int row, int col)
        {
            Component comp = super.getTableCellRendererComponent(table, obj, selected, false, row, col);
            ((JLabel)comp).setHorizontalAlignment(SwingConstants.CENTER);
            // Row 0 of the color table is for selected cells and row 1 for unselected ones; the
            // columns are SUCCEEDED, FAILED and anything else. For example, an unselected FAILED
            // cell is red and an unselected cell with any other value is black.
            setForeground(new Color[][] {{Color.green, Color.red, Color.white}, {darkGreen, Color.red, Color.black}}
                                    [selected ? 0 : 1][obj == ModuleEntry.State.SUCCEEDED ? 0 : obj == ModuleEntry.State.FAILED ? 1 : 2]);
            setEnabled(((FilteredSelectionModel)table.getSelectionModel()).isSelectable(row));

            return comp;
        }
    }
