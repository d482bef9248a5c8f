/*
 * Swing table model over a list of SharedFile objects with seven columns: name, length, comment,
 * rating name, key, requests and uploads, matching the order of columnNames and columnClasses. The
 * list is held by reference, so removeSharedFiles and updateSharedFiles change the very list given
 * to setSharedFiles, and each of these three methods fires a full data-changed event. Column index
 * -1 returns the whole SharedFile, which the panel uses to reach the object behind a row.
 */
package solvivex.client.gui.shared;

import solvivex.client.gui.util.Rating;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.SharedFile;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of shared files table. Holds an ordered pool of
 * {@link SharedFile} structures, and translates to the table model central
 * methods
 * 
 */
public class SharedFileTableModel extends AbstractTableModel {
	/**
	 * column names. List of all column names, order is important here
	 */
	private static final String[] columnNames = new String[] {
			I18n.getString("SharedFileTableModel.0"), //$NON-NLS-1$
			I18n.getString("SharedFileTableModel.1"), //$NON-NLS-1$
			I18n.getString("SharedFileTableModel.2"), //$NON-NLS-1$
			I18n.getString("SharedFileTableModel.3"), I18n.getString("SharedFileTableModel.4"), //$NON-NLS-1$ //$NON-NLS-2$
			I18n.getString("SharedFileTableModel.5"), I18n.getString("SharedFileTableModel.6") }; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * column classes for rendering spec.
	 */
	private static final Class<?>[] columnClasses = new Class<?>[] {
			String.class, Long.class, String.class, String.class, String.class, Integer.class, Integer.class };
	/**
	 * This is null until setSharedFiles is called, and every reader treats null as an empty table.
	 */
	private List<SharedFile> sharedFiles;
	
	public List<SharedFile> getSharedFiles() {
		return sharedFiles;
	}

	public void setSharedFiles(final List<SharedFile> sharedFiles) {
		this.sharedFiles = sharedFiles;
		fireTableDataChanged();
	}

	public int getRowCount() {
		if (sharedFiles == null) {
			return 0;
		}
		return sharedFiles.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public Object getValueAt(final int rowIndex, final int columnIndex) {
		if (sharedFiles == null) {
			// if no sharedfiles list
			return null;
		}
		final SharedFile sharedFile = sharedFiles.get(rowIndex);

		if (columnIndex == -1) {
			// user asked for the whole sharedFile structure
			return sharedFile;
		} else {
			// anything else
			if (columnIndex == 0) {
				return sharedFile.name;
			} else if (columnIndex == 1) {
				// The length is boxed to Long to match columnClasses[1], which the panel's Long
				// renderer picks up.
				return sharedFile.length;
			} else if (columnIndex == 2) {
				return sharedFile.comment;
			} else if (columnIndex == 3) {
				// The stored rating index is turned into its display name here, matching the
				// String class declared for column 3.
				return Rating.getName(sharedFile.rating);
			} else if (columnIndex == 4) {
				return sharedFile.key;
			} else if (columnIndex == 5) {
				return sharedFile.requests;
			} else if (columnIndex == 6) {
				return sharedFile.uploads;
			} else {
				return null;
			}
		}
	}

	@Override
	public String getColumnName(final int column) {
		// Both lookups throw ArrayIndexOutOfBoundsException for an index outside 0..6, including
		// the -1 that getValueAt accepts.
		return columnNames[column];
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return columnClasses[columnIndex];
	}

	public void removeSharedFiles(final List<SharedFile> sharedFilesList) {
		if (sharedFiles == null) {
			return;
		}
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
		// different value leaves the list untouched while the change event still fires.
		if (Boolean.parseBoolean(Configuration
				.getProperty("client.only"))) { //$NON-NLS-1$
			for (final SharedFile sf : sharedFilesList) {
				sharedFiles.remove(sf);
			}
		}
		fireTableDataChanged();
	}

	public void updateSharedFiles(final List<SharedFile> sharedFilesList) {
		if (sharedFiles == null) {
			return;
		}
		if (Boolean.parseBoolean(Configuration
				.getProperty("client.only"))) { //$NON-NLS-1$
			for (final SharedFile sf : sharedFilesList) {
				// Matching relies on SharedFile equality. An equal entry is replaced at its own
				// index; otherwise the file is appended at the end.
				if (sharedFiles.contains(sf)) {
					final int index = sharedFiles.indexOf(sf);
					sharedFiles.set(index, sf);
				} else {
					sharedFiles.add(sf);
				}
			}
		}
		fireTableDataChanged();
	}
}
