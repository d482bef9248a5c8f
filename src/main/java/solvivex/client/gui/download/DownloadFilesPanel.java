/*
 * Shows the downloads in a sortable table with a summary label, and offers buttons and a popup
 * menu to remove old downloads and to cancel, stop, resume or inspect the selected ones. Rows live
 * in a DownloadFilesTableModel wrapped by a TableSorter. The public download methods pass incoming
 * messages to the model, and when the model returns false they broadcast a downloadQuery message.
 * User actions collect the selected DownloadFile objects, keep those whose status suits the action
 * and send them with sendall. Column widths, sort state and column order are read from
 * Configuration at construction and written back by saveDownloadFilesTable.
 */
package solvivex.client.gui.download;

import solvivex.client.gui.MainFrame;
import solvivex.client.gui.util.DateRenderer;
import solvivex.client.gui.util.FileProgressBar;
import solvivex.client.gui.util.SizeRenderer;
import solvivex.client.gui.util.TableColumnOrderManager;
import solvivex.client.gui.util.TableSorter;
import solvivex.client.gui.util.Transfer;
import solvivex.client.gui.util.TransferRenderer;
import solvivex.core.formatter.NumberFormatter;
import solvivex.core.service.object.FileStatus;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.message.DownloadFile;
import solvivex.messenger.message.FreenetFileBlockUpdate;
import solvivex.messenger.message.Stats;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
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

public class DownloadFilesPanel extends JPanel implements ListSelectionListener {

	private MainFrame mainFrame;

	private JTable downloadFilesTable;
	private DownloadFilesTableModel downloadFilesTableModel;
	private TableSorter downloadFilesTableSorter;

	private JPopupMenu popupMenu;

	private JLabel summaryLabel;

	/**
	 * Each action backs both a button and a popup menu item, so one setEnabled call switches both.
	 */
	private Action removeOldDownloadsAction;
	private Action cancelDownloadAction;
	private Action stopDownloadAction;
	private Action resumeDownloadAction;
	private Action propertiesAction;

	/**
	 * Actions are created before the components because the popup menu and buttons are built from
	 * them, and the table must exist before its saved layout can be restored.
	 */
	public DownloadFilesPanel(MainFrame mainFrame) {
		super(new BorderLayout(5, 5));

		this.mainFrame = mainFrame;

		setBorder(new EmptyBorder(5, 5, 5, 5));

		initializeActions();
		initializeComponents();

		restoreDownloadFilesTable();

	}

	private void initializeActions() {
		removeOldDownloadsAction = new AbstractAction(I18n.getString("DownloadFilesPanel.0")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionRemoveOldDownloads();
			}
		};
		// Removing old downloads needs no selection, so it starts enabled; the other four stay
		// disabled until updateActions finds a suitable selection.
		removeOldDownloadsAction.setEnabled(true);

