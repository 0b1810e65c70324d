/*
 * Renders cells of a schedule table: an ArrayList value becomes a bar chart image of the planned
 * starts, and any other value becomes plain text. One label instance is reused for every cell, so
 * each branch resets the icon, text, alignment and tooltip the other may have left.
 * DistributionChartPainter draws the chart at the cell's size minus a margin. The row's active
 * flag from ScheduleTableModel is passed in as the pending state.
 */
package welroren.secsignerext;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Renders the distribution of planned starts over the week as an image.
 */
class WeekDistributionRenderer extends JLabel implements TableCellRenderer {

	public WeekDistributionRenderer() {
        super();
        setOpaque(true);
        setIconTextGap(0);
        setBorder(null);
        setFont(new Font("Dialog", Font.PLAIN, 12));
        setHorizontalTextPosition(SwingConstants.LEFT);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
        // Background follows the table's selection colours; the opacity set in the constructor
        // makes the colour visible.
        if (isSelected) {
            setBackground(table.getSelectionBackground());
        } else {
            setBackground(table.getBackground());
        }		
		if (value instanceof ArrayList) {
			// Element types are not checked, and the table model must be a ScheduleTableModel or
			// the cast below throws.
			ArrayList<Integer> list = (ArrayList<Integer>) value;
			int rowNr = row;
			ScheduleTableModel scheduleTable = (ScheduleTableModel) table
					.getModel();
			Boolean pending = scheduleTable.getRow(rowNr).getActive();
			boolean isPending = Boolean.TRUE.equals(pending);	
			TableColumnModel columnModel = table.getColumnModel();
			// Subtracting 4 and 5 pixels means a 104 by 25 cell gets a 100 by 20 chart. A new
			// image is created each time the cell is rendered.
			int columnWidth = columnModel.getColumn(column).getWidth() - 4;
			int rowHeight = table.getRowHeight(row) - 5;
			Image barChart = DistributionChartPainter.createChart(columnWidth, rowHeight, list, isPending);
			setIcon(new ImageIcon(barChart));
            setText(null);
            setHorizontalAlignment(SwingConstants.CENTER);
            setToolTipText("Verteilung der geplanten Starts über die Woche");
		}
		else {
			
			// A null value shows a single space, which is also used as the tooltip.
			String txt = value != null ? value.toString()
					: " ";
	        setIcon(null);
	        setHorizontalAlignment(SwingConstants.LEADING);
	        setText(txt);
	        setToolTipText(txt);				
		}

        /* Antwort zurückgeben */
        return this;		
	}

}
