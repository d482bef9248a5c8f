package solvivex.client.gui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a table model sorted by one or more columns. Each column is not sorted,
 * ascending or descending; a click on a column header cycles through the three. Column -1 is
 * passed through, so the models hand out the object of a row.
 */
public class TableSorter extends AbstractTableModel {

	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	private final TableModel tableModel;

	/** Sorted columns with their direction, first set first compared. */
	private final Map<Integer, Integer> sortingColumns = new LinkedHashMap<Integer, Integer>();

	/** Model row of each view row; null when it must be computed again. */
	private Integer[] viewToModel;

	public TableSorter(TableModel tableModel) {
		this.tableModel = tableModel;
		tableModel.addTableModelListener(event -> {
			viewToModel = null;
			if (sortingColumns.isEmpty()) {
				fireTableChanged(new TableModelEvent(this, event.getFirstRow(), event.getLastRow(), event.getColumn(), event.getType()));
			} else {
				fireTableDataChanged();
			}
		});
	}

	public void setTableHeader(final JTableHeader tableHeader) {
		tableHeader.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				int viewColumn = tableHeader.columnAtPoint(mouseEvent.getPoint());
				if (viewColumn >= 0) {
					int column = tableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
					int status = getSortingStatus(column);
					setSortingStatus(column, status == NOT_SORTED ? ASCENDING : status == ASCENDING ? DESCENDING : NOT_SORTED);
				}
			}
		});
	}

	public int getSortingStatus(int column) {
		Integer status = sortingColumns.get(column);
		return status == null ? NOT_SORTED : status;
	}

	/**
	 * Sorts by the column in that direction; the other columns keep theirs.
	 */
	public void setSortingStatus(int column, int status) {
		if (status == NOT_SORTED) {
			sortingColumns.remove(column);
		} else {
			sortingColumns.put(column, status);
		}
		viewToModel = null;
		fireTableDataChanged();
	}

	/**
	 * @return the model row shown at the view row
	 */
	private int modelIndex(int viewRow) {
		if (viewToModel == null || viewToModel.length != tableModel.getRowCount()) {
			Integer[] rows = new Integer[tableModel.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
			// Arrays.sort is stable, so equal rows keep the model's order.
			Arrays.sort(rows, new Comparator<Integer>() {
				public int compare(Integer row1, Integer row2) {
					for (Map.Entry<Integer, Integer> sorting : sortingColumns.entrySet()) {
						int column = sorting.getKey();
						int comparison = compareValues(tableModel.getValueAt(row1, column), tableModel.getValueAt(row2, column));
						if (comparison != 0) {
							return sorting.getValue() * comparison;
						}
					}
					return 0;
				}
			});
			viewToModel = rows;
		}
		return viewToModel[viewRow];
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object value1, Object value2) {
		if (value1 == null || value2 == null) {
			return value1 == value2 ? 0 : value1 == null ? -1 : 1;
		} else if (value1 instanceof String && value2 instanceof String) {
			return Collator.getInstance().compare(value1, value2);
		} else if (value1 instanceof Date && value2 instanceof Date) {
			return ((Date) value1).compareTo((Date) value2);
		} else if (value1 instanceof Comparable && value1.getClass().isInstance(value2)) {
			return ((Comparable) value1).compareTo(value2);
		}
		return value1.toString().compareTo(value2.toString());
	}

	public int getRowCount() {
		return tableModel.getRowCount();
	}

	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return tableModel.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(modelIndex(row), column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return tableModel.isCellEditable(modelIndex(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		tableModel.setValueAt(value, modelIndex(row), column);
	}
}
