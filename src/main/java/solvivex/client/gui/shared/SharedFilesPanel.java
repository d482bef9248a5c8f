/*
 * Shows the shared files in a sortable JTable, backed by SharedFileTableModel through a
 * TableSorter, with a label summing file count and size and a popup menu for editing comments. The
 * constructor builds the action, then the components, then restores column order, widths and sort
 * state from Configuration, which saveSharedFilesTable writes back under the same keys. Comment
 * and rating edits go through SharedFilePropertiesDialog and are written into the SharedFile
 * objects in place, and the changed ones are sent to the messenger as a sharedUpdate message. The
 * three list methods at the end delegate to the model.
 */
package solvivex.client.gui.shared;

import solvivex.client.gui.MainFrame;
import solvivex.client.gui.util.SizeRenderer;
import solvivex.client.gui.util.TableColumnOrderManager;
import solvivex.client.gui.util.TableSorter;
import solvivex.core.formatter.NumberFormatter;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.message.SharedFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Panel holding the shared file table
 * 
 */
public class SharedFilesPanel extends JPanel {
	/**
	 * The popup menu uses this action, while a double-click calls actionEditComment directly.
	 */
	private Action editCommentAction;
	private MainFrame mainFrame;
	protected JTable sharedFilesTable;
	private TableSorter sharedFilesSorter;
	private SharedFileTableModel sharedFilesModel;
	private JLabel infoField;
	protected JPopupMenu popupMenu;

	public SharedFilesPanel(final MainFrame mainFrame) {
		super(new BorderLayout(5, 5));
		this.mainFrame = mainFrame;
		initializeActions();
		initializeComponents();
		// Restoring runs last because it needs the table, sorter and model that
		// initializeComponents creates.
		restoreSharedFilesTable();
	}

	private void initializeActions() {
		editCommentAction = new AbstractAction(
				I18n.getString("SharedFilesPanel.0")) { //$NON-NLS-1$
					public void actionPerformed(final ActionEvent actionEvent) {
						actionEditComment();
					}
				};
	}

	private void initializeComponents() {
		// create table model and sorter
		sharedFilesModel = new SharedFileTableModel();
		sharedFilesSorter = new TableSorter(sharedFilesModel);

		// create table and set model. Add observer and link table header
		sharedFilesTable = new JTable(sharedFilesSorter);
		// Listening on the sorter means every table change event it reports, including the row
		// updates from actionEditComment, refreshes the count and size label.
		sharedFilesSorter.addTableModelListener(new TableModelListener() {
			/**
			 * called automatically at every table change. Updates the info
			 * counts
			 */
			public void tableChanged(final TableModelEvent tableModelEvent) {
				updateInfoField();
			}
		});
		sharedFilesSorter
				.setTableHeader(sharedFilesTable.getTableHeader());

		// set file length renderer
		sharedFilesTable.setDefaultRenderer(Long.class,
				new SizeRenderer());

		// set mouse click listeners
		sharedFilesTable.addMouseListener(new MouseAdapter() {
			// mouse clicked
			@Override public void mouseClicked(final MouseEvent mouseEvent) {
				final JTable sourceTable = (JTable) mouseEvent.getSource();
				final int selectedRowIndex = sourceTable.getSelectedRow();
				// The popup trigger is checked in clicked, pressed and released because platforms
				// raise it on different mouse events, and the menu opens only while a row is
				// selected.
				if (selectedRowIndex != -1) {
					if (mouseEvent.isPopupTrigger()) {
						showPopupMenu(mouseEvent.getX(), mouseEvent
								.getY());
					}
				}
				// A double-click is not tied to the selection check, because actionEditComment
				// itself returns when no row is selected.
				if (mouseEvent.getClickCount() == 2) {
					actionEditComment();
				}
			}

			// mouse pressed
			@Override
			public void mousePressed(final MouseEvent mouseEvent) {
				final JTable sourceTable = (JTable) mouseEvent.getSource();
				final int selectedRowIndex = sourceTable.getSelectedRow();
				if (selectedRowIndex != -1) {
					if (mouseEvent.isPopupTrigger()) {
						showPopupMenu(mouseEvent.getX(), mouseEvent
								.getY());
					}
				}
			}

			// mouse released
			@Override
			public void mouseReleased(final MouseEvent mouseEvent) {
				final JTable sourceTable = (JTable) mouseEvent.getSource();
				final int selectedRowIndex = sourceTable.getSelectedRow();
				if (selectedRowIndex != -1) {
					if (mouseEvent.isPopupTrigger()) {
						showPopupMenu(mouseEvent.getX(), mouseEvent
								.getY());
					}
				}
			}
		});

		// create infofield
		infoField = new JLabel();
		infoField.setBorder(new CompoundBorder(new EtchedBorder(
				EtchedBorder.LOWERED), new EmptyBorder(1, 1, 1, 1)));

		// create popup menu and add modification actions
		popupMenu = new JPopupMenu();
		popupMenu.add(editCommentAction);

		// create the complete layout
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(new JScrollPane(sharedFilesTable), BorderLayout.CENTER);
		add(infoField, BorderLayout.PAGE_END);
		// This first call shows zero files and zero bytes, since the model has no list yet.
		updateInfoField();
	}

