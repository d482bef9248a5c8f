package solvivex.client.gui.search;

import solvivex.client.gui.util.OkayCancelDialog;
import solvivex.client.gui.util.TableSorter;
import solvivex.i18n.I18n;
import solvivex.messenger.message.SearchComments;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Dialog that shows search result comments.
 */
public class SearchResultCommentDialog extends OkayCancelDialog {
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
	public SearchResultCommentDialog(JFrame parent, String name, List<SearchComments> result) {
		// The title is the localized prefix with the file name appended.
		super(parent, I18n.getString("SearchResultCommentDialog.0") + name, OKAY_BUTTON);

		SearchResultCommentTableModel tableModel = new SearchResultCommentTableModel(result);
		// The table is built on the sorter rather than on the model, so rows can be shown in
		// sorted order.
		TableSorter tableSorter = new TableSorter(tableModel);
		JTable table = new JTable(tableSorter);

		// The sorter can only be given the header after the table has created it.
		tableSorter.setTableHeader(table.getTableHeader());
		add(new JScrollPane(table), BorderLayout.CENTER);
		pack();
	}
}
