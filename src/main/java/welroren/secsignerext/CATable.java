package welroren.secsignerext;

import java.awt.Frame;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A table of business objects (one per row) whose columns are the objects' attributes; when
 * checkable, a first column holds a check box per row. The columns come from the table settings
 * ("&lt;name&gt;.columns" or "&lt;Class&gt;.columns", comma separated) or else from the class's
 * attribute names.
 */
public class CATable extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final JTable table = new JTable();
	private final RowModel model = new RowModel();
	private String[] columns = StringUtil.emptyStrings;
	private Method[] getters = new Method[0];
	private boolean checkable;
	private Frame owner;

	/**
	 * @param name the table's name in the table settings.
	 */
	public CATable(String name) {
		this.name = name;
		setViewportView(this.table);
	}

	/**
	 * @param sortable true lets the user sort the rows by a column.
	 * @throws ServiceException if rowClass cannot be instantiated or has no getter for a column.
	 */
	public void init(Properties tableSettings, Class<? extends BusinessObject> rowClass, Frame owner, boolean sortable) throws ServiceException {
		this.owner = owner;
		String configured = null == tableSettings ? null : tableSettings.getProperty(this.name + ".columns");
		if (null == configured && null != tableSettings) {
			configured = tableSettings.getProperty(rowClass.getSimpleName() + ".columns");
		}
		try {
			this.columns = null != configured ? configured.split("\\s*,\\s*")
					: rowClass.getDeclaredConstructor().newInstance().getDefAttributes();
			this.getters = new Method[this.columns.length];
			for (int i = 0; i < this.columns.length; i++) {
				final String c = this.columns[i];
				this.getters[i] = rowClass.getMethod("get" + Character.toUpperCase(c.charAt(0)) + c.substring(1));
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new ServiceException("Table " + this.name + " cannot show " + rowClass.getSimpleName() + ": " + e.getMessage(), e);
		}
		this.table.setModel(this.model);
		this.table.setAutoCreateRowSorter(sortable);
	}

	public Frame getOwnerFrame() {
		return this.owner;
	}

	public void setSelectionMode(int mode) {
		this.table.setSelectionMode(mode);
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
		this.model.fireTableStructureChanged();
	}

	public void clear() {
		this.model.rows.clear();
		this.model.checked.clear();
		this.model.fireTableDataChanged();
	}

	public void addRows(List<?> rows) {
		for (Object row : rows) {
			this.model.rows.add(row);
			this.model.checked.add(Boolean.FALSE);
		}
		this.model.fireTableDataChanged();
	}

	public void selectRow(int row) {
		final int viewRow = this.table.convertRowIndexToView(row);
		this.table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
	}

	public int getRowCount() {
		return this.model.rows.size();
	}

	public Object getRow(int row) {
		return this.model.rows.get(row);
	}

	/**
	 * Checks the row holding the object (compared with equals); nothing happens if none does.
	 */
	public void check(Object rowObject) {
		final int row = this.model.rows.indexOf(rowObject);
		if (row >= 0) {
			this.model.checked.set(row, Boolean.TRUE);
			this.model.fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * @return a new list of the checked rows' objects, in row order.
	 */
	public List getCheckedRows() {
		final List result = new ArrayList();
		for (int i = 0; i < this.model.rows.size(); i++) {
			if (Boolean.TRUE.equals(this.model.checked.get(i))) {
				result.add(this.model.rows.get(i));
			}
		}
		return result;
	}

	private class RowModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		final List<Object> rows = new ArrayList<Object>();
		final List<Boolean> checked = new ArrayList<Boolean>();

		private int offset() {
			return checkable ? 1 : 0;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length + offset();
		}

		@Override
		public String getColumnName(int column) {
			return column < offset() ? "" : columns[column - offset()];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column < offset() ? Boolean.class : Object.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column < offset();
		}

		@Override
		public Object getValueAt(int row, int column) {
			if (column < offset()) {
				return checked.get(row);
			}
			try {
				return getters[column - offset()].invoke(rows.get(row));
			} catch (ReflectiveOperationException e) {
				Logger.logStackTrace(e);
				return null;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column < offset()) {
				checked.set(row, Boolean.TRUE.equals(value));
				fireTableCellUpdated(row, column);
			}
		}
	}
}
