package solvivex.client.gui.search;

import solvivex.i18n.I18n;
import solvivex.messenger.message.SearchResultFile;

import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Search result table model.
 */
public class SearchResultTableModel extends AbstractTableModel {
	/**
	 * Name of columns.
	 */
	private static final String[] columnNames = { I18n.getString("SearchResultTableModel.0"),
			I18n.getString("SearchResultTableModel.1"), I18n.getString("SearchResultTableModel.2"),
			I18n.getString("SearchResultTableModel.3"), I18n.getString("SearchResultTableModel.4") };

	/**
	 * Classes of columns.
	 */
	private static final Class[] columnClasses = { String.class, Long.class, Integer.class, String.class, Date.class };

	/**
	 * Files.
	 */
	private List<SearchResultFile> files;

	/**
	 * Add files.
	 * 
	 * @param resultFileList
	 *            file list
	 */
	public void addFiles(List<SearchResultFile> resultFileList) {
		// Any earlier list is replaced, not appended to, and the caller's list is kept as is.
		files = resultFileList;
	}

	/**
	 * Returns name of the specified column.
	 * 
	 * @param column
	 *            index of column
	 */
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/**
	 * Returns class of the specified column.
	 * 
	 * @param columnIndex
	 *            index of column
	 */
	public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	/**
	 * Returns number of rows.
	 * 
	 * @return number of rows
	 */
	public int getRowCount() {
		if (files == null) {
			return 0;
		} else {
			return files.size();
		}
	}

	/**
	 * Returns number of columns.
	 * 
	 * @return number of columns
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Returns value of the cell; column -1 returns the whole result file.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// This matches getRowCount, which reports no rows while no files are set.
		if (files == null) {
			return null;
		}

		SearchResultFile resultFile = files.get(rowIndex);

		switch (columnIndex) {
		// -1 is not a visible column; SearchResultPanel uses it to get the whole record for a row.
		case -1:
			return resultFile;
		case 0:
			return resultFile.name;
		case 1:
			// The Long column class sends this value to SizeRenderer in SearchResultPanel.
			return resultFile.length;
		case 2:
			return resultFile.availability;
		case 3:
			return resultFile.key;
		case 4:
			// The date is held as milliseconds since the epoch, which is what the Date(long)
			// constructor expects.
			return new Date(resultFile.date);
		}
		// Columns past 4 give null.
		return null;
	}
}
