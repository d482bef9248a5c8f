/*
 * Shows one search result as a sortable table and lets the user act on the rows through buttons
 * and a popup menu that share the same three actions. The table reads through a TableSorter
 * wrapped around a SearchResultTableModel, and the sorter is asked for column -1 to get back the
 * whole SearchResultFile behind a view row. Row selection enables or disables the actions, and
 * each action sends a message through the main frame's messenger. Column widths, sort states and
 * column order are read from Configuration when the panel is built and written back by
 * saveResultTable, which SearchPanel calls before removing the tab.
 */
package solvivex.client.gui.search;

import solvivex.client.gui.MainFrame;
import solvivex.client.gui.util.SizeRenderer;
import solvivex.client.gui.util.TableColumnOrderManager;
import solvivex.client.gui.util.TableSorter;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.message.SearchResultFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Panel that shows one search result.
 */
public class SearchResultPanel extends JPanel implements ListSelectionListener {
	/**
	 * Main frame.
	 */
	private MainFrame parent;

	/**
	 * Table for result.
	 */
	private JTable resultTable;

	/**
	 * Model of table.
	 */
	private SearchResultTableModel resultTableModel;

	/**
	 * Sorter of table.
	 */
	private TableSorter resultTableSorter;

	/**
	 * Action for download.
	 */
	private Action downloadAction;

	/**
	 * Action for show comments.
	 */
	private Action showCommentsAction;

	/**
	 * Action for show filenames.
	 */
	private Action showFilenamesAction;

	/**
	 * Popup menu.
	 */
	private JPopupMenu popupMenu;

	/**
	 * Label for summary.
	 */
	private JLabel summaryLabel;

	/**
	 * Constructor of panel.
	 * 
	 * @param parent
	 *            main frame
	 */
	public SearchResultPanel(MainFrame parent) {
		super(new BorderLayout(5, 5));
		this.parent = parent;

		// Actions must exist before initializeComponents, because the popup menu and buttons are
		// built from them, and the table must exist before restoreResultTable adjusts its columns.
		initializeActions();
		initializeComponents();
		initializeLayout();
		restoreResultTable();
	}

	/**
	 * Initialize actions for buttons and menus.
	 */
	private void initializeActions() {
		downloadAction = new AbstractAction(I18n.getString("SearchResultPanel.0")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionDownload();
			}
		};
		// All three actions start disabled because no row is selected yet; valueChanged turns them
		// on.
		downloadAction.setEnabled(false);

