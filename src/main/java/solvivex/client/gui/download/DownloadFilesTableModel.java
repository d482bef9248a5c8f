/*
 * Holds the DownloadFile list shown by the download panel, in seven columns whose names and
 * classes come from two parallel arrays. The list is null until setDownloads is called; until then
 * the row count is 0, reads return null and the mutators return false or do nothing. The add,
 * update, remove and block-update methods find rows by DownloadFile equality and fire the matching
 * row events. Add and remove change the list only when the client.only property is true; otherwise
 * they fire a full refresh.
 */
package solvivex.client.gui.download;

import solvivex.client.gui.util.Transfer;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.BlockUpdate;
import solvivex.messenger.message.DownloadFile;
import solvivex.messenger.message.FreenetFileBlockUpdate;

import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DownloadFilesTableModel extends AbstractTableModel {
	/**
	 * Index i in columnNames and index i in columnClasses describe the same column, so both arrays
	 * must keep the same order and length.
	 */
	private static final String[] columnNames = {
		I18n.getString("DownloadFilesTableModel.0"),	//$NON-NLS-1$
		I18n.getString("DownloadFilesTableModel.1"),	//$NON-NLS-1$
		I18n.getString("DownloadFilesTableModel.2"),	//$NON-NLS-1$
		I18n.getString("DownloadFilesTableModel.3"),	//$NON-NLS-1$
		I18n.getString("DownloadFilesTableModel.7"),	//$NON-NLS-1$
		I18n.getString("DownloadFilesTableModel.8"),	//$NON-NLS-1$
		I18n.getString("DownloadFilesTableModel.9"),};	//$NON-NLS-1$
	private static final Class[] columnClasses = {
		String.class,
		Long.class,
		DownloadFile.class,
		String.class,
		Transfer.class,
		Integer.class,
		Date.class,};

	private List<DownloadFile> downloads;

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		if (downloads == null) return 0;
		return downloads.size();
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the name column is editable, which is why setValueAt writes the name without
		// checking the column.
		if (columnIndex == 0) return true; // File name
		return false;
	}

	public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (downloads == null) return null;

		DownloadFile download = downloads.get(rowIndex);

		switch (columnIndex) {
		// Index -1 is not a visible column; the panel uses it to reach the whole DownloadFile.
		// Column 2 also returns the object, so that column gets the progress-bar renderer.
		case -1:
			return download;
		case 0:
			return download.name;
		case 1:
			return download.size;
		case 2:
			return download;
		case 3:
			if (download.fileStatus == (FileStatus.complete)) {
				return I18n.getString("DownloadFilesTableModel.4");
			} else if (download.fileStatus == (FileStatus.deactivated)) {
				return I18n.getString("DownloadFilesTableModel.5");
			} else if (download.fileStatus == (FileStatus.error)) {
				return I18n.getString("DownloadFilesTableModel.10");
			} else {
				return I18n.getString("DownloadFilesTableModel.6");
			}
		case 4:
			// A fresh Transfer wrapper is built on every call.
			return new Transfer(download);
		case 5:
			return download.availability;
		case 6:
			return new Date(download.date);
		default:
			return null;
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (downloads == null) return;

		DownloadFile download = downloads.get(rowIndex);

		download.name = (String) aValue;

		fireTableCellUpdated(rowIndex, columnIndex);
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	public void setDownloads(List<DownloadFile> downloads) {
		// Keeps the given list itself, not a copy, and recomputes each percentage before telling
		// the table to refresh.
		this.downloads = downloads;
		for (DownloadFile download : downloads) download.updatePercentage();

		fireTableDataChanged();
	}

	public boolean addDownloads(List<DownloadFile> downloadsAddList) {
		if (downloads == null) return false;

		// In client-only mode each download is appended with its own insert event, and the loop
		// stops with false at the first one already present; downloads added before it stay in the
		// list. In any other mode the list is left unchanged, a full refresh is fired and the
		// result is true.
		if (Boolean.parseBoolean(Configuration.getProperty("client.only"))) {
			for (DownloadFile download : downloadsAddList) {
				if (downloads.contains(download)) return false;

				if (downloads.add(download)) {
					fireTableRowsInserted(downloads.size() - 1, downloads.size() - 1);
				}
			}
		} else {
			fireTableDataChanged();
			return true;
		}
		return true;
	}

	public void downloadBlockUpdate(FreenetFileBlockUpdate blockUpdates) {
		if (downloads == null) return;

		// A probe object built from the ID is used for indexOf, so the lookup depends on
		// DownloadFile equality matching on that ID.
		DownloadFile download = new DownloadFile(blockUpdates.ID_FreenetFile);

		int index = downloads.indexOf(download);

		if (index > -1) {
			download = downloads.get(index);

			for (BlockUpdate blockUpdate : blockUpdates.blockUpdate) {
				// When a block number is at or past the array's end, the array is rebuilt with a
				// ceiling-division count and every entry reset to notAvailable, which clears
				// statuses recorded earlier. For example, size 10 with blockSize 4 gives (9 / 4) +
				// 1 = 3 blocks.
				if (download.blocksStatus.length <= blockUpdate.blockNumber) {
					download.blocksStatus = new BlockStatus[(int)((download.size - 1) / download.blockSize + 1)];
					for (int i = 0; i < download.blocksStatus.length; i++) {
						download.blocksStatus[i] = BlockStatus.notAvailable;
					}
				}
				download.blocksStatus[blockUpdate.blockNumber] = blockUpdate.blockStatus;
			}
			// The percentage is recomputed once, after all block statuses in this update are
			// applied.
			download.updatePercentage();
			download.availability = blockUpdates.availability;
			download.date = blockUpdates.date;

			fireTableRowsUpdated(index, index);
		}
	}

	public boolean downloadUpdate(DownloadFile download) {
		if (downloads == null) return false;

		int index = downloads.indexOf(download);

		if (index > -1) {
			download.updatePercentage();
			// The incoming object replaces the stored one instead of having its fields copied
			// over.
			downloads.set(index, download);
			fireTableRowsUpdated(index, index);
		} else {
			return false;
		}
		return true;
	}

	public boolean removeDownloads(List<DownloadFile> downloadsRemoveList) {
		if (downloads == null) return false;

		if (Boolean.parseBoolean(Configuration.getProperty("client.only"))) {
			// Downloads are removed one at a time, each firing a delete event at its index at that
			// moment. The first one not found returns false, and removals made before it stay.
			for (DownloadFile download : downloadsRemoveList) {
				int index = downloads.indexOf(download);

				if (index > -1) {
					downloads.remove(index);
					fireTableRowsDeleted(index, index);
				} else {
					return false;
				}
			}
		} else {
			fireTableDataChanged();
			return true;
		}
		return true;
	}

}
