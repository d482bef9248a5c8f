package solvivex.core.service.client.discovery;

import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpException;
import solvivex.core.formatter.DateFormatter;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.AbstractService;
import solvivex.core.service.EngineStoppedException;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.KnownClient;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * The client discovery service scans for announcements of new clients.
 * 
 * 
 */
public class DiscoveryService extends AbstractEngineService {

	/**
	 * the logger instance for this class
	 */
	private static Logger logger = Logger.getLogger(DiscoveryService.class
			.getName());

	/**
	 * Name of this service.
	 */
	public static final String NAME = "Discovery Service";

	/**
	 * The first characters of the job identifier.
	 */
	private static final String identifier = "discovery-";

	/**
	 * counter for the job identifier.
	 */
	private static long counter = 0;

	/**
	 * Registered listeners.
	 */
	private List<DiscoveryListener> discoveryListeners;

	/**
	 * the users who are already known.
	 */
	private List<KnownClient> clients;

	/**
	 * the GMT time zone.
	 */
	private TimeZone gmt;

	/**
	 * A map with the highest index tried for each hour.
	 */
	private Map<Long, Integer> lastIndexTried;

	/**
	 * A map with the highest index found for each hour.
	 */
	private Map<Long, Integer> lastIndexFound;

	/**
	 * @return name of this service.
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Adds a DiscoveryListener.
	 * 
	 * @param discoveryListener the listener.
	 */
	public void addDiscoveryListener(final DiscoveryListener discoveryListener) {
		if (!discoveryListeners.contains(discoveryListener)) {
			discoveryListeners.add(discoveryListener);
		}
	}

	/**
	 * Removes the specified DiscoveryListener.
	 * 
	 * @param discoveryListener the listener to remove.
	 */
	public void removeDiscoveryListener(
			final DiscoveryListener discoveryListener) {
		discoveryListeners.remove(discoveryListener);
	}

	/**
	 * Informs the listeners about a new or updated client.
	 * 
	 * @param client the client.
	 */
	protected void fireDiscoveryComplete(final KnownClient client) {
		for (DiscoveryListener discoveryListener : discoveryListeners) {
			discoveryListener.discoveryComplete(client);
		}
	}

	/**
	 * DiscoveryListeners are informed about a new index found in the current
	 * hour.
	 * 
	 * @param index announcement index
	 */
	private void fireDiscoveryNewIndexFound(final int index) {
		for (DiscoveryListener discoveryListener : discoveryListeners) {
			discoveryListener.discoveryNewIndexFound(index);
		}
	}

	/**
	 * DiscoveryListeners are informed about the last index is found.
	 */
	private void fireDiscoveryLastIndexPast() {
		for (DiscoveryListener discoveryListener : discoveryListeners) {
			discoveryListener.discoveryLastIndexPast();
		}
	}

	public void init(final TimeZone gmt, final List<KnownClient> clients) {
		super.init();
		this.gmt = gmt;
		discoveryListeners = new ArrayList<DiscoveryListener>(1);
		lastIndexTried = new HashMap<Long, Integer>(4);
		lastIndexFound = new HashMap<Long, Integer>(4);
		this.clients = clients;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		discoveryListeners.clear();
		super.destroy();
	}

	/**
	 * Parses the discovery file.
	 * 
	 * @param discoveryData discovery file data.
	 * @return the parsed document.
	 */
	protected Document readDiscovery(final byte[] discoveryData) {
		return XML.transformToDocument( discoveryData );
	}

