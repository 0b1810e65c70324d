package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

/**
 * The schedule table of the console: one row a schedule with its name and the distribution of its
 * planned starts over the week, which {@link WeekDistributionRenderer} draws.
 */
class ScheduleTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<Schedule> rows;

	ScheduleTableModel(List<Schedule> rows) {
		this.rows = rows;
	}

	Schedule getRow(int row) {
		return rows.get(row);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Schedule schedule = rows.get(row);
		if (column == 0) {
			return schedule.getName();
		}
		SchedulePeriod[] periods = schedule.getPeriods();
		return DistributionChartPainter.countStarts(periods == null ? Collections.emptyList() : Arrays.asList(periods));
	}
}
