/*
 * Table model for a two-column list of shared directories: column 0 is the editable recursive
 * flag, rendered as a checkbox because its class is Boolean, and column 1 is the read-only
 * directory. Rows are clones of the added SharedDirectory objects, so toggling a checkbox changes
 * only the copy until getSharedDirectories hands the list back. Each mutator fires the matching
 * table event so an attached JTable stays in step.
 */
package solvivex.client.gui.preference;

import solvivex.core.service.filelist.shared.SharedDirectory;
import solvivex.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DirectoryTableModel extends AbstractTableModel
{

	private List<SharedDirectory> shownDirectories;
	
	public DirectoryTableModel()
	{
		shownDirectories = new ArrayList<SharedDirectory>();
	}
	
	public void clear()
	{
		shownDirectories.clear();
		fireTableDataChanged();
	}
	
	public void addSharedDirectory(SharedDirectory sharedDirectory)
	{
		// Cloned so the caller's object is not changed by edits; the row is appended, so after
		// adding, its index is size() - 1.
		shownDirectories.add(sharedDirectory.clone());
		fireTableRowsInserted(size() - 1, size() - 1);
	}
	
	public void removeSharedDirectory(int index)
	{
		shownDirectories.remove(index);
		fireTableRowsDeleted(index, index);
	}
	
	public int size()
	{
		return shownDirectories.size();
	}
	
	public SharedDirectory getSharedDirectory(int index)
	{
		return shownDirectories.get(index);
	}
	
	/**
	 * Returns the stored copies themselves, in row order, not fresh clones.
	 */
	public SharedDirectory[] getSharedDirectories()
	{
		SharedDirectory[] result = new SharedDirectory[shownDirectories.size()];
		
		int size = shownDirectories.size();
		for(int index = 0; index < size; index++)
		{
			result[index] = shownDirectories.get(index);
		}
		
		return result;
	}
	
	public int getRowCount()
	{
		return shownDirectories.size();
	}

	public int getColumnCount()
	{
		return 2;
	}
	
	@Override
	public String getColumnName(int columnIndex)
	{
		String header[] = {	I18n.getString("DirectoryTableModel.0"),
							I18n.getString("DirectoryTableModel.1"),};
		return header[columnIndex];
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		Class[] headerClass = new Class[] { Boolean.class, String.class };
		
		return headerClass[columnIndex];
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		if(columnIndex == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		SharedDirectory shownDirectory = shownDirectories.get(rowIndex);
		
		return (columnIndex==1)?shownDirectory.getDirectory():shownDirectory.isRecursive();
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		// Only column 0 is editable, so every edit JTable passes here is the recursive flag and
		// aValue is a Boolean.
		shownDirectories.get(rowIndex).setRecursive((Boolean)aValue);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

}
