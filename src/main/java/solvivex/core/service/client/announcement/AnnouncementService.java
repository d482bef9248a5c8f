package solvivex.core.service.client.announcement;

import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpException;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.formatter.DateFormatter;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.AbstractService;
import solvivex.core.service.EngineStoppedException;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.main.Version;
import solvivex.messenger.message.KnownClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * The ClientAnnouncementService sends the client announce once per hour.
 * 
 */
public class AnnouncementService extends AbstractEngineService {

	/**
	 * the logger for this instance
	 */
	private static Logger logger = Logger.getLogger( AnnouncementService.class
			.getName() );

	/**
	 * Name of this service.
	 */
	public static final String NAME = "Announcement Service";

	/**
	 * The first characters of the job identifier.
	 */
	private static final String identifier = "announce-";

	/**
	 * counter for the job identifier.
	 */
	private static long counter = 0;

	/**
	 * Current Client object.
	 */
	private KnownClient client;

	/**
	 * the GMT time zone
	 */
	private TimeZone gmt;

	/**
	 * true if announcement should be inserted now.
	 */
	private volatile boolean insertNow;

	/**
	 * true if the last index is found and an announcement can be inserted.
	 */
	private boolean canInsert;

	/**
	 * system milliseconds of the last insert attempt.
	 */
	private long lastInsertTime;

	/**
	 * the index to insert.
	 */
	private volatile int insertIndex;

	/**
	 * the hour the announcements are inserted for.
	 */
	private Calendar insertTime;

	/**
	 * The index has been found.
	 * 
	 * @param index index
	 */
	public synchronized void setIndex(final int index) {
		if (index >= insertIndex || index < 0) {
			insertIndex = index + 1;
		}
	}

	/**
	 * The index has not been found after three tries.
	 */
	public void discoveryLastIndexPast() {
		canInsert = true;
	}

	/**
	 * @return name of this service.
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * sets the client.
	 * 
	 * @param client the client object.
	 */
	public void setClient(final KnownClient client) {
		this.client = client;
	}

	/**
	 * let the service directly insert an announcement
	 */
	public void insertNow() {
		insertNow = true;
	}

