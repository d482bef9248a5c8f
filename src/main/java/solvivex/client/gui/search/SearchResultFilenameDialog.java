package solvivex.client.gui.search;

import solvivex.client.gui.util.OkayCancelDialog;
import solvivex.client.gui.util.TableSorter;
import solvivex.i18n.I18n;
import solvivex.messenger.message.SearchFileName;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Dialog that shows search result filenames.
 */
public class SearchResultFilenameDialog extends OkayCancelDialog {
	/**
	 * Constructor of dialog.
	 * 
	 * @param parent
	 *            main frame
	 * @param name
	 *            name of file
	 * @param result
	 *            result to show
	 */
	public SearchResultFilenameDialog(JFrame parent, String name, List<SearchFileName> result) {
		// The title is the localized prefix with the file name appended.
		super(parent, I18n.getString("SearchResultFilenameDialog.0") + name, OKAY_BUTTON);

		SearchResultFilenameTableModel tableModel = new SearchResultFilenameTableModel(result);
		TableSorter tableSorter = new TableSorter(tableModel);
		JTable table = new JTable(tableSorter);

		// The sorter can only be given the header after the table has created it.
		tableSorter.setTableHeader(table.getTableHeader());
		add(new JScrollPane(table));
		pack();
	}
}
