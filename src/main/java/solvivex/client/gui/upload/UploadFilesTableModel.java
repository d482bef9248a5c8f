/*
 * Table model over a list of UploadFile rows, with five columns described by the parallel arrays
 * COLUMN_NAMES and COLUMN_CLASSES. setUploads stores the caller's list reference. While that
 * reference is null, the table has zero rows and every incremental update is ignored. In
 * client-only mode, add, remove and block updates change the list and fire row-level events.
 * Otherwise they leave the list alone and only fire change events. Block updates recompute the
 * row's percentage in both modes.
 */
package solvivex.client.gui.upload;

import solvivex.client.gui.util.Transfer;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.BlockUpdate;
import solvivex.messenger.message.FreenetFileBlockUpdate;
import solvivex.messenger.message.UploadFile;

import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class UploadFilesTableModel
								extends AbstractTableModel
{
	/**
	 * Both arrays must keep the same length and order, because the column count comes from this
	 * one.
	 */
	private final static String[]	COLUMN_NAMES =
	{
		I18n.getString("UploadFilesTableModel.0"),
		I18n.getString("UploadFilesTableModel.1"),
		I18n.getString("UploadFilesTableModel.2"),
		I18n.getString("UploadFilesTableModel.3"),
		I18n.getString("UploadFilesTableModel.4")
	};
	
	private final static Class[]	COLUMN_CLASSES = new Class[]
	{
		String.class,
		Long.class,
		UploadFile.class,
		Transfer.class,
		Date.class
	};
	
	private List<UploadFile>			uploads;
	
	
	
	
	//*** CONSTRUCTOR
	public UploadFilesTableModel()
	{
		
	}
	
	
	
	
	//*** MODEL
	public int getRowCount()
	{
		if (uploads == null)	return 0;
		else								return uploads.size();
	}
	
	
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}
	
	
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Column indexes outside 0 to 4 throw here.
		return COLUMN_CLASSES[columnIndex];
	}
	
	
	@Override
	public String getColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}
	
	
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (uploads == null)	return null;
		
		UploadFile uploadFile = uploads.get(rowIndex);
		
		switch(columnIndex)
		{
			// Index -1 is not a JTable column. It hands the whole row object to callers that ask
			// for it directly.
			case -1:	return uploadFile;
			case 0:	return uploadFile.name;
			case 1:	return uploadFile.size;
			case 2:	return uploadFile;
			// A new Transfer is built on each call from the current size and percentage.
			case 3:	return new Transfer(uploadFile);
			case 4:	return new Date(uploadFile.date);
			default:	return null;
		}
	}
	
	
	
	
	//*** UPDATE
	public void setUploads(List<UploadFile> uploads)
	{
		this.uploads = uploads;
		// Each row's percentage is computed before the table is told to redraw. A null list throws
		// here.
		for (UploadFile upload : uploads)	upload.updatePercentage();
		
		fireTableDataChanged();
	}
	
	
	public boolean addUploads(UploadFile upload)
	{
		if (uploads == null)	return false;
		
		// parseBoolean is true only for "true" in any case, so a missing or other value selects
		// the branch that only fires events.
		if (Boolean.parseBoolean(Configuration.getProperty("client.only")))
		{
			// Duplicates are detected with UploadFile.equals and reported as false.
			if (uploads.contains(upload))	return false;
			
			if (uploads.add(upload))
				fireTableRowsInserted(uploads.size()-1, uploads.size()-1);
		}
		else
		{
			fireTableDataChanged();
		}
		
		return true;
	}
	
	
	public boolean removeUploads(UploadFile upload)
	{
		if (uploads == null)	return false;
		
		if (Boolean.parseBoolean(Configuration.getProperty("client.only")))
		{
			if (!uploads.contains(upload))	return false;
			
			// The position is looked up before removal so the deleted-row event names the right
			// index.
			int index = uploads.indexOf(upload);
			uploads.remove(index);
			
			fireTableRowsDeleted(index, index);
		}
		else
		{
			fireTableDataChanged();
		}
		
		return true;
	}
	
	
	public void uploadBlockUpdate(FreenetFileBlockUpdate blockUpdates)
	{
		if (uploads == null)	return;
		
		// A probe built from the ID alone is used to find the row, so this relies on
		// UploadFile.equals matching it against the full instance.
		UploadFile upload	= new UploadFile(blockUpdates.ID_FreenetFile);
		int index = uploads.indexOf(upload);
		if (index > -1)
		{
			if (Boolean.parseBoolean(Configuration.getProperty("client.only")))
			{
				upload = uploads.get(index);
				// Each blockNumber indexes blocksStatus directly. A number outside the array
				// throws.
				for (BlockUpdate blockUpdate : blockUpdates.blockUpdate)	upload.blocksStatus[blockUpdate.blockNumber] = blockUpdate.blockStatus;
				upload.date = blockUpdates.date;
			}
			uploads.get(index).updatePercentage();
			
			fireTableRowsUpdated(index, index);
		}
	}
}