	public void init(final TimeZone gmt) {
		super.init();
		this.gmt = gmt;
		insertNow = false;
		canInsert = false;
		lastInsertTime = 0;
		insertTime = Calendar.getInstance(gmt);
		insertIndex = 0;
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * Creates the announcement.
	 * 
	 * @return the announcement.
	 */
	protected Document createAnnouncement() {
		SimpleXML announcementXML = new SimpleXML( "announcement" );
		announcementXML.append("client-id", client.clientId);
		announcementXML.append("client-name", Configuration
				.getProperty("app.client.name"));
		announcementXML.append( "client-version", Version.getVersion() );
		announcementXML.append("client-address", client.publicAddress);
		announcementXML.append("client-filelist-index", Integer
				.toString( client.index ));
		announcementXML.append("client-timestamp", Long
				.toString( client.listen ));
		return announcementXML.getDocument();
	}

	/**
	 * Returns the next announcement insert job, if one is due.
	 */
	@Override
	protected Job getNextJob() {
		boolean insertedThisHour = true;
		long distance = System.currentTimeMillis() - lastInsertTime;
		if ( Calendar.getInstance(gmt).get( Calendar.HOUR_OF_DAY ) != insertTime
				.get( Calendar.HOUR_OF_DAY ) ) {
			insertTime = Calendar.getInstance(gmt);
			setIndex(-1);
		}

		if ( distance > 3600000 || insertNow ) {
			insertedThisHour = false;
			lastInsertTime = System.currentTimeMillis();
			insertNow = true;
		}

		if ( !insertedThisHour ) {
			if ( canInsert ) {
				return new AnnouncementJob(insertTime, insertIndex);
			}
		} else {
			canInsert = false;
		}
		return null;
	}

	/**
	 * Checks the result and sets next index.
	 * 
	 * @param jobResult job result.
	 */
	@Override
	protected boolean processResult(final JobResult jobResult) {

		if ( jobResult.isSuccess() ) {
			insertNow = false;
			return false;
		}
		AnnouncementJobResult announcementJobResult = (AnnouncementJobResult) jobResult;
		AnnouncementJob announcementJob = (AnnouncementJob) jobResult.getJob();
		if ( !announcementJobResult.isRetry() ) {
			// increase index only if it is not changed since jobstart.
			if ( announcementJob.insertIndex == insertIndex ) {
				setIndex( insertIndex );
			}
		}
		return true;
	}

	/**
	 * Insert job.
	 * 
	 */
	private class AnnouncementJob implements Job {

		/**
		 * the time to announce.
		 */
		private final Calendar insertTime;

		/**
		 * the index to insert.
		 */
		private final int insertIndex;

		/**
		 * Constructor.
		 * 
		 * @param insertTime time to use for the announcement
		 * @param insertIndex index to insert.
		 */
		public AnnouncementJob(final Calendar insertTime, final int insertIndex) {
			this.insertTime = insertTime;
			this.insertIndex = insertIndex;
		}

		/**
		 * Updates the client record and inserts the announcement.
		 */
		public JobResult execute() {
			client.listen = lastInsertTime;
			try (PreparedStatement ps = Database
						.prepareStatement("UPDATE Client SET Version = ?, TimeStamp = ? WHERE ID_Client = ?")) {
				ps.setString(1, Version.getVersion());
				ps.setTimestamp(2, new Timestamp(lastInsertTime));
				ps.setString(3, client.clientId);
				ps.executeUpdate();
			} catch (SQLException e) {
				logger.log(Level.SEVERE, I18n
						.getString("AnnouncementService.18"), e);
			}

			Document announcement = createAnnouncement();

			if (announcement != null) {
				byte[] announcementContent = XML
						.transformToByteArray(announcement);
				String key = "KSK@" + Configuration.getProperty("app.networkname")
						+ "/announcement/" + DateFormatter.getKeyPortion(insertTime)
						+ "/" + insertIndex;
				try {
					logger
							.log(
									Level.INFO,
									I18n.getString( "AnnouncementService.1" )
											+ key);
					engine.putKey(identifier + (counter++), key,
							new ByteArrayInputStream(announcementContent),
							announcementContent.length, true, Long
									.parseLong(Configuration.getProperty("service.announcement.timeout", "1800000")));
					logger
							.log(
									Level.INFO,
									I18n.getString( "AnnouncementService.2" )
											+ key);
					return new AnnouncementJobResult(this, true);
				} catch (FcpKeyCollisionException fkce) {
					logger.log(Level.INFO, I18n.getString( "AnnouncementService.3" )
							+ key, fkce);
					return new AnnouncementJobResult(this, false, false);
				} catch (FcpException fe) {
					logger
							.log(
									Level.INFO,
									I18n.getString( "AnnouncementService.4" )
											+ key, fe);
				} catch (IOException ioe) {
					logger
							.log(
									Level.INFO,
									I18n.getString( "AnnouncementService.5" )
											+ key, ioe);
				} catch (EngineStoppedException ese) {
					stopping = true;
				}
			}
			return new AnnouncementJobResult(this, false, true);
		}
	}

	/**
	 * A job result.
	 * 
	 */
	private static class AnnouncementJobResult extends
			AbstractService.AbstractJobResult {

		/**
		 * true if same job should be processed again.
		 */
		private final boolean retry;

		/**
		 * Constructor.
		 * 
		 * @param announcementJob the reference to the job.
		 * @param success true if job was successful.
		 */
		protected AnnouncementJobResult(final AnnouncementJob announcementJob,
				final boolean success) {
			this(announcementJob, success, false);
		}

		/**
		 * Constructor.
		 * 
		 * @param announcementJob the reference to the job
		 * @param success true if job was successful.
		 * @param retry true if job should be tried again.
		 */
		protected AnnouncementJobResult(final AnnouncementJob announcementJob,
				final boolean success, final boolean retry) {
			super(announcementJob, success);
			this.retry = retry;
		}

		/**
		 * @return the retry
		 */
		protected boolean isRetry() {
			return retry;
		}
	}
}
