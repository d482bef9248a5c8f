package solvivex.client.gui.search;

import solvivex.client.gui.util.Rating;
import solvivex.i18n.I18n;
import solvivex.messenger.message.SearchComments;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table Model for search result comments.
 */
public class SearchResultCommentTableModel extends AbstractTableModel {
	/**
	 * Name of columns.
	 */
	private static final String[] COLUMN_NAMES = { I18n.getString("SearchResultCommentTableModel.0"),
			I18n.getString("SearchResultCommentTableModel.1"), I18n.getString("SearchResultCommentTableModel.2") };

	/**
	 * Class types of columns.
	 */
	private static final Class[] COLUMN_CLASSES = { String.class, String.class, String.class };

	/**
	 * Search result.
	 */
	private List<SearchComments> result;

	/**
	 * Constructor of table model.
	 * 
	 * @param result
	 *            search result
	 */
	public SearchResultCommentTableModel(List<SearchComments> result) {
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
	 * Returns name of column.
	 * 
	 * @param column
	 *            index of column
	 */
	public String getColumnName(int column) {
		// The column must be 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
		return COLUMN_NAMES[column];
	}

	/**
	 * Returns class of column.
	 * 
	 * @param columnIndex
	 *            index of column
	 */
	public Class<?> getColumnClass(int columnIndex) {
		return COLUMN_CLASSES[columnIndex];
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
		// This matches getRowCount, which reports no rows for a null list.
		if (result == null) {
			return null;
		}

		SearchComments comments = result.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return comments.client;
		case 1:
			// The rating is shown as text from Rating, which is why every column class is String.
			return Rating.getName(comments.rating);
		case 2:
			return comments.comment;
		}
		// Columns past 2 give null.
		return null;
	}
}
