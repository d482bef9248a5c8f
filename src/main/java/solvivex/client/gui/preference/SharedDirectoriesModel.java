package solvivex.client.gui.preference;

import solvivex.core.service.filelist.shared.SharedDirectory;
import solvivex.i18n.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Model with the directories currently in the shared directories list. For each
 * one, it is also stored whether recursive is checked.
 * 
 */
public class SharedDirectoriesModel implements TableModel {
	/**
	 * Titles by column index; order must match COLUMN_CLASSES and the cases in getValueAt and
	 * setValueAt.
	 */
	private static final String[] COLUMN_NAMES = {
			I18n.getString("SharedDirectoriesModel.0"), //$NON-NLS-1$
			I18n.getString("SharedDirectoriesModel.1") }; //$NON-NLS-1$

	/**
	 * Boolean for column 1 makes JTable show and edit that column as a check box. String for
	 * column 0 lets the panel's String editor handle the directory column.
	 */
	private static final Class[] COLUMN_CLASSES = { String.class, Boolean.class };

	/**
	 * List of listeners that are to be notified.
	 */
	private List<TableModelListener> listeners;

	/**
	 * Directories in the shared directories list.
	 */
	private List<String> directories;

	/**
	 * Recursive property for the corresponding directories in the directory
	 * list.
	 */
	private List<Boolean> recursives;

	/**
	 * Creates a new empty SharedDirectoriesModel.
	 */
	public SharedDirectoriesModel() {
		listeners = new ArrayList<TableModelListener>();
		directories = new ArrayList<String>();
		recursives = new ArrayList<Boolean>();
	}

	/**
	 * Copies the content of sharedDirectories into the model.
	 * 
	 * @param sharedDirectories
	 *            List of SharedDirectory objects to be set in the model.
	 */
	public void setSharedDirectories(List<SharedDirectory> sharedDirectories) {
		// Replaces the whole content but fires no event. The panel calls this before the JTable is
		// built, so the table reads the rows when it is created. Both lists are cleared together
		// so they stay the same length.
		directories.clear();
		recursives.clear();

		for (SharedDirectory sharedDirectory : sharedDirectories) {
			directories.add(sharedDirectory.getDirectory());
			recursives.add(sharedDirectory.isRecursive());
		}
	}

	/**
	 * Get a synchronized copy of a List containing the SharedDirectory objects
	 * in this model.
	 * 
	 * @return List containing SharedDirectory objects.
	 */
	public List<SharedDirectory> getSharedDirectories() {
		// Builds a new list on each call, so later edits in the model do not show up in a list
		// already returned. Rows pair by index, e.g. directories[2] with recursives[2].
		List<SharedDirectory> result = Collections
				.synchronizedList(new ArrayList<SharedDirectory>(directories
						.size()));
		int directoryCount = directories.size();

		for (int directoryIndex = 0; directoryIndex < directoryCount; directoryIndex++) {
			result.add(new SharedDirectory(directories.get(directoryIndex),
					recursives.get(directoryIndex)));
		}

		return result;
	}

	/**
	 * Adds a new shared directory to the list.
	 * 
	 * @param sharedDirectory
	 *            Shared directory to be added.
	 * @param recursive
	 *            Value of the recursive field.
	 */
	public void addSharedDirectory(String sharedDirectory, boolean recursive) {
		// Both lists grow together, so the new row has index size() - 1 in either. The event fires
		// only after both adds, so listeners never see half a row.
		directories.add(sharedDirectory);
		recursives.add(recursive);
		fireRowAdded(directories.size() - 1);
	}

	/**
	 * Deletes the shared directory at index position.
	 * 
	 * @param index
	 *            Position of the shared directory to be deleted in the list.
	 */
	public void deleteSharedDirectory(int index) {
		// The index must be in range or List.remove throws. Both lists shrink before the event, so
		// the row count listeners read already excludes the deleted row.
		directories.remove(index);
		recursives.remove(index);
		fireRowDeleted(index);
	}

	/**
	 * Sets the shared directory in index to sharedDirectory.
	 * 
	 * @param index
	 *            Position of the shared directory to be set.
	 * @param sharedDirectory
	 *            New value of the shared directory.
	 */
	public void setSharedDirectory(int index, String sharedDirectory) {
		directories.set(index, sharedDirectory);
		fireRowUpdated(index);
	}

	/**
	 * Checks whether the directory is already in the list.
	 * 
	 * @param directory
	 *            The directory to look for.
	 */
	public boolean contains(String directory) {
		// Exact string match: "/a" and "/a/" count as different directories.
		return directories.contains(directory);
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return COLUMN_CLASSES.length;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int columnIndex) {
		return COLUMN_CLASSES[columnIndex];
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return directories.size();
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		switch (column) {
		case 0:
			return directories.get(row);
		case 1:
			return recursives.get(row);
		}

		// Any column other than 0 or 1 yields null.
		return null;
	}

	/**
	 * Everything is editable.
	 * 
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	/**
	 * Sets the value of the specified field (row, column).
	 * 
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// The value is cast to the column class: column 0 needs a String and column 1 a Boolean,
		// or a ClassCastException follows. Other columns are ignored.
		switch (columnIndex) {
		case 0:
			directories.set(rowIndex, (String) aValue);
			break;
		case 1:
			recursives.set(rowIndex, (Boolean) aValue);
			break;
		}
	}

	/**
	 * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void addTableModelListener(TableModelListener tableModelListener) {
		listeners.add(tableModelListener);
	}

	/**
	 * @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void removeTableModelListener(TableModelListener tableModelListener) {
		listeners.remove(tableModelListener);
	}

	/**
	 * Fires a table model event to all table model listeners.
	 * 
	 * @param tableModelEvent
	 *            Table model event to be fired.
	 */
	private void fireEvent(TableModelEvent tableModelEvent) {
		for (TableModelListener tableModelListener : listeners) {
			tableModelListener.tableChanged(tableModelEvent);
		}
	}

	/**
	 * Creates and fires a TableModelEvent that signalizes that a new row has
	 * been added in position row.
	 * 
	 * @param row
	 *            Position of the new row.
	 */
	private void fireRowAdded(int row) {
		TableModelEvent tableModelEvent = new TableModelEvent(this, row, row,
				0, TableModelEvent.INSERT);
		fireEvent(tableModelEvent);
	}

	/**
	 * Creates and fires a TableModelEvent that signalizes that the row at
	 * position row has been updated.
	 * 
	 * @param row
	 *            Position of the updated row.
	 */
	private void fireRowUpdated(int row) {
		TableModelEvent tableModelEvent = new TableModelEvent(this, row, row,
				0, TableModelEvent.UPDATE);
		fireEvent(tableModelEvent);
	}

	/**
	 * Creates and fires a TableModelEvent that signalizes that the row at
	 * position row has been deleted.
	 * 
	 * @param row
	 *            Position of the deleted row.
	 */
	private void fireRowDeleted(int row) {
		TableModelEvent tableModelEvent = new TableModelEvent(this, row, row,
				0, TableModelEvent.DELETE);
		fireEvent(tableModelEvent);
	}
}
