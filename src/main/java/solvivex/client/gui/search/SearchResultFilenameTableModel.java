package solvivex.client.gui.search;

import solvivex.i18n.I18n;
import solvivex.messenger.message.SearchFileName;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table Model for filename search results.
 */
public class SearchResultFilenameTableModel extends AbstractTableModel {
	/**
	 * Name of columns.
	 */
	private static final String[] COLUMN_NAMES = { I18n.getString("SearchResultFilenameTableModel.0"),
			I18n.getString("SearchResultFilenameTableModel.1") };

	/**
	 * Class types of columns.
	 */
	private static final Class[] COLUMN_CLASSES = { String.class, Integer.class };

	/**
	 * Search result.
	 */
	private List<SearchFileName> result;

	/**
	 * Constructor of table model.
	 * 
	 * @param result
	 *            search result
	 */
	public SearchResultFilenameTableModel(List<SearchFileName> result) {
		this.result = result;
	}

	/**
	 * Returns number of rows.
	 * 
	 * @return number of rows
	 */
	public int getRowCount() {
		// A null list is shown as an empty table rather than throwing.
		if (result == null) {
			return 0;
		} else {
			return result.size();
		}
	}

	/**
	 * Returns number of columns.
	 * 
	 * @return number of columns
	 */
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	/**
	 * Returns class type of column.
	 * 
	 * @param columnIndex
	 *            index of column
	 */
	public Class<?> getColumnClass(int columnIndex) {
		// The column must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
		return COLUMN_CLASSES[columnIndex];
	}

	/**
	 * Returns name of column.
	 * 
	 * @param column
	 *            index of column
	 */
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * Returns value of the cell.
	 * 
	 * @param rowIndex
	 *            index of row
	 * @param columnIndex
	 *            index of column
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (result == null) {
			return null;
		}

		SearchFileName filename = result.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return filename.name;
		case 1:
			// The count is boxed as an Integer to match the Integer column class, so the table
			// treats it as a number and not as text.
			return filename.count;
		}
		// Columns past 1 give null.
		return null;
	}
}
