package solvivex.core.service.filelist.collector;

import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpException;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.EngineStoppedException;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.KnownClient;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * This service class is for the job of downloading all filelists of known
 * clients from freenet.
 * 
 */
public class FilelistCollectorService extends AbstractEngineService {
	private static Logger logger = Logger
			.getLogger(FilelistCollectorService.class.getName());
	/**
	 * The name of this service. Since there is only one instance of this
	 * service within the application context a static final value will be
	 * exposed.
	 */
	public static final String NAME = "Filelist Collecting Service";
	/**
	 * Request identifiers are this prefix plus the static counter, which is shared by all
	 * instances and incremented once per fetch, giving "filelistcollector-0",
	 * "filelistcollector-1" and so on.
	 */
	private static String identifier = "filelistcollector-";
	private static long counter = 0;

	private Random random;

	/** All registered <code>FilelistCollectorListener</code>s. */
	private List<FilelistCollectorListener> filelistCollectorListeners;

	/**
	 * This is the list passed to init, used as given. Each pass reads index and indexFound from
	 * these clients, and parseFilelist updates them in place.
	 */
	private List<KnownClient> clients;

	public String getName() {
		return FilelistCollectorService.NAME;
	}

	/**
	 * Add a <code>FilelistCollectorListener</code> to this service.
	 * 
	 * @param filelistCollectorListener
	 *            A instance of a class that implements the
	 *            <code>FilelistCollectorListener</code> interface.
	 */
	public void addFilelistCollectorListener(
			FilelistCollectorListener filelistCollectorListener) {
		filelistCollectorListeners.add(filelistCollectorListener);
	}

	/**
	 * Remove a <code>FilelistCollectorListener</code> from this service.
	 * 
	 * @param filelistCollectorListener
	 *            the <code>FilelistCollectorListener</code> to remove.
	 */
	public void removeFilelistCollectorListener(
			FilelistCollectorListener filelistCollectorListener) {
		filelistCollectorListeners.remove(filelistCollectorListener);
	}

	/**
	 * Fire an event to all registered <code>FilelistCollectorListener</code>s
	 * that informes them that collecting of a filelist succeeded.
	 * 
	 * @param client
	 *            a <code>KnownClient</code> instance for which the filelist was
	 *            successfully collected.
	 */
	protected void fireFilelistCollectingSucceeded(KnownClient client) {
		for (FilelistCollectorListener filelistCollectorListener : filelistCollectorListeners) {
			filelistCollectorListener.filelistCollectingComplete(client);
		}
	}

	/**
	 * Must run before any listener is added, because the listener list is created here. The random
	 * source is seeded with the current time.
	 */
	public void init(List<KnownClient> clients) {
		super.init();
		filelistCollectorListeners = new ArrayList<FilelistCollectorListener>();
		random = new Random(System.currentTimeMillis());
		this.clients = clients;
	}

	@Override
	public void destroy() {
		filelistCollectorListeners.clear();
		super.destroy();
	}