	/**
	 * Parses the client data and stores or updates the client.
	 * 
	 * @param key the key the announcement was read from.
	 * @param clientDocument the client document.
	 */
	protected void parseClient(final String key, final Document clientDocument) {
		SimpleXML clientXML = SimpleXML.fromDocument( clientDocument );

		KnownClient client;
		try {
			client = new KnownClient(clientXML.getNode("client-name")
					.getValue(), clientXML.getNode("client-id").getValue(),
					clientXML.getNode("client-version").getValue(), clientXML
							.getNode("client-address").getValue(), Integer
							.parseInt(clientXML.getNode("client-filelist-index")
									.getValue()), 0, 0, 0, Long.parseLong(clientXML
							.getNode("client-timestamp").getValue()));
		} catch (NullPointerException | NumberFormatException e) {
			// a missing field or a bad number: the announcement is not valid
			logger.log(Level.INFO, I18n.getString( "DiscoveryService.5" )
					+ key + I18n.getString( "DiscoveryService.6" ), e);
			return;
		}
		try {
			int index = clients.indexOf(client);
			if (index > -1) {
				KnownClient oldClient = clients.get( index );
				if ( oldClient.listen <= client.listen ) {
					try (PreparedStatement ps = Database
							.prepareStatement("UPDATE Client SET Name = ?, Version = ?, PublicAddress = ?, FileListIndex = ?, TimeStamp = ? WHERE ID_Client = ?")) {
						ps.setString(1, client.userName);
						ps.setString(2, client.version);
						ps.setString(3, client.publicAddress);
						ps.setInt(4, client.index);
						ps.setTimestamp(5, new Timestamp(client.listen));
						ps.setString(6, client.clientId);
						ps.executeUpdate();
					}
					client.indexFound = oldClient.indexFound;
					client.files = oldClient.files;
					client.filesSize = oldClient.filesSize;
					clients.set(index, client);
					fireDiscoveryComplete(client);
					logger
							.log(
									Level.INFO,
									I18n.getString( "DiscoveryService.0" )
											+ client.clientId);
				}
			} else {
				try (PreparedStatement ps = Database
						.prepareStatement("INSERT INTO Client (ID_Client, Name, Version, PublicAddress, FileListIndexFound, FileListIndex, TimeStamp) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
					ps.setString(1, client.clientId);
					ps.setString(2, client.userName);
					ps.setString(3, client.version);
					ps.setString(4, client.publicAddress);
					ps.setInt(5, 0);
					ps.setInt(6, client.index);
					ps.setTimestamp(7, new Timestamp(client.listen));
					ps.executeUpdate();
				}
				clients.add(client);
				fireDiscoveryComplete(client);
				logger.log(Level.INFO, I18n.getString( "DiscoveryService.0" )
						+ client.clientId);
			}
		} catch (SQLException e) {
			logger.log(Level.INFO, I18n.getString( "DiscoveryService.2" ), e);
		}
	}

	/**
	 * Returns the next Discovery job.
	 */
	@Override
	protected Job getNextJob() {
		Calendar currentDate = Calendar.getInstance(gmt);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
		int hoursBack = 0;
		int localLastIndexTried;
		int localLastIndexFound;

		do {
			// get the higher index tried and found for this hour
			localLastIndexTried = -1;
			if (lastIndexTried.containsKey(currentDate.getTimeInMillis())) {
				localLastIndexTried = lastIndexTried.get(currentDate
						.getTimeInMillis());
			}
			localLastIndexFound = -1;
			if (lastIndexFound.containsKey(currentDate.getTimeInMillis())) {
				localLastIndexFound = lastIndexFound.get(currentDate
						.getTimeInMillis());
			}
			// inform the listeners when the index after the last found one has
			// been tried in the current hour
			if ((hoursBack == 0) && localLastIndexTried == localLastIndexFound + 1) {
				fireDiscoveryLastIndexPast();
			}
			// try three more times with the next indexes
			if (localLastIndexTried <= localLastIndexFound + 2) {
				lastIndexTried.put(currentDate.getTimeInMillis(),
						localLastIndexTried + 1);
				return new DiscoveryJob(currentDate, localLastIndexTried + 1);
			} else {
				hoursBack++;
				if ( hoursBack == 3 ) {
					// delete data older than three hours past from current time, because past the time frame can not change anymore
					
					Iterator<Map.Entry<Long, Integer>> it = lastIndexFound.entrySet().iterator();
					while ( it.hasNext() ) {
						if ( it.next().getKey() < currentDate.getTimeInMillis() ) {
							it.remove();
						}
					}
					
					// reset the tried indexes to the found ones and start again with the current hour
					currentDate = Calendar.getInstance(gmt);
					lastIndexTried.clear();
					lastIndexTried.putAll( lastIndexFound );
					hoursBack = 0;
					return null;
				} else {
					// check next hour
					currentDate.add( Calendar.HOUR_OF_DAY, -1 );
				}
			}
		} while (true);
	}

	/**
	 * If announcement was successfully processed, the service remembers the
	 * index found for its hour.
	 */
	@Override
	protected boolean processResult(final JobResult jobResult) {
		if (jobResult.isSuccess()) {
			// remember the highest index found for this hour
			DiscoveryJob discoveryJob = (DiscoveryJob) jobResult.getJob();
			lastIndexFound.put( discoveryJob.getDiscoveryDate()
					.getTimeInMillis(), discoveryJob.getIndex() );
			if ( Calendar.getInstance(gmt).get(Calendar.HOUR_OF_DAY) == discoveryJob.getDiscoveryDate().get(Calendar.HOUR_OF_DAY) ) {
				// inform the listeners
				fireDiscoveryNewIndexFound( discoveryJob.getIndex() );
				logger.log(Level.INFO, I18n.getString( "DiscoveryService.1" )
						+ discoveryJob.getIndex());
			}
		}
		return true;
	}

	/**
	 * Discovery job.
	 * 
	 */
	private class DiscoveryJob implements Job {

		/**
		 * the date/hour to scan for announcements.
		 */
		private final Calendar discoveryDate;

		/**
		 * the index to check.
		 */
		private final int index;

		/**
		 * Constructor.
		 * 
		 * @param discoveryDate date of the announcement to check
		 * @param index the index to check.
		 */
		public DiscoveryJob(final Calendar discoveryDate, final int index) {
			this.discoveryDate = discoveryDate;
			this.index = index;
		}

		/**
		 * @return the discoveryDate
		 */
		public Calendar getDiscoveryDate() {
			return discoveryDate;
		}

		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * Retrieves the announcement and returns a job result.
		 */
		public JobResult execute() {
			String key = "KSK@" + Configuration.getProperty("app.networkname")
					+ "/announcement/" + DateFormatter.getKeyPortion(discoveryDate) + "/"
					+ index;
			try {
				logger.log(Level.INFO, I18n.getString( "DiscoveryService.3" )
						+ key + I18n.getString( "DiscoveryService.4" ));
				byte[] discoveryData = engine.getKey(identifier
						+ (counter++), key, Long.parseLong(Configuration.getProperty(
								"service.discovery.timeout", "60000")));

				Document discovery = readDiscovery(discoveryData);
				if (discovery != null) {
					parseClient(key, discovery);
				} else {
					logger.log(Level.INFO, I18n.getString( "DiscoveryService.5" )
							+ key + I18n.getString( "DiscoveryService.6" ));
				}
				return new DiscoveryJobResult( this, true );
			} catch (FcpException fe) {
				logger.log(Level.INFO, I18n.getString( "DiscoveryService.7" )
						+ key + I18n.getString( "DiscoveryService.8" ), fe);
			} catch (IOException ioe) {
				logger.log(Level.INFO, I18n.getString( "DiscoveryService.9" )
						+ key + I18n.getString( "DiscoveryService.10" ), ioe);
			} catch (EngineStoppedException ese) {
				stopping = true;
			}
			return new DiscoveryJobResult( this, false );
		}
	}

	/**
	 * A job result.
	 * 
	 */
	private static class DiscoveryJobResult extends
			AbstractService.AbstractJobResult {

		/**
		 * true if announcement was found.
		 */
		private boolean announcementFound = false;
		
		/**
		 * Constructor.
		 * @param job the reference to the original job.
		 * @param success true if job was successful (does not say anything, whether a client was found).
		 */
		protected DiscoveryJobResult(DiscoveryJob job, boolean success) {
			super(job, success);
		}

		/**
		 * true if announcement was found.
		 * @return the announcementFound 
		 */
		protected boolean isAnnouncementFound() {
			return announcementFound;
		}

		/**
		 * true if announcement was found.
		 * @param announcementFound the announcementFound to set
		 */
		protected void setAnnouncementFound(boolean announcementFound) {
			this.announcementFound = announcementFound;
		}
	}
}
