/*
 * Panel listing known clients in a sortable table. The KnownClientsTableModel is wrapped by a
 * TableSorter, and every sorter change recomputes the summary line below the table. A popup on the
 * table offers an action that sends a clientSeeFiles message with the selected clients through the
 * frame's messenger. Column order, widths and sort states come from Configuration in the
 * constructor and are written back by saveKnownClientsTable. setClients, removeClients and
 * clientDiscovery pass straight through to the model.
 */
package solvivex.client.gui.client;

import solvivex.client.gui.MainFrame;
import solvivex.client.gui.util.DateRenderer;
import solvivex.client.gui.util.TableColumnOrderManager;
import solvivex.client.gui.util.TableSorter;
import solvivex.core.formatter.NumberFormatter;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.message.KnownClient;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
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

public class KnownClientsPanel extends JPanel {
	private MainFrame mainFrame;

	private JTable knownClientsTable;
	private TableSorter knownClientsSorter;
	private JLabel summaryLabel;

	private JPopupMenu popupMenu;
	
	private KnownClientsTableModel knownClientsTableModel;
	private Action seeFileAction;

	public KnownClientsPanel(MainFrame mainFrame) {
		super(new BorderLayout(5, 5));
		this.mainFrame = mainFrame;

		// Restoring comes last because it needs the table and sorter already built.
		initializeActions();
		initializeComponents();
		initializeLayout();
		restoreKnownClientsTable();
	}

	private void initializeActions() {
		seeFileAction = new AbstractAction(I18n
				.getString("KnownClientsPanel.7")) {
			public void actionPerformed(ActionEvent actionEvent) {
				actionSeeFilesAction();
			}
		};
	}

	private void initializeComponents() {
		knownClientsTableModel = new KnownClientsTableModel();
		knownClientsSorter = new TableSorter(knownClientsTableModel);
		knownClientsTable = new JTable(knownClientsSorter);
		knownClientsTable.setDefaultRenderer(Date.class, new DateRenderer());
		
		// Listening on the sorter rather than the model still sees every model change, because the
		// sorter relays them.
		knownClientsSorter.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent tableModelEvent) {
				updateInfoField();
			}
		});
		knownClientsSorter.setTableHeader(knownClientsTable.getTableHeader());
		// Which mouse event counts as the popup trigger differs between platforms, so press,
		// release and click are all checked.
		knownClientsTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger())
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
			}

			public void mouseReleased(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger())
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
			}

			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.isPopupTrigger())
					showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
			}
		});

		popupMenu = new JPopupMenu(I18n.getString("KnownClientsPanel.6"));
		popupMenu.add(seeFileAction);
		summaryLabel = new JLabel();
		summaryLabel.setBorder(new CompoundBorder(new EtchedBorder(
				EtchedBorder.LOWERED), new EmptyBorder(1, 1, 1, 1)));
	}

	private void initializeLayout() {
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(new JScrollPane(knownClientsTable), BorderLayout.CENTER);
		add(summaryLabel, BorderLayout.PAGE_END);
	}

	protected void showPopupMenu(int x, int y) {
		popupMenu.show(knownClientsTable, x, y);
	}

	/**
	 * Auto-resize is turned off so stored widths are kept rather than redistributed. An empty
	 * property means nothing was saved for that entry. getColumn(i) is the i-th column in view
	 * order, after any stored reorder, and saving uses the same positions, so widths round-trip by
	 * position. A non-numeric stored value makes Integer.parseInt throw.
	 */
	private void restoreKnownClientsTable() {
		// Initialize columns
		knownClientsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Columns order
		if (!Configuration.getProperty("KnownClientPanel.JTable.Order").equals("")){
			TableColumnOrderManager.setTableOrder(Configuration.getProperty("KnownClientPanel.JTable.Order"), knownClientsTable);
		}

		for (int i = 0; i < knownClientsTableModel.getColumnCount(); i++) {
			// Preferred Widths
			if (!Configuration.getProperty("KnownClientPanel.JTable." + i).equals("")) {
				knownClientsTable.getColumnModel().getColumn(i).setPreferredWidth(
						Integer.parseInt(Configuration.getProperty("KnownClientPanel.JTable." + i)));
			}

			// Sorted Status
			if (!Configuration.getProperty("KnownClientPanel.JTable.Sorted." + i).equals("")) {
				knownClientsSorter.setSortingStatus(i, Integer.parseInt(
						Configuration.getProperty("KnownClientPanel.JTable.Sorted." + i)));
			}
		}
	}

	/**
	 * Mirrors restoreKnownClientsTable, using the same property keys. Each column's current width
	 * and sort status is stored by index, followed by the column order.
	 */
	public void saveKnownClientsTable() {
		for (int i = 0; i < knownClientsTableModel.getColumnCount(); i++) {
			Configuration.setProperty("KnownClientPanel.JTable." + i,
					Integer
							.toString(knownClientsTable.getColumnModel()
									.getColumn(i).getWidth()));

			Configuration.setProperty("KnownClientPanel.JTable.Sorted." + i,
					Integer.toString(knownClientsSorter.getSortingStatus(i)));
		}
		Configuration
				.setProperty("KnownClientPanel.JTable.Order", TableColumnOrderManager
						.getTableOrder(knownClientsTable));
	}

	/**
	 * Column -1 asks for the whole KnownClient, which the model returns for that column. With no
	 * selection, an empty list is still sent.
	 */
	protected void actionSeeFilesAction() {
		int[] selectedRows = knownClientsTable.getSelectedRows();
		List<KnownClient> clients = new ArrayList<KnownClient>();
		for (int selectedRow : selectedRows) {
			KnownClient client = (KnownClient) knownClientsSorter.getValueAt(selectedRow, -1);
			clients.add(client);
		}
		mainFrame.getMessenger().sendall(new Message(MessageTypes.clientSeeFiles, clients));
	}

	public void setClients(List<KnownClient> remoteClients) {
		knownClientsTableModel.setClients(remoteClients);
	}

	public void removeClients(List<KnownClient> removedClients) {
		knownClientsTableModel.removeClients(removedClients);
	}

	public void clientDiscovery(KnownClient remoteClient) {
		knownClientsTableModel.clientDiscovery(remoteClient);
	}

	/**
	 * A null or empty list shows the "no clients" text. Otherwise files and filesSize are summed
	 * over all clients. For example, clients with 10 and 5 files of 1000 and 500 bytes give 15
	 * files and 1500 bytes. The byte total is shown both raw and through NumberFormatter. It is a
	 * long so totals beyond int range still fit.
	 */
	private void updateInfoField() {
		List<KnownClient> clients = knownClientsTableModel.getClients();
		if (clients == null || clients.size() == 0) {
			summaryLabel.setText(I18n.getString("KnownClientsPanel.0"));
		} else {
			int fileCount = 0;
			long byteCount = 0;
			for (KnownClient client : clients) {
				fileCount += client.files;
				byteCount += client.filesSize;
			}
			summaryLabel.setText(I18n.getString("KnownClientsPanel.1") + clients.size() + I18n.getString("KnownClientsPanel.2") + fileCount + I18n.getString("KnownClientsPanel.3") + byteCount + I18n.getString("KnownClientsPanel.4") + NumberFormatter.format(byteCount) + I18n.getString("KnownClientsPanel.5"));
		}
	}
}