	/**
	 * Imports a filelist for a certain client into the database.
	 * <p>
	 * The file list is represented in an XML stream as follows:
	 * </p>
	 * <p>
	 * .-[filelist]<br />
	 * |--.-[files]<br />
	 * |&nbsp;&nbsp;&nbsp;|--.-[file]<br />
	 * |&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;|--[name]<br />
	 * |&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;|--[blocksize]<br />
	 * |&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;|--[md5]<br />
	 * |&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;|--[length]<br />
	 * |&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;|--[key]<br />
	 * |&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;|--[comment]<br />
	 * |&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;|--[rating]<br />
	 * |&nbsp;&nbsp;&nbsp;-- ...<br />
	 * |--...<br />
	 * -
	 * </p>
	 * 
	 * @param remoteClient
	 *            the <code>KnownClient</code> for which the filelist is imported
	 * @param filelistDocument
	 *            the filelist in DOM
	 * @return the updated <code>KnownClient</code> data.
	 * @throws SQLException
	 *             if an error occurs during database operations.
	 */
	protected KnownClient parseFilelist(KnownClient remoteClient, int fetchedIndex,
			Document filelistDocument) throws SQLException {

		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs = null;

		// The delete is prepared here but only executed after the structure and number checks
		// pass. A filelist without a usable root, without file nodes or with a bad number returns
		// null and leaves the client's stored rows untouched.
		PreparedStatement psDeleteFilelist = Database
				.prepareStatement("DELETE FROM FileList WHERE ID_Client = ?");
		psDeleteFilelist.setString(1, remoteClient.clientId);

		try {
			SimpleXML filelistXML = SimpleXML.fromDocument(filelistDocument);

			if (filelistXML == null) {
				logger
						.log(
								Level.INFO,
								I18n.getString("FilelistCollectorService.0") //$NON-NLS-1$
										+ remoteClient.clientId);
				return null;
			}

			SimpleXML filesXML = filelistXML.getNode("files"); //$NON-NLS-1$
			SimpleXML[] fileXMLs = (filesXML == null) ? null : filesXML.getNodes("file"); //$NON-NLS-1$

			if (fileXMLs == null) {
				logger
						.log(
								Level.INFO,
								I18n.getString("FilelistCollectorService.1") //$NON-NLS-1$
										+ remoteClient.clientId);
				return null;
			}

			// blocksize, length and rating are read before the delete, so a missing or
			// non-numeric value leaves the stored list as it was.
			try {
				for (SimpleXML fileXML : fileXMLs) {
					Integer.parseInt(fileXML.getNode("blocksize").getValue()); //$NON-NLS-1$
					Long.parseLong(fileXML.getNode("length").getValue()); //$NON-NLS-1$
					Integer.parseInt(fileXML.getNode("rating").getValue()); //$NON-NLS-1$
				}
			} catch (NumberFormatException | NullPointerException e) {
				logger.log(Level.INFO, I18n.getString("FilelistCollectorService.9") //$NON-NLS-1$
						+ remoteClient.clientId, e);
				return null;
			}

			// get rid of the client's shared files maintained in the database, if
			// any, because we now want to import all of them.
			psDeleteFilelist.executeUpdate();

			ps = Database
					.prepareStatement("SELECT ID_FreenetFile FROM FreenetFile WHERE Key = ?"); //$NON-NLS-1$
			ps1 = Database
					.prepareStatement("INSERT INTO FreenetFile (Key, Name, Md5, BlockSize, Length) VALUES (?, ?, ?, ?, ?)"); //$NON-NLS-1$
			ps2 = Database
					.prepareStatement("INSERT INTO FileList (ID_Client, ID_FreenetFile, Name, Comment, Rating) VALUES (?, ?, ?, ?, ?)"); //$NON-NLS-1$

			int ID_FreenetFile;

			long filesSize = 0;
			for (SimpleXML fileXML : fileXMLs) {
				ps.setString(1, fileXML.getNode("key").getValue()); //$NON-NLS-1$

				rs = ps.executeQuery();

				// FreenetFile rows are shared by all clients and keyed by Key. When the key already
				// exists, its stored name, md5, block size and length are kept, not overwritten.
				if (!rs.next()) {
					// key does not yet exist in the database
					ps1.setString(1, fileXML.getNode("key").getValue()); //$NON-NLS-1$
					ps1.setString(2, fileXML.getNode("name").getValue()); //$NON-NLS-1$
					ps1.setString(3, fileXML.getNode("md5").getValue()); //$NON-NLS-1$
					ps1.setInt(4, Integer.parseInt(fileXML.getNode("blocksize") //$NON-NLS-1$
							.getValue()));
					ps1.setLong(5, Long.parseLong(fileXML.getNode("length") //$NON-NLS-1$
							.getValue()));

					ps1.executeUpdate();

					// Reads back the identity generated by the insert just above, returned in the
					// column labelled "@p0".
					rs = Database.executeQuery("CALL IDENTITY()"); //$NON-NLS-1$

					rs.next();

					ID_FreenetFile = rs.getInt("@p0"); //$NON-NLS-1$
					rs.getStatement().close();
				} else {
					ID_FreenetFile = rs.getInt("ID_FreenetFile"); //$NON-NLS-1$
				}

				ps2.setString(1, remoteClient.clientId);
				ps2.setInt(2, ID_FreenetFile);
				ps2.setString(3, fileXML.getNode("name").getValue()); //$NON-NLS-1$
				ps2.setString(4, fileXML.getNode("comment").getValue()); //$NON-NLS-1$
				ps2.setInt(5, Integer.parseInt(fileXML.getNode("rating") //$NON-NLS-1$
						.getValue()));

				// Every file entry is counted, including ones whose FileList insert fails below. Two
				// entries of length 100 give 200 even if the second insert fails.
				filesSize += Long.parseLong(fileXML.getNode("length").getValue()); //$NON-NLS-1$

				// A client may share the same file under the same name in two
				// shared directories, which makes the insert fail. We have to
				// catch this here.
				try {
					// A failing insert is only logged, and the loop continues with the remaining
					// files.
					ps2.executeUpdate();
				} catch (SQLException sqle) {
					logger
							.log(
									Level.INFO,
									"Client " //$NON-NLS-1$
											+ remoteClient.clientId
											+ " are shared same file in two shared directory with same name ???", sqle); //$NON-NLS-1$
				}
			}

			remoteClient.files = fileXMLs.length;
			remoteClient.filesSize = filesSize;
			// Matching indexFound to the fetched index takes this client out of findClients until
			// it announces a higher index, also one announced while this list was fetched.
			remoteClient.indexFound = fetchedIndex;

			return remoteClient;
		} finally {
			psDeleteFilelist.close();
			if (ps != null) ps.close();
			if (ps1 != null) ps1.close();
			if (ps2 != null) ps2.close();
		}
	}