		showCommentsAction = new AbstractAction(I18n.getString("SearchResultPanel.1")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionShowComments();
			}
		};
		showCommentsAction.setEnabled(false);

		showFilenamesAction = new AbstractAction(I18n.getString("SearchResultPanel.2")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionShowFilenames();
			}
		};
		showFilenamesAction.setEnabled(false);
	}

	/**
	 * Initialize components.
	 */
	private void initializeComponents() {
		resultTableModel = new SearchResultTableModel();
		resultTableSorter = new TableSorter(resultTableModel);
		resultTable = new JTable(resultTableSorter);
		resultTable.getSelectionModel().addListSelectionListener(this);
		// Column 1 of SearchResultTableModel holds the file length as a Long, so this renderer
		// formats that size column.
		resultTable.setDefaultRenderer(Long.class, new SizeRenderer());
		// The popup trigger fires on press on some platforms and on release on others, so all
		// three mouse events are checked.
		resultTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
				}
			}

			@Override
			public void mouseReleased(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
				}
			}

			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
				}
			}
		});

		summaryLabel = new JLabel(I18n.getString("SearchResultPanel.4"));
		summaryLabel.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(1, 1, 1, 1)));

		// Linking the header lets header clicks change the sorter's sorting status, which
		// saveResultTable later stores per column.
		resultTableSorter.setTableHeader(resultTable.getTableHeader());

		popupMenu = new JPopupMenu(I18n.getString("SearchResultPanel.3"));
		popupMenu.add(downloadAction);
		popupMenu.add(showCommentsAction);
		popupMenu.add(showFilenamesAction);
	}

	/**
	 * Initialize layout of components.
	 */
	private void initializeLayout() {
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(new JScrollPane(resultTable), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.PAGE_END);
	}

	/**
	 * Create button panel.
	 * 
	 * @return button panel
	 */
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(summaryLabel);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(downloadAction));
		buttonPanel.add(new JButton(showCommentsAction));
		buttonPanel.add(new JButton(showFilenamesAction));
		return buttonPanel;
	}

	/**
	 * Restore table sorting, order, width from configuration.
	 */
	private void restoreResultTable() {
		// An empty property means nothing has been saved yet, so the table keeps its default
		// column order.
		if (!Configuration.getProperty("SearchResultPanel.JTable.Order").equals("")) {
			TableColumnOrderManager.setTableOrder(Configuration.getProperty("SearchResultPanel.JTable.Order"),
					resultTable);
		}

		// Keys are built per model column index: for example, column 1 uses
		// "SearchResultPanel.JTable.1" for its width and "SearchResultPanel.JTable.Sorted.1" for
		// its sort state, both parsed as integers.
		for (int i = 0; i < resultTableModel.getColumnCount(); i++) {
			if (!Configuration.getProperty("SearchResultPanel.JTable." + i).equals("")) {
				resultTable.getColumnModel().getColumn(i).setPreferredWidth(
						Integer.parseInt(Configuration.getProperty("SearchResultPanel.JTable." + i)));
			}

			if (!Configuration.getProperty("SearchResultPanel.JTable.Sorted." + i).equals("")) {
				resultTableSorter.setSortingStatus(i,
						Integer.parseInt(Configuration.getProperty("SearchResultPanel.JTable.Sorted." + i)));
			}
		}
	}

	/**
	 * Save table order, sorted width.
	 */
	public void saveResultTable() {
		// Stores the current rendered width, not the preferred one, so the next panel restores the
		// width the user last saw; the column order string is saved separately after the loop.
		for (int i = 0; i < resultTableModel.getColumnCount(); i++) {
			Configuration.setProperty("SearchResultPanel.JTable." + i, Integer.toString(resultTable.getColumnModel()
					.getColumn(i).getWidth()));
			Configuration.setProperty("SearchResultPanel.JTable.Sorted." + i, Integer.toString(resultTableSorter
					.getSortingStatus(i)));
		}
		Configuration.setProperty("SearchResultPanel.JTable.Order", TableColumnOrderManager.getTableOrder(resultTable));
	}

	/**
	 * Return result table.
	 * 
	 * @return table
	 */
	public JTable getResultTable() {
		return resultTable;
	}

	/**
	 * Return table model.
	 * 
	 * @return tablemodel
	 */
	public TableModel getTableModel() {
		// Returns the sorter rather than the raw model, so callers get rows in the order shown on
		// screen.
		return resultTableSorter;
	}

	/**
	 * Add result files.
	 * 
	 * @param resultFileList
	 *            result file list
	 */
	public void addResultFile(List<SearchResultFile> resultFileList) {
		// The label shows the count of files delivered in this result. SearchPanel calls this
		// once, right after constructing the panel; addFiles replaces the model's list without
		// firing a table change event.
		summaryLabel.setText(I18n.getString("SearchResultPanel.5") + resultFileList.size());
		resultTableModel.addFiles(resultFileList);
	}

	/**
	 * Return name of the selected file.
	 * 
	 * @return selected file
	 */
	public String getSelectedFileName() {
		// getSelectedRow gives a view index, which fits the sorter because the sorter is the
		// table's model. SearchPanel calls this when a comments or filenames dialog opens, and
		// both queries are enabled only when exactly one row is selected.
		int selectedRow = resultTable.getSelectedRow();
		SearchResultFile resultFile = (SearchResultFile) resultTableSorter.getValueAt(selectedRow, -1);
		return resultFile.name;
	}

	/**
	 * Add selected files to download.
	 */
	protected void actionDownload() {
		// Collects the key of every selected row and sends them together in one downloadAdd
		// message. Keys are used rather than names.
		ArrayList<String> download = new ArrayList<String>();
		int[] selectedRows = resultTable.getSelectedRows();
		for (int selectedRow : selectedRows) {
			SearchResultFile resultFile = (SearchResultFile) resultTableSorter.getValueAt(selectedRow, -1);
			download.add(resultFile.key);
		}
		parent.getMessenger().sendall(new Message(MessageTypes.downloadAdd, download));
	}

	/**
	 * Show search result comments.
	 */
	protected void actionShowComments() {
		int selectedRow = resultTable.getSelectedRow();
		SearchResultFile resultFile = (SearchResultFile) resultTableSorter.getValueAt(selectedRow, -1);
		// The reply is not handled here. SearchPanel.showSearchResultCommentDialog shows the
		// comments and reads the file name from the row that is still selected.
		parent.getMessenger().sendall(new Message(MessageTypes.searchCommentsQuery, resultFile.key));
	}

	/**
	 * Show search result filenames.
	 */
	protected void actionShowFilenames() {
		int selectedRow = resultTable.getSelectedRow();
		SearchResultFile resultFile = (SearchResultFile) resultTableSorter.getValueAt(selectedRow, -1);
		// As with comments, only the key is sent; SearchPanel.showSearchResultFileNameDialog later
		// shows the returned file names.
		parent.getMessenger().sendall(new Message(MessageTypes.searchFileNameQuery, resultFile.key));
	}

	/**
	 * This method is called whenever the value of a selection changes.
	 * 
	 * @param e
	 *            the event that characterizes the change.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Download accepts any number of selected rows above zero, but the comments and filenames
		// queries need exactly one file. For example, with two rows selected only download is
		// enabled.
		int selectedRowCount = resultTable.getSelectedRowCount();
		downloadAction.setEnabled(selectedRowCount > 0);
		showCommentsAction.setEnabled(selectedRowCount == 1);
		showFilenamesAction.setEnabled(selectedRowCount == 1);
	}

	/**
	 * Show popup menu.
	 * 
	 * @param x
	 *            x
	 * @param y
	 *            y
	 */
	private void showPopupMenu(int x, int y) {
		// The coordinates come from the mouse event on the table, so the menu is shown relative to
		// the table.
		popupMenu.show(resultTable, x, y);
	}
}
