/*
 * Discovers upload requests published under hourly key slots and turns them into upload records.
 * getNextJob walks the current hour and up to three earlier hours and picks the next index for the
 * first hour still within reach of its last found index. Each job fetches that slot's XML, and
 * parseUploadRequest matches its requests to shared files by key. It writes upload and per-block
 * status rows to the database and mirrors them in the upload service's list. processResult records
 * successful indices, and these steer later index choice. init must run before listeners are added
 * or jobs run, since it creates the listener list and both index maps.
 */
package solvivex.core.service.request.discovery;

import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpException;
import solvivex.core.formatter.DateFormatter;
import solvivex.core.formatter.Hex;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.AbstractService;
import solvivex.core.service.EngineStoppedException;
import solvivex.core.service.filelist.shared.SharedFileService;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.core.service.upload.UploadService;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.BlockUpdate;
import solvivex.messenger.message.SharedFile;
import solvivex.messenger.message.UploadFile;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UploadRequestDiscoveryService extends AbstractEngineService {
	private static Logger logger = Logger.getLogger(UploadRequestDiscoveryService.class.getName());
	
	public final static String NAME = "Upload Request Discovery Service";
	/**
	 * Prefix for fetch identifiers; counter is appended and incremented on each fetch, so every
	 * fetch gets a distinct identifier.
	 */
	private static String identifier = "uploadrequestdiscovery-";
	private static long counter = 0L;
	
	private List<UploadRequestDiscoveryListener> uploadRequestDiscoveryListeners;
	
	private SharedFileService sharedFileService;
	private UploadService uploadService;

	private TimeZone gmt;
	/**
	 * Both maps are keyed by the millisecond start of an hour in gmt. tried holds the last index
	 * handed out as a job for that hour, found the index of the last successful fetch. A missing
	 * entry is read as -1.
	 */
	private Map<Long, Integer> lastIndexTried;
	private Map<Long, Integer> lastIndexFound;
	
	/* (non-Javadoc)
	 * @see solvivex.core.service.AbstractService#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}
	
	/**
	 * Skips a listener that is already registered. The list exists only after init.
	 */
	public void addUploadRequestDiscoveryListener(UploadRequestDiscoveryListener uploadRequestDiscoveryListener) {
		if(!uploadRequestDiscoveryListeners.contains(uploadRequestDiscoveryListener))
			uploadRequestDiscoveryListeners.add(uploadRequestDiscoveryListener);
	}
	
	public void removeUploadRequestDiscoveryListener(UploadRequestDiscoveryListener uploadRequestDiscoveryListener) {
		uploadRequestDiscoveryListeners.remove(uploadRequestDiscoveryListener);
	}
	
	/**
	 * Each fire method calls every registered listener in registration order, on the caller's
	 * thread.
	 */
	protected void fireUploadRequestDiscoveryUpdate(int ID_FreenetFile, List<BlockUpdate> blockUpdate, long time) {
		for(UploadRequestDiscoveryListener uploadRequestDiscoveryListener : uploadRequestDiscoveryListeners)
			uploadRequestDiscoveryListener.uploadRequestDiscoveryUpdate(ID_FreenetFile, blockUpdate, time);
	}
	
	protected void fireUploadRequestDiscoveryAdd(SharedFile sharedFile, UploadFile upload) {
		for(UploadRequestDiscoveryListener uploadRequestDiscoveryListener : uploadRequestDiscoveryListeners)
			uploadRequestDiscoveryListener.uploadRequestDiscoveryAdd(sharedFile, upload);
	}
	
	protected void fireDiscoveryNewIndexFound(int index) {
		for(UploadRequestDiscoveryListener uploadRequestDiscoveryListener : uploadRequestDiscoveryListeners)
			uploadRequestDiscoveryListener.uploadRequestDiscoveryNewIndexFound(index);
	}
	
	private void fireDiscoveryLastIndexPast() {
		for(UploadRequestDiscoveryListener uploadRequestDiscoveryListener : uploadRequestDiscoveryListeners)
			uploadRequestDiscoveryListener.uploadRequestDiscoveryLastIndexPast();
	}
	
	/**
	 * Must run before any other use. It creates the listener list and the two hour-keyed maps that
	 * getNextJob and processResult read and write.
	 */
	public void init(TimeZone gmt, SharedFileService sharedFileService, UploadService uploadService) {
		super.init();
		
		uploadRequestDiscoveryListeners = new ArrayList<UploadRequestDiscoveryListener>();
		
		this.gmt = gmt;

		lastIndexTried = new HashMap<Long, Integer>(5);
		lastIndexFound = new HashMap<Long, Integer>(5);
		
		this.sharedFileService = sharedFileService;
		this.uploadService = uploadService;
	}
	
	@Override
	public void destroy() {
		uploadRequestDiscoveryListeners.clear();
		super.destroy();
	}
	
	/**
	 * Applies one fetched request document. Each request names a file key, a manifest flag and a
	 * hex block bitmap, and every shared file with that key gets its upload created or updated.
	 * currentDate is the hour of the slot the document came from and becomes the upload's
	 * timestamp. Any exception stops the remaining requests in the document and is only logged.
	 */
	protected void parseUploadRequest(SimpleXML uploadRequestXML, Calendar currentDate) {
		List<UploadFile> uploads = uploadService.getUploads();
		SimpleXML[] requestNodes = uploadRequestXML.getNode("requests").getNodes("request");

		try {
			for(SimpleXML requestNode: requestNodes) {
				String key = requestNode.getNode("key").getValue();

				int manifest = Integer.parseInt(requestNode.getNode("manifest").getValue());
				// Only 0 and 1 are kept, so BlockStatus.values()[manifest] below is always
				// notAvailable or available.
				if(manifest > 1 || manifest < 0)
					manifest = 0; // overwrite requesting of client

				// A set bit marks a block notAvailable and a clear bit marks it available.
				// BitSet.length() is 0 when no bit is set.
				BitSet blockList = Hex.toBitSet(requestNode.getNode("blocks").getValue());

				List<SharedFile> sharedFiles = sharedFileService.getSharedFiles();

				// The scan does not stop at the first match, so several shared files with the same
				// key are each handled.
				for(SharedFile sharedFile : sharedFiles) {
					if(sharedFile.key.equals(key)) {	
						List<BlockUpdate> blocks = new ArrayList<BlockUpdate>();

						// Update Upload
						int index = uploads.indexOf(new UploadFile(sharedFile.ID_FreenetFile));

						if(index > -1) { // exists already
							UploadFile oldUpload = uploads.get(index);

							// A full update happens only when the file has uploads and this
							// request's hour is later than the stored timestamp. Otherwise the
							// else branch at most moves the timestamp.
							if(sharedFile.uploads > 0 && oldUpload.date < currentDate.getTimeInMillis()) { // changes have to be updated

								// Block count is length over blockSize rounded up: length 10 with
								// blockSize 4 gives 9 / 4 + 1 = 3, and length 8 gives 7 / 4 + 1 =
								// 2. A stored array of a different size has all its rows replaced
								// with notAvailable before the bitmap is applied.
								if(oldUpload.blocksStatus.length != (int) ((sharedFile.length - 1L) / sharedFile.blockSize + 1L)) { // recreate status
									PreparedStatement ps = Database.prepareStatement("DELETE FROM UploadsBlockStatus WHERE ID_FreenetFile = ?");
									ps.setInt(1, sharedFile.ID_FreenetFile);
									ps.executeUpdate();

									ps = Database.prepareStatement("INSERT INTO UploadsBlockStatus (ID_FreenetFile, Number, Status) VALUES (?, ?, ?)");
									ps.setInt(1, sharedFile.ID_FreenetFile);
									BlockStatus[] blockUpdate = new BlockStatus[(int) ((sharedFile.length - 1L) / sharedFile.blockSize + 1L)];
									for(int i = 0; i < blockUpdate.length; i++) {
										ps.setInt(2, i);
										ps.setInt(3, BlockStatus.notAvailable.ordinal());
										ps.executeUpdate();
										blockUpdate[i] = BlockStatus.notAvailable;
									}
									oldUpload.blocksStatus = blockUpdate;
								}

								// A bitmap with no set bits leaves block states unchanged rather
								// than marking every block available.
								if(blockList.length() > 0) {
									for(int i = 0; i < oldUpload.blocksStatus.length; i++) {
										BlockStatus newBlock = (blockList.get(i) ? BlockStatus.notAvailable : BlockStatus.available);
										if(oldUpload.blocksStatus[i] != newBlock && oldUpload.blocksStatus[i] != BlockStatus.requesting) { // blocks being requested are left untouched
											blocks.add(new BlockUpdate(i, newBlock));

											PreparedStatement ps = Database.prepareStatement("UPDATE UploadsBlockStatus SET Status = ? WHERE Number = ? AND ID_FreenetFile = ?");
											ps.setInt(1, newBlock.ordinal());
											ps.setInt(2, i);
											ps.setInt(3, sharedFile.ID_FreenetFile);
											ps.executeUpdate();

											oldUpload.blocksStatus[i] = newBlock;
										}
									}
								}

								// A manifest already in requesting state is kept in memory; the
								// database row below gets the request's value in every case.
								if(oldUpload.statusManifest != BlockStatus.requesting)
									oldUpload.statusManifest = BlockStatus.values()[manifest];

								oldUpload.date = currentDate.getTimeInMillis();

								PreparedStatement ps = Database.prepareStatement("UPDATE Uploads SET StatusManifest = ?, TimeStamp = ? WHERE ID_FreenetFile = ?");
								ps.setInt(1, manifest);
								ps.setTimestamp(2, new Timestamp(oldUpload.date));
								ps.setInt(3, sharedFile.ID_FreenetFile);
								ps.executeUpdate();

								// Listeners receive only the blocks whose state changed, and this
								// list may be empty.
								fireUploadRequestDiscoveryUpdate(sharedFile.ID_FreenetFile, blocks, oldUpload.date);
							} else { // no changes but we have to change the timestamp to current
								// A request from the same or an earlier hour than the stored
								// timestamp changes nothing and fires no event, so re-reading a
								// slot is harmless.
								if(oldUpload.date < currentDate.getTimeInMillis()) {
									oldUpload.date = currentDate.getTimeInMillis();

									PreparedStatement ps = Database.prepareStatement("UPDATE Uploads SET TimeStamp = ? WHERE ID_FreenetFile = ?");
									ps.setTimestamp(1, new Timestamp(oldUpload.date));
									ps.setInt(2, sharedFile.ID_FreenetFile);
									ps.executeUpdate();

									// An empty change list tells listeners that only the timestamp
									// moved.
									fireUploadRequestDiscoveryUpdate(sharedFile.ID_FreenetFile, new ArrayList<BlockUpdate>(1), oldUpload.date);
								}
							}
						} else { // create new
							UploadFile upload = null;

							// A new upload starts activated, with the request's manifest state and
							// the slot hour as its timestamp.
							PreparedStatement ps = Database.prepareStatement("INSERT INTO Uploads (ID_FreenetFile, StatusFile, StatusManifest, TimeStamp) VALUES (?, ?, ?, ?)");
							ps.setInt(1, sharedFile.ID_FreenetFile);
							ps.setInt(2, FileStatus.activated.ordinal());
							ps.setInt(3, manifest);
							ps.setTimestamp(4, new Timestamp(currentDate.getTimeInMillis()));
							ps.executeUpdate();

							ps = Database.prepareStatement("INSERT INTO UploadsBlockStatus (ID_FreenetFile, Number, Status) VALUES (?, ?, ?)");
							// With a non-empty bitmap each block takes its state from its bit.
							// Without one, every block starts notAvailable.
							if(blockList.length() > 0) {
								BlockStatus[] blockUpdate = new BlockStatus[(int) ((sharedFile.length - 1L) / sharedFile.blockSize + 1L)];
								for(int i = 0; i < (int) ((sharedFile.length - 1L) / sharedFile.blockSize + 1L); i++) {
									blockUpdate[i] = (blockList.get(i) ? BlockStatus.notAvailable : BlockStatus.available);
									ps.setInt(1, sharedFile.ID_FreenetFile);
									ps.setInt(2, i);
									ps.setInt(3, blockUpdate[i].ordinal());
									ps.executeUpdate();
								}
								upload = new UploadFile(sharedFile.ID_FreenetFile,
										sharedFile.name,
										sharedFile.length,
										FileStatus.activated,
										BlockStatus.values()[manifest],
										blockUpdate,
										sharedFile.md5,
										sharedFile.blockSize,
										sharedFile.key,
										currentDate.getTimeInMillis(),
										sharedFile.directory);
							} else {
								ps.setInt(1, sharedFile.ID_FreenetFile);
								BlockStatus[] blockUpdate = new BlockStatus[(int) ((sharedFile.length - 1L) / sharedFile.blockSize + 1L)];
								for(int i = 0; i < blockUpdate.length; i++) {
									ps.setInt(2, i);
									ps.setInt(3, BlockStatus.notAvailable.ordinal());
									ps.executeUpdate();
									blockUpdate[i] = BlockStatus.notAvailable;
								}
								upload = new UploadFile(sharedFile.ID_FreenetFile,
										sharedFile.name,
										sharedFile.length,
										FileStatus.activated,
										BlockStatus.values()[manifest],
										blockUpdate,
										sharedFile.md5,
										sharedFile.blockSize,
										sharedFile.key,
										currentDate.getTimeInMillis(),
										sharedFile.directory);
							}

							// The SharedFile returned by the service replaces the loop reference
							// and is the one passed to listeners.
							sharedFile = sharedFileService.updateRequest(sharedFile);
							// Adding to the same list that indexOf searches lets later requests in
							// this document find the upload as existing.
							uploads.add(upload);

							fireUploadRequestDiscoveryAdd(sharedFile, upload);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, I18n.getString("UploadRequestDiscoveryService.3"), e);
		} catch (Exception e) {
			logger.log(Level.WARNING, I18n.getString("UploadRequestDiscoveryService.4"), e);
		}
	}
	
	/**
	 * Picks the next slot to probe, scanning back from the current hour over at most four hours.
	 * For each hour, a job for index tried + 1 is issued while tried is at most found + 2, so up
	 * to three indices past the last found are probed. With found 4 the jobs are 5, 6 and 7, and
	 * once tried is 7 that hour is passed over. After all four hours, null means no job for now.
	 */
	@Override
	protected synchronized Job getNextJob() {
		// A fresh Calendar on each call, cut to the hour start below, so the returned job keeps a
		// date that nothing here changes later. Its millis are the key into both maps.
		Calendar currentDate = Calendar.getInstance(gmt);
		
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);

		int hoursBack = 0;
		
		int localLastIndexTried, localLastIndexFound;
		while(true) {
			localLastIndexTried = -1;
			if(lastIndexTried.containsKey(currentDate.getTimeInMillis()))
				localLastIndexTried = lastIndexTried.get(currentDate.getTimeInMillis());
			
			localLastIndexFound = -1;
			if(lastIndexFound.containsKey(currentDate.getTimeInMillis()))
				localLastIndexFound = lastIndexFound.get(currentDate.getTimeInMillis());
			
			// Fires when, in the current hour, exactly one index past the last found one has been
			// handed out, for example found 2 and tried 3.
			if(hoursBack == 0 && localLastIndexTried == localLastIndexFound + 1) {
				fireDiscoveryLastIndexPast();
			}
			
			if(localLastIndexTried <= localLastIndexFound + 2) { // try the next index, allowing up to two gaps
				lastIndexTried.put(currentDate.getTimeInMillis(), localLastIndexTried + 1);
				return new UploadRequestDiscoveryJob(currentDate, localLastIndexTried + 1);
			}

			hoursBack++;
			if(hoursBack == 4) { // clear old found indices and restart tried indices from the found ones
				Iterator<Map.Entry<Long, Integer>> it = lastIndexFound.entrySet().iterator();
				while(it.hasNext()) {
					// Here currentDate is still the oldest scanned hour, three hours back, so
					// found entries for that hour and later are kept.
					if(it.next().getKey() < currentDate.getTimeInMillis())
						it.remove();
				}
				
				currentDate = Calendar.getInstance(gmt);
				
				lastIndexTried.clear();
				// Copying found into tried makes the next pass restart at found + 1 for each kept
				// hour. Hours where nothing was found lose their tried entry and start again at
				// index 0.
				lastIndexTried.putAll(lastIndexFound);
				
				hoursBack = 0;
				
				break; // no more job for now
			}

			currentDate.add(Calendar.HOUR_OF_DAY, -1);
		}
		
		return null;
	}
	
	/**
	 * Only a successful fetch sets found for the job's hour, overwriting any earlier value. A
	 * failed index stays unfound and is probed again after the next reset. Returns true in every
	 * case.
	 */
	@Override
	protected boolean processResult(JobResult jobResult) {
		if(jobResult.isSuccess()) {
			UploadRequestDiscoveryJob uploadRequestDiscoveryJob = (UploadRequestDiscoveryJob) jobResult.getJob();
			
			lastIndexFound.put(uploadRequestDiscoveryJob.getCurrentDate().getTimeInMillis(), uploadRequestDiscoveryJob.getIndex());

			// only announce indices found for the current hour
			if(Calendar.getInstance(gmt).get(Calendar.HOUR_OF_DAY) == uploadRequestDiscoveryJob.getCurrentDate().get(Calendar.HOUR_OF_DAY))
				fireDiscoveryNewIndexFound(uploadRequestDiscoveryJob.getIndex());
		}

		return true;
	}
	
	/**
	 * One fetch of a single hour slot and index. processResult reads the date and index back to
	 * update found.
	 */
	private class UploadRequestDiscoveryJob implements Job {

		private final Calendar currentDate;
		private final int index;
		
		public UploadRequestDiscoveryJob(Calendar currentDate, int index) {
			this.currentDate = currentDate;
			this.index = index;
		}

		public Calendar getCurrentDate() {
			return currentDate;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public JobResult execute() {
			// The key joins the configured network name, the hour portion from DateFormatter and
			// the index, so each hour has its own numbered sequence of slots.
			String key = "KSK@"
				+ Configuration.getProperty("app.networkname") 
				+ "/uploadrequest/"
				+ DateFormatter.getKeyPortion(currentDate) + "/" + index;
			
			try {
				logger.log(Level.INFO, I18n.getString("UploadRequestDiscoveryService.5") + key);
				
				// The timeout comes from configuration, and the given default applies when the
				// property is absent.
				byte[] data = engine.getKey(identifier + (counter++), key, Long.parseLong(Configuration.getProperty("service.uploadrequest.discovery.timeout", "1800000")));
				
				logger.log(Level.INFO, I18n.getString("UploadRequestDiscoveryService.6") + key);
				
				SimpleXML uploadRequestXML = SimpleXML.fromDocument(XML.transformToDocument(data));

				// Failures inside parseUploadRequest are logged there, so the job still reports
				// success once the data has been fetched and parsed as XML.
				parseUploadRequest(uploadRequestXML, currentDate);
				
				return new UploadRequestDiscoveryJobResult(this, true);
			} catch (IOException ioe) {
				logger.log(Level.WARNING, I18n.getString("UploadRequestDiscoveryService.7") + key, ioe);
			} catch (FcpException fe) {
				logger.log(Level.INFO, I18n.getString("UploadRequestDiscoveryService.8") + key, fe);
			} catch (EngineStoppedException ese) {
				logger.log(Level.SEVERE, I18n.getString("UploadRequestDiscoveryService.9") + key, ese);
				
				// Sets stopping, unlike the other two failure cases, which only log and report
				// failure.
				stopping = true;
			}
			
			return new UploadRequestDiscoveryJobResult(this, false);
		}
		
	}

	private static class UploadRequestDiscoveryJobResult extends AbstractJobResult {

		public UploadRequestDiscoveryJobResult(UploadRequestDiscoveryJob uploadRequestDiscoveryJob, boolean success) {
			super(uploadRequestDiscoveryJob, success);
		}		
	}
}