	private List<KnownClient> findClients() {
		List<KnownClient> result = new ArrayList<KnownClient>(1);
		for (KnownClient client : clients) {
			// Only clients whose announced index is ahead of the last imported one need a fetch.
			if (client.index > client.indexFound) {
				result.add(client);
			}
		}
		return result;
	}

	@Override
	protected Job getNextJob() {
		List<KnownClient> result = findClients();

		if (result.size() > 0) {
			// Picks a pending client at random instead of by list order. Returns null when no
			// client is pending.
			return new FilelistCollectorJob(result.get(random.nextInt(result
					.size())));
		}

		return null;
	}

	@Override
	protected boolean processResult(JobResult jobResult) {
		// Returns false whether the job succeeded or not.
		return false;
	}

	private static class FilelistCollectorJobResult extends AbstractJobResult {
		private final int fetchedIndex;

		protected FilelistCollectorJobResult(
				FilelistCollectorJob filelistCollectorJob, boolean success,
				int fetchedIndex) {
			super(filelistCollectorJob, success);
			this.fetchedIndex = fetchedIndex;
		}

		protected int getFetchedIndex() {
			return fetchedIndex;
		}
	}

	/**
	 * Inner job class to download a filelist for a single client from freenet.
	 * 
	 */
	private class FilelistCollectorJob implements Job {
		private final KnownClient remoteClient;

		public FilelistCollectorJob(KnownClient remoteClient) {
			this.remoteClient = remoteClient;
		}

		public KnownClient getRemoteClient() {
			return remoteClient;
		}

		public JobResult execute() {
			int fetchedIndex = remoteClient.index;
			try {
				// The key is the public address followed by "SolviVex-" and the index, e.g.
				// address A with index 3 gives "ASolviVex-3". FilelistInsertService builds its
				// key with the same suffix.
				String filelistKey = remoteClient.publicAddress + "SolviVex" //$NON-NLS-1$
						+ "-" //$NON-NLS-1$
						+ fetchedIndex;
				logger
						.log(
								Level.INFO,
								I18n.getString("FilelistCollectorService.2") + filelistKey); //$NON-NLS-1$
				// The timeout comes from configuration, defaulting to 1800000. A non-numeric
				// setting throws NumberFormatException, which none of the catch blocks below
				// handles.
				byte[] filelistData = engine.getKey(identifier + counter++,
						filelistKey, Long.parseLong(Configuration.getProperty(
								"service.filelist.collector.timeout", //$NON-NLS-1$
								"1800000"))); //$NON-NLS-1$
				logger
						.log(
								Level.INFO,
								I18n.getString("FilelistCollectorService.3") + filelistKey); //$NON-NLS-1$

				Document filelistXML = XML.transformToDocument(filelistData);

				if (filelistXML != null) {
					KnownClient client = parseFilelist(remoteClient, fetchedIndex, filelistXML);
					// parseFilelist returns null when the expected nodes are missing.
					if (client != null) {
						fireFilelistCollectingSucceeded(client);
					}
				} else {
					logger
							.log(
									Level.INFO,
									I18n.getString("FilelistCollectorService.4") + filelistKey); //$NON-NLS-1$
				}
				// A list that could not be read stays so at this index, so it is not fetched again.
				remoteClient.indexFound = fetchedIndex;

				filelistXML = null;
				filelistData = null;

				return new FilelistCollectorJobResult(this, true, fetchedIndex);
			} catch (SQLException sqle) {
				logger.log(Level.INFO, I18n
						.getString("FilelistCollectorService.5"), sqle); //$NON-NLS-1$
			} catch (FcpException fe) {
				logger.log(Level.INFO, I18n
						.getString("FilelistCollectorService.6"), fe); //$NON-NLS-1$
			} catch (IOException ioe) {
				logger.log(Level.INFO, I18n
						.getString("FilelistCollectorService.7"), ioe); //$NON-NLS-1$
			} catch (EngineStoppedException ese) {
				logger.log(Level.INFO, I18n
						.getString("FilelistCollectorService.8"), ese); //$NON-NLS-1$
				// After the engine stops, the service is flagged as stopping and the job reports
				// failure.
				stopping = true;
			}
			return new FilelistCollectorJobResult(this, false, fetchedIndex);
		}
	}
}