		cancelDownloadAction = new AbstractAction(I18n.getString("DownloadFilesPanel.1")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionCancelDownload();
			}
		};
		cancelDownloadAction.setEnabled(false);

		stopDownloadAction = new AbstractAction(I18n.getString("DownloadFilesPanel.2")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionStopDownload();
			}
		};
		stopDownloadAction.setEnabled(false);

		resumeDownloadAction = new AbstractAction(I18n.getString("DownloadFilesPanel.3")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionResumeDownload();
			}
		};
		resumeDownloadAction.setEnabled(false);


		propertiesAction = new AbstractAction(I18n.getString("DownloadFilesPanel.4")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionProperties();
			}
		};
		propertiesAction.setEnabled(false);
	}

	private void initializeComponents() {
		downloadFilesTableModel = new DownloadFilesTableModel();
		downloadFilesTableSorter = new TableSorter(downloadFilesTableModel);
		downloadFilesTable = new JTable(downloadFilesTableSorter);

		downloadFilesTableSorter.setTableHeader(downloadFilesTable.getTableHeader());

		// Renderers are picked by the model's column classes: the DownloadFile column draws a
		// progress bar, and the Long, Transfer and Date columns get their own formatting.
		downloadFilesTable.setDefaultRenderer(DownloadFile.class, new FileProgressBar());
		downloadFilesTable.setDefaultRenderer(Long.class, new SizeRenderer());
		downloadFilesTable.setDefaultRenderer(Transfer.class, new TransferRenderer());
		downloadFilesTable.setDefaultRenderer(Date.class, new DateRenderer());

		downloadFilesTable.getSelectionModel().addListSelectionListener(this);

		// The popup check runs on press, release and click because Swing platforms report the
		// popup trigger on different mouse events.
		downloadFilesTable.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
				}
			}

			public void mouseReleased(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
				}
			}

			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger()) {
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
				}
			}
		});

		popupMenu = new JPopupMenu(I18n.getString("DownloadFilesPanel.5"));
		popupMenu.add(removeOldDownloadsAction);
		popupMenu.add(stopDownloadAction);
		popupMenu.add(resumeDownloadAction);
		popupMenu.add(cancelDownloadAction);
		popupMenu.add(propertiesAction);

		summaryLabel = new JLabel();
		summaryLabel.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(1, 1, 1, 1)));

		add(new JScrollPane(downloadFilesTable), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.PAGE_END);
	}

	private void restoreDownloadFilesTable() {
		// Auto-resize is turned off so the stored preferred widths are kept instead of being
		// rescaled to the viewport.
		downloadFilesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// An empty property means nothing was saved. The column order is applied first, then the
		// widths and sort states for each index.
		if (!Configuration.getProperty("DownloadPanel.JTable.Order").equals("")) {
			TableColumnOrderManager.setTableOrder(Configuration.getProperty("DownloadPanel.JTable.Order"), downloadFilesTable);
		}
		for (int i = 0; i < downloadFilesTableModel.getColumnCount(); i++) {
			if (!Configuration.getProperty("DownloadPanel.JTable." + i).equals("")) {
				// Stored values go through Integer.parseInt, so text that is not a number throws
				// NumberFormatException here.
				downloadFilesTable.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(Configuration.getProperty("DownloadPanel.JTable." + i)));
			}
			if (!Configuration.getProperty("DownloadPanel.JTable.Sorted." + i).equals("")) {
				downloadFilesTableSorter.setSortingStatus(i, Integer.parseInt(Configuration.getProperty("DownloadPanel.JTable.Sorted." + i)));
			}
		}
	}

	/**
	 * Writes each column's current width and sort status, then the column order, under the same
	 * keys restoreDownloadFilesTable reads.
	 */
	public void saveDownloadFilesTable() {
		for (int i = 0; i < downloadFilesTableModel.getColumnCount(); i++) {
			Configuration.setProperty("DownloadPanel.JTable." + i, Integer.toString(downloadFilesTable.getColumnModel().getColumn(i).getWidth()));
			Configuration.setProperty("DownloadPanel.JTable.Sorted." + i, Integer.toString(downloadFilesTableSorter.getSortingStatus(i)));
		}
		Configuration.setProperty("DownloadPanel.JTable.Order", TableColumnOrderManager.getTableOrder(downloadFilesTable));
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(summaryLabel);
		// The glue keeps the summary label on the left and pushes the buttons to the right.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(removeOldDownloadsAction));
		buttonPanel.add(new JButton(cancelDownloadAction));
		buttonPanel.add(new JButton(stopDownloadAction));
		buttonPanel.add(new JButton(resumeDownloadAction));
		buttonPanel.add(new JButton(propertiesAction));

		return buttonPanel;
	}

	protected void actionRemoveOldDownloads() {
		// The message carries no payload, so the current selection plays no part.
		mainFrame.getMessenger().sendall(new Message(MessageTypes.downloadRemoveOld, null));
	}

	protected void actionCancelDownload() {
		// Selected rows are view indexes read through the sorter; column -1 is the model's index
		// for the whole DownloadFile. Completed downloads are skipped, and if every selected row
		// is complete an empty list is still sent.
		int[] selectedRows = downloadFilesTable.getSelectedRows();
		List<DownloadFile> downloads = new ArrayList<DownloadFile>();

		for (int selectedRow : selectedRows) {
			DownloadFile download = (DownloadFile) downloadFilesTableSorter.getValueAt(selectedRow, -1);
			if (download.fileStatus != FileStatus.complete) {
				downloads.add(download);
			}
		}

		mainFrame.getMessenger().sendall(new Message(MessageTypes.downloadCancel, downloads));
	}

	protected void actionStopDownload() {
		int[] selectedRows = downloadFilesTable.getSelectedRows();
		List<DownloadFile> downloads = new ArrayList<DownloadFile>();

		for (int selectedRow : selectedRows) {
			DownloadFile download = (DownloadFile) downloadFilesTableSorter.getValueAt(selectedRow, -1);
			// Only running (activated) downloads are sent to be stopped.
			if (download.fileStatus == FileStatus.activated) {
				downloads.add(download);
			}
		}

		mainFrame.getMessenger().sendall(new Message(MessageTypes.downloadStop, downloads));
	}

	protected void actionResumeDownload() {
		int[] selectedRows = downloadFilesTable.getSelectedRows();
		List<DownloadFile> downloads = new ArrayList<DownloadFile>();

		for (int selectedRow : selectedRows) {
			DownloadFile download = (DownloadFile) downloadFilesTableSorter.getValueAt(selectedRow, -1);
			// Only deactivated downloads are sent to be resumed.
			if (download.fileStatus == FileStatus.deactivated) {
				downloads.add(download);
			}
		}

		mainFrame.getMessenger().sendall(new Message(MessageTypes.downloadResume, downloads));
	}

	protected void actionProperties() {
		// This relies on propertiesAction being enabled only when exactly one row is selected;
		// getSelectedRow returns the lowest selected index.
		int selectedRow = downloadFilesTable.getSelectedRow();
		DownloadFile download = (DownloadFile) downloadFilesTableSorter.getValueAt(selectedRow, -1);

		DownloadFilesPropertiesDialog propertiesDialog = new DownloadFilesPropertiesDialog(mainFrame.getFrame(), download);
		propertiesDialog.setVisible(true);
	}

	protected void showPopupMenu(int x, int y) {
		popupMenu.show(downloadFilesTable, x, y);
	}

	public void downloadsAddAction(List<DownloadFile> downloads) {
		// The model returns false when it has no list yet or, in client-only mode, when a download
		// is already present; either case broadcasts a downloadQuery.
		if (!downloadFilesTableModel.addDownloads(downloads)) {
			mainFrame.getMessenger().sendall(new Message(MessageTypes.downloadQuery, null));
		}
	}

	public void downloadsListAction(List<DownloadFile> downloads) {
		// Replaces the whole model list.
		downloadFilesTableModel.setDownloads(downloads);
	}

	public void downloadBlockUpdate(FreenetFileBlockUpdate blockUpdate) {
		downloadFilesTableModel.downloadBlockUpdate(blockUpdate);
	}

	public void downloadUpdate(DownloadFile download) {
		// A false result means the model has no list or no matching row. updateActions runs
		// afterwards because the new status may change which actions suit the current selection.
		if (!downloadFilesTableModel.downloadUpdate(download)) {
			mainFrame.getMessenger().sendall(new Message(MessageTypes.downloadQuery, null));
		}
		updateActions();
	}

	public void downloadsRemoveAction(List<DownloadFile> downloads) {
		// A false result means no list yet or, in client-only mode, a download that was not in the
		// table.
		if (!downloadFilesTableModel.removeDownloads(downloads)) {
			mainFrame.getMessenger().sendall(new Message(MessageTypes.downloadQuery, null));
		}
	}

	private void updateActions() {
		// Each flag is the union over all selected rows. For example, one activated and one
		// deactivated row enable cancel, stop and resume together, while a selection of only
		// complete rows enables none of them.
		boolean cancel = false, stop = false, resume = false;

		int[] selectedRows = downloadFilesTable.getSelectedRows();

		for (int i : selectedRows) {
			// JTable.getValueAt passes a negative column index through unchanged when mapping view
			// to model, so -1 reaches the sorter and yields the DownloadFile.
			switch (((DownloadFile) downloadFilesTable.getValueAt(i, -1)).fileStatus) {
			case complete:
				break;
			case error:
				cancel = true;
				break;
			case activated:
				cancel = true;
				stop = true;
				break;
			case deactivated:
				cancel = true;
				resume = true;
				break;
			default:
				break;
			}
		}

		cancelDownloadAction.setEnabled(cancel);
		stopDownloadAction.setEnabled(stop);
		resumeDownloadAction.setEnabled(resume);

		// Properties opens a dialog for a single download, so it needs exactly one selected row.
		propertiesAction.setEnabled(selectedRows.length == 1);
	}

	public void valueChanged(ListSelectionEvent listSelectionEvent) {
		updateActions();
	}

	public void updateInfoField(Stats stats) {
		// The label is built from localized fragments around the row count, the overall rate and
		// the session rate.
		String text = I18n.getString("DownloadFilesPanel.8") + downloadFilesTableModel.getRowCount() + I18n.getString("DownloadFilesPanel.6");

		// Requiring more than 1000 keeps the divisor timeGlobal / 1000 at one or more; for
		// example, dataGlobal 6000 with timeGlobal 3000 gives 6000 / 3 = 2000, and any time of
		// 1000 or less shows 0.
		if (stats.timeGlobal > 1000)
			text = text + NumberFormatter.format(stats.dataGlobal / (stats.timeGlobal / 1000));
		else
			text = text + NumberFormatter.format(0L);

		text = text + I18n.getString("DownloadFilesPanel.7");

		// The session rate uses the same guard and formula with the session fields.
		if (stats.timeSession > 1000)
			text = text + NumberFormatter.format(stats.dataSession / (stats.timeSession / 1000));
		else
			text = text + NumberFormatter.format(0L);

		text = text + I18n.getString("DownloadFilesPanel.9");

		summaryLabel.setText(text);
	}
}
