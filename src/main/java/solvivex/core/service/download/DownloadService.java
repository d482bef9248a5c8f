/*
 * Keeps the queue of files to fetch from the network: it persists each one in the Downloads and
 * DownloadsBlockStatus tables and mirrors them in an in-memory list. init rebuilds that list from
 * the database; addDownload, cancelDownload, resumeDownload, stopDownload and removeOldDownload
 * change both the tables and the list. The service loop calls getNextJob, which picks a random
 * activated file and creates a DownloadJob either to fetch its block list or to fetch one missing
 * block. Each status change a job makes is written to the database and sent to the registered
 * listeners. Once every block is available, the temp data file is copied into the incoming
 * directory and checked against the expected size and MD5.
 */
package solvivex.core.service.download;

import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpException;
import solvivex.core.formatter.Hex;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.io.FilePartOutputStream;
import solvivex.core.io.StreamCopier;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.AbstractService;
import solvivex.core.service.EngineStoppedException;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.DownloadFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class DownloadService extends AbstractEngineService {
	private static Logger logger = Logger.getLogger(DownloadService.class.getName());

	public static final String NAME = "Download Service";
	/**
	 * Request identifiers are this prefix plus the next value of counter, for example "download-0"
	 * then "download-1". The counter is static, so identifiers stay distinct across all instances
	 * in the process.
	 */
	private static String identifier = "download-";
	private static final AtomicLong counter = new AtomicLong();
	public static final String DATA_SUFFIX = ".data";

	private Random random;
	private List<DownloadListener> downloadListeners;
	/**
	 * A synchronized list, because jobs and callers read it at the same time. Loops take a
	 * snapshot copy first so that adds and removes during the loop cannot disturb them.
	 */
	private List<DownloadFile> downloads;

	public String getName() {
		return NAME;
	}

	public void addDownloadListener(DownloadListener downloadListener) {
		// Registering the same listener twice has no effect, so each update reaches it only once.
		if (!downloadListeners.contains(downloadListener)) {
			downloadListeners.add(downloadListener);
		}
	}

	public void removeDownloadListener(DownloadListener downloadListener) {
		downloadListeners.remove(downloadListener);
	}

	private void fireDownloadUpdate(DownloadFile download) {
		for (DownloadListener downloadListener : downloadListeners) {
			downloadListener.downloadUpdate(download);
		}
	}

	private void fireDownloadBlockUpdate(DownloadFile download, int blockNumber, BlockStatus blockStatus, int blockSize) {
		for (DownloadListener downloadListener : downloadListeners) {
			downloadListener.downloadBlockUpdate(download, blockNumber, blockStatus, blockSize);
		}
	}

	/**
	 * Rebuilds the download list from the database. Enum values are stored as ordinals, so
	 * reordering FileStatus or BlockStatus would change the meaning of every stored row.
	 */
	public void init() {
		super.init();
		this.random = new Random(System.currentTimeMillis());
		this.downloadListeners = new ArrayList<DownloadListener>(1);
		this.downloads = Collections.synchronizedList(new ArrayList<DownloadFile>());

		try {
			// Block statuses are read ordered by Number, so that index i of the array matches
			// block i in DownloadsBlockStatus.
			PreparedStatement ps1 = Database.prepareStatement("SELECT Status FROM DownloadsBlockStatus" +
					" WHERE ID_FreenetFile = ? ORDER BY Number");
			// Availability counts the FileList rows that offer this file; Date is the newest
			// TimeStamp among the clients listing it.
			PreparedStatement ps2 = Database.prepareStatement("SELECT COUNT(FileList.ID_FreenetFile) AS Availability," +
					" MAX(Client.TimeStamp) AS Date FROM FileList, Client" +
					" WHERE FileList.ID_Client = Client.ID_Client" +
					" AND FileList.ID_FreenetFile = ?" +
					" GROUP BY ID_FreenetFile");
			ResultSet rs = Database.executeQuery("SELECT FreenetFile.ID_FreenetFile, FreenetFile.Key," +
					" FreenetFile.Name, FreenetFile.Length, FreenetFile.Md5, FreenetFile.BlockSize," +
					" Downloads.StatusFile, Downloads.StatusManifest, Downloads.DataFileName" +
					" FROM FreenetFile, Downloads" +
					" WHERE FreenetFile.ID_FreenetFile = Downloads.ID_FreenetFile");
			while (rs.next()) {
				List<BlockStatus> blocksStatus = new ArrayList<BlockStatus>();
				ps1.setInt(1, rs.getInt("ID_FreenetFile"));
				ResultSet rst = ps1.executeQuery();
				while (rst.next()) {
					blocksStatus.add(BlockStatus.values()[rst.getInt("Status")]);
				}
				ps2.setInt(1, rs.getInt("ID_FreenetFile"));
				rst = ps2.executeQuery();
				// When no client lists the file, GROUP BY returns no row, and the else branch
				// records availability 0 and date 0.
				if (rst.next()) {
					Calendar listen = Calendar.getInstance();
					listen.setTimeInMillis(rst.getTimestamp("Date").getTime());
					// Minutes, seconds and milliseconds are cleared, so the last-seen date has
					// hour precision; 14:37:12.500 becomes 14:00:00.000.
					listen.set(Calendar.MINUTE, 0);
					listen.set(Calendar.SECOND, 0);
					listen.set(Calendar.MILLISECOND, 0);
					downloads.add(new DownloadFile(rs.getInt("ID_FreenetFile"),
								rs.getString("Name"),
								rs.getLong("Length"),
								FileStatus.values()[rs.getInt("StatusFile")],
								BlockStatus.values()[rs.getInt("StatusManifest")],
								blocksStatus.toArray(new BlockStatus[] {}),
								rs.getString("Md5"),
								rs.getInt("BlockSize"),
								rs.getString("Key"),
								rs.getString("DataFileName"),
								rst.getInt("Availability"),
								listen.getTimeInMillis()));
				} else {
					downloads.add(new DownloadFile(rs.getInt("ID_FreenetFile"),
								rs.getString("Name"),
								rs.getLong("Length"),
								FileStatus.values()[rs.getInt("StatusFile")],
								BlockStatus.values()[rs.getInt("StatusManifest")],
								blocksStatus.toArray(new BlockStatus[] {}),
								rs.getString("Md5"),
								rs.getInt("BlockSize"),
								rs.getString("Key"),
								rs.getString("DataFileName"),
								0,
								0));
				}
			}
		} catch (SQLException e) {
			// A SQL failure stops loading, but downloads read before it stay in the list and the
			// wait period is still set.
			logger.log(Level.WARNING, "Error SQL", e);
		}
		// Sets the wait period to 1000, presumably milliseconds between passes of the service
		// loop.
		setWaitPeriod(1000);
	}

	public void start() {
		// Both directories must exist before jobs write blocks into temp or move finished files
		// into incoming.
		createTempAndIncomingDirectories();
		super.start();
	}

	public void destroy() {
		downloadListeners.clear();
		super.destroy();
	}

	public List<DownloadFile> getDownloads() {
		return downloads;
	}

	/**
	 * For each key, adds a download only if the key is in FreenetFile and has no Downloads row
	 * yet. Unknown and duplicate keys are skipped silently. Only the new downloads are returned,
	 * and they are also appended to the shared list.
	 */
	public List<DownloadFile> addDownload(List<String> keys) {
		List<DownloadFile> added = new ArrayList<DownloadFile>();

		try {
			PreparedStatement ps1 = Database.prepareStatement("SELECT ID_FreenetFile, Name, Length, Md5," +
					" BlockSize FROM FreenetFile WHERE Key = ?");
			PreparedStatement ps2 = Database.prepareStatement("SELECT ID_FreenetFile FROM Downloads" +
					" WHERE ID_FreenetFile = ?");
			PreparedStatement ps3 = Database.prepareStatement("INSERT INTO Downloads" +
					" (ID_FreenetFile, DataFileName, StatusFile, StatusManifest, StatusRequest) VALUES" +
					" (?, ?, ?, ?, ?)");
			PreparedStatement ps4 = Database.prepareStatement("SELECT COUNT(FileList.ID_FreenetFile) AS Availability," +
					" MAX(Client.TimeStamp) AS Date FROM FileList, Client" +
					" WHERE FileList.ID_Client = Client.ID_Client" +
					" AND FileList.ID_FreenetFile = ?" +
					" GROUP BY ID_FreenetFile");

			// These three values are the same for every inserted row, so they are bound once
			// outside the loop; only columns 1 and 2 change for each key.
			ps3.setInt(3, FileStatus.activated.ordinal());
			ps3.setInt(4, BlockStatus.notAvailable.ordinal());
			ps3.setInt(5, FileStatus.deactivated.ordinal());
			// Names of other downloads are taken even before their temp file exists.
			Set<String> dataFileNames = new HashSet<String>();
			for (DownloadFile download : new ArrayList<DownloadFile>(downloads)) {
				dataFileNames.add(download.dataFileName);
			}
			for (String key : keys) {
				try {
					ps1.setString(1, key);
					ResultSet rsFreenetFile = ps1.executeQuery();
					if (rsFreenetFile.next()) {
						ps2.setInt(1, rsFreenetFile.getInt("ID_FreenetFile"));
						ResultSet rsDownloads = ps2.executeQuery();
						if (!rsDownloads.next()) {
							String fileName = rsFreenetFile.getString("Name");
							// Keep only file name
							int lastSlash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
							if (lastSlash > -1) {
								fileName = fileName.substring(lastSlash + 1);
							}
							fileName += DATA_SUFFIX;
							File newFile = new File(Configuration.getProperty("app.dir.temp"), fileName);
							int index = 1;
							// The name must be new both on disk and among other downloads. Since
							// ".data" is always appended, a dot exists. For "a.mp3.data" this
							// tries "a.mp3 (1).data", then "a.mp3 (2).data", and so on, always
							// built from the base name.
							while (newFile.exists() || dataFileNames.contains(newFile.getName())) {
								// Change file name to new unique name
								int lastDot = fileName.lastIndexOf('.');
								String newFilename = fileName.substring(0, lastDot) + " (" + index + ")"
								+ fileName.substring(lastDot);
								newFile = new File(Configuration.getProperty("app.dir.temp"), newFilename);
								index++;
							}
							fileName = newFile.getName();
							// Reserves the chosen name so a later key in this same call cannot
							// take it before its file exists.
							dataFileNames.add(fileName);
							ps3.setInt(1, rsFreenetFile.getInt("ID_FreenetFile"));
							ps3.setString(2, fileName);
							ps3.executeUpdate();

							ps4.setInt(1, rsFreenetFile.getInt("ID_FreenetFile"));
							ResultSet rst = ps4.executeQuery();
							int availability = 0;
							long date = 0;
							if (rst.next()) {
								Calendar listen = Calendar.getInstance();
								listen.setTimeInMillis(rst.getTimestamp("Date").getTime());
								listen.set(Calendar.MINUTE, 0);
								listen.set(Calendar.SECOND, 0);
								listen.set(Calendar.MILLISECOND, 0);
								availability = rst.getInt("Availability");
								date = listen.getTimeInMillis();
							}
							DownloadFile download = new DownloadFile(rsFreenetFile.getInt("ID_FreenetFile"),
									rsFreenetFile.getString("Name"),
									rsFreenetFile.getLong("Length"),
									FileStatus.activated,
									BlockStatus.notAvailable,
									new BlockStatus[] {},
									rsFreenetFile.getString("Md5"),
									rsFreenetFile.getInt("BlockSize"),
									key,
									fileName,
									availability,
									date);
							added.add(download);
						}
					}
				} catch (SQLException e) {
					logger.log(Level.WARNING, I18n.getString("SolviVex.2"), e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, "SQL error", e);
		}
		// The in-memory list is updated only after the loop, so a download appears there after its
		// Downloads row has been inserted.
		downloads.addAll(added);

		return added;
	}

	/**
	 * Deletes the temp data file, the block rows and the Downloads row of each entry. An entry is
	 * reported as canceled, and removed from memory, only when a Downloads row was actually
	 * deleted.
	 */
	public List<DownloadFile> cancelDownload(List<DownloadFile> cancels) {
		List<DownloadFile> canceled = new ArrayList<DownloadFile>();

		try {
			PreparedStatement ps1 = Database.prepareStatement("DELETE FROM DownloadsBlockStatus WHERE ID_FreenetFile = ?");
			PreparedStatement ps2 = Database.prepareStatement("DELETE FROM Downloads WHERE ID_FreenetFile = ?");
			for (DownloadFile cancel : cancels) {
				try {
					File tempFile = new File(Configuration.getProperty("app.dir.temp"), cancel.dataFileName);
					// The file is deleted before the rows. Whether or not the delete succeeds, the
					// database cleanup still runs.
					tempFile.delete();
					ps1.setInt(1, cancel.ID_FreenetFile);
					ps1.executeUpdate();
					ps2.setInt(1, cancel.ID_FreenetFile);
					if (ps2.executeUpdate() > 0) {
						canceled.add(cancel);
					}
				} catch (SQLException e) {
					logger.log(Level.WARNING, I18n.getString("SolviVex.3"), e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, "SQL error", e);
		}
		// removeAll matches by equals, so callers may pass copies that are equal to the held
		// instances.
		downloads.removeAll(canceled);

		return canceled;
	}

	/** Resume the download service for selected files.
	 * @param resumes The files to resume.
	 */
	public List<DownloadFile> resumeDownload(List<DownloadFile> resumes) {
		List<DownloadFile> resumed = new ArrayList<DownloadFile>();

		try {
			PreparedStatement ps1 = Database.prepareStatement("UPDATE Downloads SET StatusFile = ?" +
					" WHERE ID_FreenetFile = ?");
			ps1.setInt(1, FileStatus.activated.ordinal());
			for (DownloadFile resume : resumes) {
				try {
					ps1.setInt(2, resume.ID_FreenetFile);
					ps1.executeUpdate();

					// The database row is updated even for a file that is not in memory. Only the
					// instance held in the list is changed and returned, never the object the
					// caller passed in.
					int index = this.downloads.indexOf(resume);
					if (index > -1) {
						resume = this.downloads.get(index);
						resume.fileStatus = FileStatus.activated;
						resumed.add(resume);
					}
				} catch (SQLException e) {
					logger.log(Level.WARNING, I18n.getString("SolviVex.7"), e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, "SQL error", e);
		}

		return resumed;
	}

	/** Stop the download service for selected files.
	 * @param stops The files to stop.
	 */
	public List<DownloadFile> stopDownload(List<DownloadFile> stops) {
		// Mirrors resumeDownload with the deactivated status. A stopped file is skipped by
		// findAvailableDownloads, but jobs already handed out still finish.
		List<DownloadFile> stopped = new ArrayList<DownloadFile>();

		try {
			PreparedStatement ps1 = Database.prepareStatement("UPDATE Downloads SET StatusFile = ?" +
					" WHERE ID_FreenetFile = ?");
			ps1.setInt(1, FileStatus.deactivated.ordinal());
			for (DownloadFile stop : stops) {
				try {
					ps1.setInt(2, stop.ID_FreenetFile);
					ps1.executeUpdate();

					int index = this.downloads.indexOf(stop);
					if (index > -1) {
						stop = this.downloads.get(index);
						stop.fileStatus = FileStatus.deactivated;
						stopped.add(stop);
					}
				} catch (SQLException e) {
					logger.log(Level.WARNING, I18n.getString("SolviVex.8"), e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, "SQL error", e);
		}

		return stopped;
	}

	/**
	 * Removes every download marked complete, first from memory and then from both tables. Its
	 * temp file was already deleted by moveFileToIncoming when it passed verification.
	 */
	public List<DownloadFile> removeOldDownload() {
		List<DownloadFile> removed = new ArrayList<DownloadFile>();

		for (DownloadFile download : new ArrayList<DownloadFile>(downloads)) {
			if (download.fileStatus == FileStatus.complete) {
				removed.add(download);
			}
		}
		downloads.removeAll(removed);

		try {
			PreparedStatement ps1 = Database.prepareStatement("DELETE FROM DownloadsBlockStatus" +
					" WHERE ID_FreenetFile = ?");
			PreparedStatement ps2 = Database.prepareStatement("DELETE FROM Downloads" +
					" WHERE ID_FreenetFile = ?");
			for (DownloadFile down : removed) {
				try {
					ps1.setInt(1, down.ID_FreenetFile);
					ps1.executeUpdate();
					ps2.setInt(1, down.ID_FreenetFile);
					ps2.executeUpdate();
				} catch (SQLException e) {
					// A failure on one entry does not stop the others; the entry is still gone
					// from memory even if its rows remain.
					logger.log(Level.WARNING, I18n.getString("SolviVex.5"), e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, I18n.getString("SolviVex.6"), e);
		}

		return removed;
	}

	/**
	 * mkdirs also creates missing parent directories. Its result is not checked here.
	 */
	private void createTempAndIncomingDirectories() {
		File directory = new File(Configuration.getProperty("app.dir.temp"));
		if (!directory.exists()) {
			directory.mkdirs();
		}
		directory = new File(Configuration.getProperty("app.dir.incoming"));
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}

	/**
	 * Copies the finished temp file into the incoming directory under the download's name, which
	 * may contain subdirectories, and then verifies the copy. Returns true only when both size and
	 * MD5 match. An exception returns false without changing the status here, and the caller then
	 * marks the download as an error.
	 */
	private boolean moveFileToIncoming(DownloadFile download) {
		String fileName = download.name;
		// Converts the stored name to the local separator, so that subdirectories in the name map
		// to real directories on this system.
		if (System.getProperty("file.separator").equals("\\")) {
			fileName = fileName.replace('/', '\\');
		} else {
			fileName = fileName.replace('\\', '/');
		}
		File incomingDir = new File(Configuration.getProperty("app.dir.incoming"), "");
		File newFile = new File(Configuration.getProperty("app.dir.incoming"), fileName);
		// The name comes from file metadata, so a relative path such as "../x" is refused here
		// once it is resolved to a canonical path.
		if (!isInsideDirectory(incomingDir, newFile)) {
			logger.log(Level.WARNING, "Invalid file name: " + download.name);
			return false;
		}
		// For "docs/readme.txt" this creates "docs" under incoming before the copy.
		int lastSlash = fileName.lastIndexOf(System.getProperty("file.separator"));
		if (lastSlash > -1) {
			File dir = new File(Configuration.getProperty("app.dir.incoming"), fileName.substring(0, lastSlash));
			dir.mkdirs();
		}
		File tempFile = new File(Configuration.getProperty("app.dir.temp"), download.dataFileName);
		int index = 1;
		// Existing files are never overwritten. Without a dot the counter goes at the end: "notes"
		// becomes "notes (1)", while "a.txt" becomes "a (1).txt".
		while (newFile.exists()) {
			int lastDot = fileName.lastIndexOf('.');
			if (lastDot < 0) {
				lastDot = fileName.length();
			}
			String newFilename = fileName.substring(0, lastDot) + " (" + index + ")" + fileName.substring(lastDot);
			newFile = new File(Configuration.getProperty("app.dir.incoming"), newFilename);
			index++;
		}
		// The renamed path is checked again, since it is built from a new string.
		if (!isInsideDirectory(incomingDir, newFile)) {
			logger.log(Level.WARNING, "Invalid file name: " + download.name);
			return false;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			try (FileOutputStream fileOutput = new FileOutputStream(newFile);
					DigestInputStream in = new DigestInputStream(new FileInputStream(tempFile), md)) {
				// The digest is updated as the bytes pass through the stream, so after the copy md
				// holds the MD5 of the bytes read from the temp file.
				StreamCopier.copy(in, fileOutput, download.size);
			}

			PreparedStatement ps = Database.prepareStatement("UPDATE Downloads SET StatusFile = ?" +
					" WHERE ID_FreenetFile = ?");
			// Both the length on disk and the MD5 must match. The stored hex string is turned into
			// bytes for comparison.
			if ((newFile.length() == download.size) && MessageDigest.isEqual(md.digest(), Hex.toBytes(download.md5))) {
				logger.log(Level.INFO, I18n.getString("DownloadService.0") + newFile.getAbsolutePath() +
						I18n.getString("DownloadService.2"));
				ps.setInt(1, FileStatus.complete.ordinal());
				ps.setInt(2, download.ID_FreenetFile);
				ps.executeUpdate();

				// The temp file is deleted only after the complete status has been persisted.
				tempFile.delete();

				download.fileStatus = FileStatus.complete;
				fireDownloadUpdate(download);

				return true;
			} else {
				logger.log(Level.WARNING, I18n.getString("DownloadService.1"));
				ps.setInt(1, FileStatus.error.ordinal());
				ps.setInt(2, download.ID_FreenetFile);
				ps.executeUpdate();
				download.fileStatus = FileStatus.error;
				fireDownloadUpdate(download);

				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.SEVERE, I18n.getString("DownloadService.3"), e);
		} catch (IOException ioe) {
			logger.log(Level.WARNING, I18n.getString("DownloadService.4"), ioe);
		} catch (SQLException e) {
			logger.log(Level.WARNING, I18n.getString("DownloadService.5"), e);
		}
		return false;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
	 * the base, so "/in" does not count as a parent of "/inbox/f".
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If a path cannot be resolved, it is treated as outside the directory.
			return false;
		}
	}

	/**
	 * Writes one block into the temp data file at its offset.
	 */
	protected boolean saveBlock(DownloadFile download, int blockNumber, byte[] blockData) {
		OutputStream blockOutput = null;
		try {
			blockOutput = new FilePartOutputStream(
					Configuration.getProperty("app.dir.temp") + System.getProperty("file.separator") + download.dataFileName,
					(long) download.blockSize * blockNumber, blockData.length);

			StreamCopier.copy(new ByteArrayInputStream(blockData), blockOutput, blockData.length);
		} catch (IOException ioe) {
			logger.log(Level.WARNING, I18n.getString("DownloadService.7"), ioe);
			return false;
		} finally {
			if (blockOutput != null) {
				try {
					blockOutput.close();
				} catch (IOException ioe) {
					// A failure to close is only logged, and the method still returns true.
					logger.log(Level.WARNING, I18n.getString("DownloadService.8"), ioe);
				}
				blockOutput = null;
			}
		}
		return true;
	}

	/** Decode a block list XML file and stores it in the download object and
	 * the database.
	 * @param download The download object to fill with block list key.
	 * @param metadata The block list XML file.
	 * @return <code>true</code> if decoding is OK, otherwise <code>false</code>.
	 */
	protected boolean decodeBlockList(DownloadFile download, byte[] metadata) {
		// The root must be a "file" element. Each block-list/block-key value is then numbered from
		// 0 in document order and stored as notAvailable.
		Document fileDocument = XML.transformToDocument(metadata);
		if (fileDocument == null) {
			logger.log(Level.INFO, I18n.getString("DownloadService.9"));
			return false;
		}
		SimpleXML fileXML = SimpleXML.fromDocument(fileDocument);
		if (!"file".equals(fileXML.getName())) {
			logger.log(Level.INFO, I18n.getString("DownloadService.10"));
			return false;
		}

		try {
			SimpleXML[] blockXMLs = fileXML.getNode("block-list").getNodes("block-key");
			List<BlockStatus> blocksStatus = new ArrayList<BlockStatus>();
			int blockIndex = 0;
			PreparedStatement ps = Database.prepareStatement("INSERT INTO DownloadsBlockStatus" +
					" (ID_FreenetFile, Number, Key, Status) VALUES (?, ?, ?, ?)");
			for (SimpleXML blockXML : blockXMLs) {
				blocksStatus.add(BlockStatus.notAvailable);
				ps.setInt(1, download.ID_FreenetFile);
				ps.setInt(2, blockIndex);
				ps.setString(3, blockXML.getValue());
				ps.setInt(4, BlockStatus.notAvailable.ordinal());
				ps.executeUpdate();
				blockIndex++;
			}
			// The in-memory block array is replaced only after every row has been inserted, so a
			// SQL failure leaves the old array in place.
			download.blocksStatus = blocksStatus.toArray(new BlockStatus[] {});
		} catch (SQLException e) {
			logger.log(Level.INFO, I18n.getString("DownloadService.11"), e);
			return false;
		}

		return true;
	}

	/** Return a list of download objects containing items to download.
	 * @return List of download objects containing available items to download.
	 */
	private List<DownloadFile> findAvailableDownloads() {
		List<DownloadFile> availableDownloads = new ArrayList<DownloadFile>();

		for (DownloadFile download : new ArrayList<DownloadFile>(downloads)) {
			if (download.fileStatus != FileStatus.activated) {
				continue;
			}
			if (download.statusManifest == BlockStatus.notAvailable) {
				availableDownloads.add(download);
			} else if (download.statusManifest == BlockStatus.available) {
				int blockCount = download.blocksStatus.length;
				boolean missBlocks = false;
				for (int blockIndex = 0; (!missBlocks) && (blockIndex < blockCount); blockIndex++) {
					if (download.blocksStatus[blockIndex] == BlockStatus.notAvailable) {
						missBlocks = true;
					}
				}
				if (missBlocks) {
					availableDownloads.add(download);
				}
			}
		}

		return availableDownloads;
	}

	/**
	 * Unlike findAvailableDownloads, this includes activated files whose block list is in any
	 * state other than available, including requesting.
	 */
	public List<DownloadFile> findRequestDownloads() {
		List<DownloadFile> availableDownloads = new ArrayList<DownloadFile>();

		for (DownloadFile download : new ArrayList<DownloadFile>(downloads)) {
			if (download.fileStatus != FileStatus.activated) {
				continue;
			}
			if (download.statusManifest != BlockStatus.available) {
				availableDownloads.add(download);
			} else {
				int blockCount = download.blocksStatus.length;
				boolean missBlocks = false;
				for (int blockIndex = 0; (!missBlocks) && (blockIndex < blockCount); blockIndex++) {
					if (download.blocksStatus[blockIndex] == BlockStatus.notAvailable) {
						missBlocks = true;
					}
				}
				if (missBlocks) {
					availableDownloads.add(download);
				}
			}
		}

		return availableDownloads;
	}

	/** Return a list of blocks to download for a file not complete.
	 * @param download Download object containing items to download.
	 * @return List of block numbers available to download for download object.
	 */
	private List<Integer> findAvailableBlocks(DownloadFile download) {
		List<Integer> availableBlocks = new ArrayList<Integer>();

		int blockCount = download.blocksStatus.length;
		for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
			if (download.blocksStatus[blockIndex] == BlockStatus.notAvailable) {
				availableBlocks.add(blockIndex);
			}
		}

		return availableBlocks;
	}

	/** Download job fetching either the block list or a single block of a file.
	 */
	private class DownloadJob implements AbstractService.Job {
		/**
		 * With manifest set, the job fetches the block list from download.key, and blockNumber is
		 * not used.
		 */
		private DownloadFile download;
		private boolean manifest;
		private int blockNumber;

		public DownloadJob(DownloadFile download) {
			this.download = download;
			this.manifest = true;
		}

		public DownloadJob(DownloadFile download, int blockNumber) {
			this.download = download;
			this.blockNumber = blockNumber;
			this.manifest = false;
		}

		public DownloadFile getDownload() {
			return download;
		}

		public boolean isManifest() {
			return manifest;
		}

		public int getBlockNumber() {
			return blockNumber;
		}

		/**
		 * Always returns null. Results are reported through the download's fields, the database
		 * and the listeners.
		 */
		public AbstractService.JobResult execute() {
			PreparedStatement ps = null;
			String key = "";
			if (isManifest()) {
				try {
					logger.log(Level.INFO, I18n.getString("DownloadService.13") + download.key);
					// The timeout comes from configuration; by default it is 1800000 ms, which is
					// 30 minutes.
					byte[] blockData = DownloadService.this.engine.getKey(DownloadService.identifier + counter.getAndIncrement(),
							download.key,
							Long.parseLong(Configuration.getProperty("service.download.manifest.timeout", "1800000")));
					logger.log(Level.INFO, I18n.getString("DownloadService.14") + download.key);
					if (decodeBlockList(download, blockData)) {
						logger.log(Level.INFO, I18n.getString("DownloadService.15") + download.key);
						// Marking the block list available lets getNextJob start handing out block
						// jobs for this file.
						download.statusManifest = BlockStatus.available;
						ps = Database.prepareStatement("UPDATE Downloads SET StatusManifest = ?" +
								" WHERE ID_FreenetFile = ?");
						ps.setInt(1, BlockStatus.available.ordinal());
						ps.setInt(2, download.ID_FreenetFile);
						ps.executeUpdate();
					} else {
						logger.log(Level.INFO, I18n.getString("DownloadService.16") + download.key);
						download.fileStatus = FileStatus.error;
						ps = Database.prepareStatement("UPDATE Downloads SET StatusFile = ?" +
								" WHERE ID_FreenetFile = ?");
						ps.setInt(1, FileStatus.error.ordinal());
						ps.setInt(2, download.ID_FreenetFile);
						ps.executeUpdate();
						fireDownloadUpdate(download);
					}
				} catch (SQLException e) {
					logger.log(Level.INFO, I18n.getString("DownloadService.17"), e);
					// Resetting to notAvailable makes the block list eligible again, so a later
					// getNextJob retries it.
					download.statusManifest = BlockStatus.notAvailable;
				} catch (IOException ioe) {
					logger.log(Level.WARNING, I18n.getString("DownloadService.18"), ioe);
					download.statusManifest = BlockStatus.notAvailable;
				} catch (FcpException fe) {
					logger.log(Level.INFO, I18n.getString("DownloadService.19") + download.key, fe);
					download.statusManifest = BlockStatus.notAvailable;
				} catch (EngineStoppedException ese) {
					// stopping is inherited from the service base class; setting it signals that
					// the engine has stopped.
					stopping = true;
					download.statusManifest = BlockStatus.notAvailable;
				}
			} else {
				try {
					ps = Database.prepareStatement("SELECT Key FROM DownloadsBlockStatus" +
							" WHERE ID_FreenetFile = ? AND Number = ?");
					ps.setInt(1, download.ID_FreenetFile);
					ps.setInt(2, blockNumber);
					// Finds the key of this block, stored by decodeBlockList under (file ID, block
					// number).
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						key = rs.getString("Key");
						logger.log(Level.INFO, I18n.getString("DownloadService.20") + key);
						byte[] blockData = DownloadService.this.engine.getKey(DownloadService.identifier + counter.getAndIncrement(),
								key,
								Long.parseLong(Configuration.getProperty("service.download.block.timeout", "600000")));
						logger.log(Level.INFO, I18n.getString("DownloadService.21") + key);
						ps = Database.prepareStatement("UPDATE DownloadsBlockStatus SET Status = ?" +
								" WHERE ID_FreenetFile = ? AND Number = ?");
						ps.setInt(2, download.ID_FreenetFile);
						ps.setInt(3, blockNumber);
						// The saving state is set before the disk write, so listeners see the
						// block move from requesting to saving to available or error.
						download.blocksStatus[blockNumber] = BlockStatus.saving;
						fireDownloadBlockUpdate(download, blockNumber, BlockStatus.saving, 0);
						if (saveBlock(download, blockNumber, blockData)) {
							logger.log(Level.INFO, I18n.getString("DownloadService.22"));
							download.blocksStatus[blockNumber] = BlockStatus.available;
							ps.setInt(1, BlockStatus.available.ordinal());
							ps.executeUpdate();
							fireDownloadBlockUpdate(download, blockNumber, BlockStatus.available, blockData.length);
						} else {
							logger.log(Level.WARNING, I18n.getString("DownloadService.23"));
							download.blocksStatus[blockNumber] = BlockStatus.error;
							ps.setInt(1, BlockStatus.error.ordinal());
							ps.executeUpdate();
							fireDownloadBlockUpdate(download, blockNumber, BlockStatus.error, 0);
						}
						// Checked after every block, by one job at a time for a download, and not
						// again once it is complete. Any block that is not yet available,
						// including one in error, keeps the file from being moved.
						synchronized (download) {
							// Starts out true only for files not yet complete. This keeps a file
							// from being copied and verified again.
							boolean complete = download.fileStatus != FileStatus.complete;
							for (BlockStatus block : download.blocksStatus) {
								if (block != BlockStatus.available) {
									complete = false;
									break;
								}
							}
							if (complete) {
								logger.log(Level.INFO, I18n.getString("DownloadService.24"));
								if (!moveFileToIncoming(download)) {
									// Sets the status in memory as well, covering the exception
									// paths where moveFileToIncoming changed nothing.
									download.fileStatus = FileStatus.error;
									fireDownloadUpdate(download);
									return null;
								}
							}
						}
					}
				} catch (SQLException e) {
					logger.log(Level.WARNING, I18n.getString("DownloadService.25"), e);
					// In every failure path the block goes back to notAvailable, so
					// findAvailableBlocks offers it again on a later pass.
					download.blocksStatus[blockNumber] = BlockStatus.notAvailable;
					fireDownloadBlockUpdate(download, blockNumber, BlockStatus.notAvailable, 0);
				} catch (IOException ioe) {
					logger.log(Level.WARNING, I18n.getString("DownloadService.26"), ioe);
					// Try later
					download.blocksStatus[blockNumber] = BlockStatus.notAvailable;
					fireDownloadBlockUpdate(download, blockNumber, BlockStatus.notAvailable, 0);
				} catch (FcpException fe) {
					logger.log(Level.INFO, I18n.getString("DownloadService.27") + key, fe);
					download.blocksStatus[blockNumber] = BlockStatus.notAvailable;
					fireDownloadBlockUpdate(download, blockNumber, BlockStatus.notAvailable, 0);
				} catch (EngineStoppedException ese) {
					download.blocksStatus[blockNumber] = BlockStatus.notAvailable;
					fireDownloadBlockUpdate(download, blockNumber, BlockStatus.notAvailable, 0);
					stopping = true;
				}
			}

			return null;
		}
	}

	/**
	 * Synchronized so that choosing a target and marking it requesting happen as one step. A
	 * concurrent call therefore never picks the same block list or block.
	 */
	protected synchronized AbstractService.Job getNextJob() {
		List<DownloadFile> availableDownloads = this.findAvailableDownloads();
		if (availableDownloads.size() > 0) {
			DownloadFile nextDownload = null;
			// Both the file and the block are chosen at random. For example, with 3 eligible files
			// and 5 missing blocks, each block of the chosen file has a 1 in 5 chance.
			int downloadNumber = this.random.nextInt(availableDownloads.size());
			nextDownload = availableDownloads.get(downloadNumber);

			if (nextDownload.statusManifest == BlockStatus.notAvailable) {
				// Marked requesting before the job runs, so findAvailableDownloads skips this
				// file's block list until the job resets it.
				nextDownload.statusManifest = BlockStatus.requesting;
				return new DownloadJob(nextDownload);
			} else {
				List<Integer> availableBlocks = this.findAvailableBlocks(nextDownload);
				if (availableBlocks.size() > 0) {
					int blockNumber = this.random.nextInt(availableBlocks.size());
					int block = availableBlocks.get(blockNumber);
					nextDownload.blocksStatus[block] = BlockStatus.requesting;
					fireDownloadBlockUpdate(nextDownload, block, BlockStatus.requesting, 0);
					return new DownloadJob(nextDownload, block);
				}
			}
		}
		// Null means there is no work now; this happens when every activated file is fully
		// requested or finished.
		return null;
	}
}