	/**
	 * Restore the sort, column widths and column order of the shared file
	 * table. Called once at the startup of the GUI
	 */
	private void restoreSharedFilesTable() {

		// turn off auto resizing so the restored column widths are kept
		sharedFilesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	
		// set column order
		if (!Configuration.getProperty(
				"SharedFilePanel.JTable.Order").equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Column order is applied before widths because widths are keyed by view position,
			// matching how saveSharedFilesTable reads them through getColumn(i).
			TableColumnOrderManager.setTableOrder(Configuration
					.getProperty("SharedFilePanel.JTable.Order"), //$NON-NLS-1$
					sharedFilesTable);
		}
		// restore table properties
		for (int i = 0; i < sharedFilesModel.getColumnCount(); i++) {
			if (!Configuration.getProperty(
					"SharedFilePanel.JTable." + i).equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				sharedFilesTable
						.getColumnModel()
						.getColumn(i)
						.setPreferredWidth(
								Integer
										.parseInt(Configuration
												.getProperty("SharedFilePanel.JTable." + i))); //$NON-NLS-1$
			}
			if (!Configuration
					.getProperty(
							"SharedFilePanel.JTable.Sorted." + i).equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				// The sorting status is stored as one integer per column index and handed back to
				// the sorter unchanged.
				sharedFilesSorter
						.setSortingStatus(
								i,
								Integer
										.parseInt(Configuration
												.getProperty("SharedFilePanel.JTable.Sorted." + i))); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Writes each column's current width and sorting status under keys suffixed with the column
	 * index, plus the column order; with seven columns that is 15 properties, which
	 * restoreSharedFilesTable reapplies at the next start.
	 */
	public void saveSharedFilesTable() {
		for (int i = 0; i < sharedFilesModel.getColumnCount(); i++) {
			Configuration.setProperty(
					"SharedFilePanel.JTable." + i, Integer //$NON-NLS-1$
							.toString(sharedFilesTable.getColumnModel()
									.getColumn(i).getWidth()));
			Configuration.setProperty(
					"SharedFilePanel.JTable.Sorted." + i, Integer //$NON-NLS-1$
							.toString(sharedFilesSorter.getSortingStatus(i)));
		}
		Configuration
				.setProperty("SharedFilePanel.JTable.Order", //$NON-NLS-1$
						TableColumnOrderManager
								.getTableOrder(sharedFilesTable));
	}

	protected void actionEditComment() {
		final int[] selectedRows = sharedFilesTable.getSelectedRows();
		if (selectedRows.length == 0) {
			return;
		}
		
		// Column -1 yields the whole SharedFile. The first selected row supplies both the title
		// and the values that prefill the dialog.
		SharedFile sharedFile = (SharedFile) sharedFilesSorter.getValueAt(
				selectedRows[0], -1);

		SharedFilePropertiesDialog dialog;

		if (selectedRows.length > 1) {
			// multiselection comment editing. the dialog gets a generic
			// title and is prefilled from the first selected file
			dialog = new SharedFilePropertiesDialog(mainFrame.getFrame(),
					I18n.getString("SharedFilesPanel.5")); //$NON-NLS-1$
		} else {
			// only one selected row, just show it's comment
			dialog = new SharedFilePropertiesDialog(mainFrame.getFrame(),
					sharedFile.name);
		}

		// A null comment leaves the field empty, and a stored comment is trimmed before it is
		// shown.
		if (sharedFile.comment != null) {
			dialog.setComment(sharedFile.comment.trim());
		}
		dialog.setRating(sharedFile.rating);
		// The result is read right after setVisible(true), so this code relies on that call
		// returning only once the dialog has been closed.
		dialog.setVisible(true);

		final String newComment = dialog.getComment();
		final int newRating = dialog.getRating();
		// Null when the dialog was cancelled, so no selected file is changed.
		if (newComment == null) {
			return;
		}

		final List<SharedFile> changed = new ArrayList<SharedFile>();

		for (final int selectedRow : selectedRows) {
			sharedFile = (SharedFile) sharedFilesSorter.getValueAt(
					selectedRow, -1);
			// Calling equals on the non-null new comment also covers files whose comment is null.
			// Only files whose comment or rating differ are rewritten and sent: with three rows
			// selected, two of which already carry the new values, one file is changed and sent.
			if (!newComment.equals(sharedFile.comment) || newRating != sharedFile.rating) {
				sharedFile.comment = newComment;
				sharedFile.rating = newRating;
				sharedFilesSorter.fireTableRowsUpdated(selectedRow,
						selectedRow);
				changed.add(sharedFile);
			}
		}
		
		// No message goes out when no selected file differed.
		if (changed.size() > 0) {
			mainFrame.getMessenger().sendall(new Message(MessageTypes.sharedUpdate, changed));
		}
	}
	
	protected void updateInfoField() {
		final List<SharedFile> sharedFiles = sharedFilesModel
				.getSharedFiles();
		int fileCount = 0;
		long sizeSum = 0;
		if (sharedFiles != null && sharedFiles.size() != 0) {
			fileCount = sharedFiles.size();
			for (final SharedFile sharedFile : sharedFiles) {
				// Lengths are summed into a long. For files of 1000 and 2500 bytes the label shows
				// 2 files and 3500, followed by the same sum passed through NumberFormatter.
				sizeSum += sharedFile.length;
			}
		}
		infoField.setText(I18n
				.getString("SharedFilesPanel.1") + fileCount + I18n //$NON-NLS-1$
				.getString("SharedFilesPanel.2") + sizeSum + I18n //$NON-NLS-1$
				.getString("SharedFilesPanel.3") //$NON-NLS-1$
				+ NumberFormatter.format(sizeSum)
				+ I18n.getString("SharedFilesPanel.4")); //$NON-NLS-1$
	}

	/**
	 * Each of these three methods makes the model fire a full data-changed event.
	 */
	public void removeSharedFiles(final List<SharedFile> sharedFiles) {
		sharedFilesModel.removeSharedFiles(sharedFiles);
	}

	public void setSharedFiles(final List<SharedFile> sharedFiles) {
		sharedFilesModel.setSharedFiles(sharedFiles);
	}

	public void updateSharedFiles(final List<SharedFile> sharedFile) {
		sharedFilesModel.updateSharedFiles(sharedFile);
	}

	/**
	 * The coordinates come from the mouse event and are relative to the table.
	 */
	private void showPopupMenu(final int x, final int y) {
		popupMenu.show(sharedFilesTable, x, y);
	}
}
