/*
 * Table model over a list of KnownClient, showing six columns described by parallel name and class
 * arrays. setClients keeps the given list itself, so removeClients and clientDiscovery change that
 * same list in place. Both change it only when the "client.only" property is true. Otherwise they
 * just signal a full refresh. A null list gives zero rows and null values. Column -1 returns the
 * whole client object.
 */
package solvivex.client.gui.client;

import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.KnownClient;

import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class KnownClientsTableModel extends AbstractTableModel {
	private static final String[] columnNames = {
		I18n.getString("KnownClientsTableModel.0"),
		I18n.getString("KnownClientsTableModel.1"),
		I18n.getString("KnownClientsTableModel.2"),
		I18n.getString("KnownClientsTableModel.3"),
		I18n.getString("KnownClientsTableModel.4"),
		I18n.getString("KnownClientsTableModel.5"),
	};
	private static final Class[] columnClasses = {
		String.class,
		String.class,
		String.class,
		Integer.class,
		Integer.class,
		Date.class,
	};
	
	private List<KnownClient> clients;
	
	@Override public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	@Override public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override public int getRowCount() {
		if (clients == null)
			return 0;
		return clients.size();
	}

	@Override public int getColumnCount() {
		return columnNames.length;
	}

	@Override public Object getValueAt(int row, int column) {
		if (clients == null)
			return null;
		KnownClient client = clients.get(row);
		switch (column) {
		case -1:
			// The whole client object, used by the panel's actions
			return client;
		case 0:
			return client.userName;
		case 1:
			return client.clientId;
		case 2:
			return client.version;
		case 3:
			return client.index;
		case 4:
			return client.files;
		case 5:
			return new Date(client.listen);
		}
		return null;
	}

	public List<KnownClient> getClients() {
		return clients;
	}

	public void setClients(List<KnownClient> remoteClients) {
		this.clients = remoteClients;
		fireTableDataChanged();
	}

	public void removeClients(List<KnownClient> removedClients) {
		if (clients == null)
			return;
		if (Boolean.parseBoolean(Configuration.getProperty("client.only"))) {
			clients.removeAll(removedClients);
		}
		// A full refresh is signalled even when nothing was removed or the property is false.
		fireTableDataChanged();
	}

	public void clientDiscovery(KnownClient remoteClient) {
		if (clients == null)
			return;
		if (Boolean.parseBoolean(Configuration.getProperty("client.only"))) {
			// indexOf matches by equals. A match is replaced and its single row updated. Otherwise
			// the client is appended: with 3 rows, it is inserted at index 3.
			int index = clients.indexOf(remoteClient);
			if (index > -1) {
				clients.set(index, remoteClient);
				fireTableRowsUpdated(index, index);
			} else {
				clients.add(remoteClient);
				fireTableRowsInserted(clients.size() - 1, clients.size() - 1);
			}
		} else {
			fireTableDataChanged();
		}
	}
}
