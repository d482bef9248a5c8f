/*
 * Publishes, for each hour, an XML list of the active downloads' keys and missing blocks under a
 * KSK key numbered by index. getNextJob decides when a job is built: after an hour since the last
 * attempt with downloads pending, or when insertNow asks for a retry, and only once discovery has
 * reported the last index past. The inner job serializes the list and inserts it through the
 * engine. processResult then updates state: success clears insertNow, a key collision advances the
 * index, and any failure sets insertNow again. Discovery callbacks feed the next free index
 * through setIndex, and the index resets when the GMT hour changes.
 */
package solvivex.core.service.request.insert;

import solvivex.core.fcp2.FcpException;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.formatter.DateFormatter;
import solvivex.core.formatter.Hex;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.EngineStoppedException;
import solvivex.core.service.download.DownloadService;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.request.discovery.UploadRequestDiscoveryListener;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.BlockUpdate;
import solvivex.messenger.message.DownloadFile;
import solvivex.messenger.message.SharedFile;
import solvivex.messenger.message.UploadFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UploadRequestInsertService extends AbstractEngineService implements UploadRequestDiscoveryListener {

	private static Logger logger = Logger.getLogger(UploadRequestInsertService.class.getName());
	public static final String NAME = "Upload Request Insert Service";
	private static String identifier = "uprequestinsert-";
	private static long counter = 0;
	
	private TimeZone gmt;
	private long lastInsertTime;
	private int insertIndex;
	private Calendar insertTime;
	private DownloadService downloadService;
	private volatile boolean insertNow;
	private volatile boolean canInsert;

	public synchronized void setIndex(int index) {
		// Stores one past the given index so the next insert targets the first unused slot; a
		// found index of 3 gives 4, and setIndex(-1) gives 0.
		insertIndex = index + 1;
	}
	
	public void uploadRequestDiscoveryLastIndexPast() {
		// Allows inserting in getNextJob, which clears the flag again whenever no insert is due.
		canInsert = true;
	}

	@Override
	public String getName() {
		return UploadRequestInsertService.NAME;
	}

	public void uploadRequestDiscoveryAdd(SharedFile sharedFile, UploadFile upload) { }

	public void uploadRequestDiscoveryUpdate(int ID_FreenetFile, List<BlockUpdate> blockUpdate, long time) { }

	public void uploadRequestDiscoveryNewIndexFound(int index) {
		setIndex(index);
	}
	
	public void init(TimeZone gmt, DownloadService downloadService) {
		super.init();
		this.gmt = gmt;
		this.lastInsertTime = 0;
		this.insertNow = false;
		this.canInsert = false;
		this.insertTime = Calendar.getInstance(gmt);
		this.insertIndex = 0;
		this.downloadService = downloadService;
	}
	
	@Override
	public void destroy() {
	}

	protected SimpleXML createUploadRequestProperties(List<DownloadFile> activeDownloads) {
		SimpleXML uploadRequestXML = new SimpleXML("upload-request");
		SimpleXML requestNodes = uploadRequestXML.append("requests");
		for (DownloadFile download : activeDownloads) {
			SimpleXML requestNode = requestNodes.append("request");
			requestNode.append("key", download.key);
			
			// Only an available manifest is reported as available; any other status is written as
			// the ordinal of notAvailable.
			if (download.statusManifest == BlockStatus.available) {
				requestNode.append("manifest", Integer.toString(BlockStatus.available.ordinal()));
			}
			else {
				requestNode.append("manifest", Integer.toString(BlockStatus.notAvailable.ordinal()));
			}	
			
			// Bits are set for blocks that are not yet available, so the hex string marks what is
			// still needed; statuses [available, notAvailable, available] set only bit 1.
			BitSet blockLists = new BitSet(download.blocksStatus.length);
			for (int index=0; index<download.blocksStatus.length; index++) {
				if (download.blocksStatus[index] != BlockStatus.available) {
					blockLists.set(index);
				}
			}
			requestNode.append("blocks", Hex.toHex(blockLists));
		}
		return uploadRequestXML;
	}	
	
	@Override
	protected synchronized Job getNextJob() {
		// Milliseconds since the last job was created; lastInsertTime starts at 0, so the first
		// check always exceeds the one-hour threshold.
		long distance = System.currentTimeMillis() - this.lastInsertTime;
		
		// Reset requests index at the beginning of a new hour
		Calendar currentTime = Calendar.getInstance(gmt);
		// Only the hour field is compared, so a move from hour 14 to 15 GMT, or to the same hour
		// on another day, restarts numbering at index 0.
		if (currentTime.get(Calendar.HOUR_OF_DAY) != this.insertTime.get(Calendar.HOUR_OF_DAY)) {
			this.insertTime = Calendar.getInstance(gmt);
			setIndex(-1);
		}

		// Generate upload request and insert it
		List<DownloadFile> activeDownloads = this.downloadService.findRequestDownloads();
		// 1000 * 60 * 60 is 3,600,000 ms, one hour; insertNow forces an insert after a failed
		// attempt, whatever the time or the number of downloads.
		if ((activeDownloads.size() > 0 && distance > 1000 * 60 * 60) || this.insertNow) {
			if (this.canInsert) {
				// Set when the job is created rather than when it succeeds, so the hour wait
				// counts from the attempt, while failures bypass it through insertNow.
				this.lastInsertTime = System.currentTimeMillis();
				return new UploadRequestInsertJob(this.insertTime, this.insertIndex, activeDownloads);
			}
		}
		else {
			// When nothing is due, the permission from discovery is withdrawn, so a new
			// last-index-past signal is needed before the next insert.
			this.canInsert = false;
		}

		return null;
	}

	@Override
	protected boolean processResult(JobResult jobResult) {
		if (jobResult.isSuccess()) {
			this.insertNow = false;
			return false;
		}

		UploadRequestInsertJobResult uploadRequestInsertJobResult = (UploadRequestInsertJobResult) jobResult;
		UploadRequestInsertJob uploadRequestInsertJob = (UploadRequestInsertJob) jobResult.getJob();

		// A failure without retry means a key collision; the index is advanced only if it still
		// equals the job's index, so a value already moved by discovery is not bumped a second
		// time.
		if (uploadRequestInsertJobResult.isRetry() == false && uploadRequestInsertJob.insertIndex == this.insertIndex) {
			// Already inserted, increase the field insertIndex
			this.setIndex(this.insertIndex);
		}
		this.insertNow = true;		
		return true;
	}
	
	private class UploadRequestInsertJob implements Job {

		private final Calendar insertTime;
		private final int insertIndex;
		private final List<DownloadFile> activeDownloads;
		
		public UploadRequestInsertJob(Calendar insertTime, int insertIndex, List<DownloadFile> activeDownloads) {
			this.insertTime = insertTime;
			this.insertIndex = insertIndex;
			this.activeDownloads = activeDownloads;
		}

		public JobResult execute() {
			// Builds KSK@<network name>/uploadrequest/<time portion>/<index>, using the time and
			// index captured when getNextJob created the job.
			String key = "KSK@"
							+ Configuration.getProperty("app.networkname") + "/"
							+ "uploadrequest" + "/"
							+ DateFormatter.getKeyPortion(this.insertTime) + "/" + Integer.toString(insertIndex);

			SimpleXML uploadRequestXML = null;
			byte[] uploadRequestBytes = null;
			
			try {
				// Creation of message to insert
				uploadRequestXML = createUploadRequestProperties(this.activeDownloads);
				uploadRequestBytes = XML.transformToByteArray(uploadRequestXML.getDocument());
				
				// Insert
				logger.log(Level.INFO, I18n.getString("UploadRequestInsertService.1") + key);
				// The static counter is appended to the identifier and incremented on each put;
				// the timeout defaults to 1800000 ms, thirty minutes.
				engine.putKey(UploadRequestInsertService.identifier + counter++,
							  key,
							  new ByteArrayInputStream(uploadRequestBytes),
							  uploadRequestBytes.length,
							  true,
							  Long.parseLong(Configuration.getProperty("service.uploadrequest.insert.timeout", "1800000")));

				logger.log(Level.INFO, I18n.getString("UploadRequestInsertService.2") + key);
				return new UploadRequestInsertJobResult(this, true);
			}
			catch (FcpKeyCollisionException fkce) {
				// The key ask is already insert, it's not a failure
				// Next time, we will try to insert a new key
				logger.log(Level.INFO, I18n.getString("UploadRequestInsertService.4") + key, fkce);
				// Failure without retry is the combination processResult reads as a collision, so
				// it advances the index.
				return new UploadRequestInsertJobResult(this, false);
			}
			catch (IOException ioe) {
				logger.log(Level.WARNING, I18n.getString("UploadRequestInsertService.5") + key, ioe);
			}
			catch (FcpException fe) {
				logger.log(Level.INFO, I18n.getString("UploadRequestInsertService.6") + key, fe);
			}
			catch (EngineStoppedException ese) {
				logger.log(Level.WARNING, I18n.getString("UploadRequestInsertService.7") + key, ese);
				// Sets the inherited stopping flag before falling through to the retry result
				// below.
				stopping = true;
			}
			
			// Every other failure ends here with retry true, so processResult keeps the index and
			// only sets insertNow.
			return new UploadRequestInsertJobResult(this, false, true);
		}
		
	}

	private static class UploadRequestInsertJobResult extends AbstractJobResult {
		
		/**
		 * Separates transient failures (true) from a key collision (false) when success is false.
		 */
		private final boolean retry;
		
		protected UploadRequestInsertJobResult(UploadRequestInsertJob uploadRequestInsertJob, boolean success) {
			this(uploadRequestInsertJob, success, false);
		}

		protected UploadRequestInsertJobResult(UploadRequestInsertJob uploadRequestInsertJob, boolean success, boolean retry) {
			super(uploadRequestInsertJob, success);
			this.retry = retry;
		}
		
		protected boolean isRetry() {
			return this.retry;
		}
	}

}
