/*
 * Publishes this client's shared-file list as XML under an index-numbered key and reports each
 * completed index. createFilelist builds the document from SharedFileService in the layout
 * FilelistCollectorService parses. getNextJob picks the index, and FilelistInsertJob puts the
 * bytes, then calls fireFilelistInsertComplete, which records the index in currentIndex before
 * notifying listeners. setIndex re-inserts a known index once, while setChanged asks for the next
 * index. init must run before listeners are added, and setClientPrivateAddress must be called
 * after init, because init clears the address.
 */
package solvivex.core.service.filelist.insert;

import solvivex.core.fcp2.FcpException;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.EngineStoppedException;
import solvivex.core.service.filelist.shared.SharedFileService;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.message.SharedFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class FilelistInsertService extends AbstractEngineService {
	private static Logger logger = Logger
			.getLogger(FilelistInsertService.class.getName());
	/**
	 * The name of this service. Since there is only one instance of this
	 * service within the application context a static final value will be
	 * exposed.
	 */
	public static final String NAME = "Filelist Insert Service";
	/**
	 * Joined with the static counter, this gives each put its own identifier, such as filelist-0,
	 * filelist-1.
	 */
	private static String identifier = "filelist-";
	private static long counter = 0;

	/** All registered <code>FilelistInsertListener</code>s. */
	private List<FilelistInsertListener> filelistInsertListeners;
	protected String clientPrivateAddress;
	private SharedFileService sharedFileService;
	/**
	 * Holds the last index reported complete, or the value given to setIndex; an insert triggered
	 * by setChanged uses this plus one.
	 */
	private int currentIndex;
	private boolean changed = false;
	/**
	 * Set by setIndex and cleared by the next getNextJob call, where it takes precedence over
	 * changed.
	 */
	private boolean start = false;

	@Override
	public String getName() {
		return NAME;
	}

	public void addFilelistInsertListener(
			FilelistInsertListener filelistInsertListener) {
		// Registering the same listener twice has no effect, so it is notified once per completed
		// insert.
		if (!filelistInsertListeners.contains(filelistInsertListener)) {
			filelistInsertListeners.add(filelistInsertListener);
		}
	}

	public void removeFilelistInsertListener(
			FilelistInsertListener filelistInsertListener) {
		filelistInsertListeners.remove(filelistInsertListener);
	}

	protected void fireFilelistInsertComplete(int index) {
		// Updated before listeners run, so a listener calling getCurrentIndex already sees the new
		// index.
		currentIndex = index;
		for (FilelistInsertListener filelistInsertListener : filelistInsertListeners) {
			filelistInsertListener.filelistInsertComplete(index);
		}
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setIndex(int index) {
		this.currentIndex = index;
		start = true;
	}

	public void setClientPrivateAddress(String clientPrivateAddress) {
		this.clientPrivateAddress = clientPrivateAddress;
	}

	public void init(SharedFileService sharedFileService) {
		super.init();
		filelistInsertListeners = new ArrayList<FilelistInsertListener>();
		clientPrivateAddress = null;
		this.sharedFileService = sharedFileService;
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void destroy() {
		filelistInsertListeners.clear();
		super.destroy();
	}

	protected Document createFilelist() {
		SimpleXML filelistXML = new SimpleXML("filelist"); //$NON-NLS-1$
		SimpleXML filesXML = filelistXML.append("files"); //$NON-NLS-1$
		List<SharedFile> sharedFiles = sharedFileService.getSharedFiles();

		for (SharedFile sharedFile : sharedFiles) {
			SimpleXML fileXML = filesXML.append("file");

			fileXML.append("name", sharedFile.name); //$NON-NLS-1$
			// blocksize, length and rating are written as decimal text, the form the collector
			// reads back with Integer.parseInt and Long.parseLong.
			fileXML.append("blocksize", Integer.toString(sharedFile.blockSize)); //$NON-NLS-1$
			fileXML.append("md5", sharedFile.md5); //$NON-NLS-1$
			fileXML.append("length", Long.toString(sharedFile.length)); //$NON-NLS-1$
			fileXML.append("key", sharedFile.key); //$NON-NLS-1$
			fileXML.append("comment", sharedFile.comment); //$NON-NLS-1$
			fileXML.append("rating", Integer.toString(sharedFile.rating)); //$NON-NLS-1$
		}

		return filelistXML.getDocument();
	}

	@Override
	protected Job getNextJob() {
		// After setIndex(7) this returns a job for index 7 even if changed is set, and changed is
		// kept for the next call. With an index of 0 or below nothing is inserted, but start is
		// still cleared.
		if (start) {
			start = false;
			if (currentIndex > 0) {
				return new FilelistInsertJob(currentIndex);
			}
		} else if (changed) {
			changed = false;
			// currentIndex is not advanced here; it only moves when an insert completes, through
			// fireFilelistInsertComplete.
			return new FilelistInsertJob(currentIndex + 1);
		}

		return null;
	}

	@Override
	protected boolean processResult(JobResult jobResult) {
		// Returns true only for a failed job; a key collision counts as success.
		return !jobResult.isSuccess();
	}

	private static class FilelistInsertJobResult extends AbstractJobResult {
		protected FilelistInsertJobResult(
				FilelistInsertJob filelistInsertJob, boolean success) {
			super(filelistInsertJob, success);
		}
	}

	/**
	 * Inner job class to insert the own filelist into freenet.
	 * 
	 */
	private class FilelistInsertJob implements Job {
		private int index;

		public FilelistInsertJob(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public JobResult execute() {
			// Address P with index 5 gives PSolviVex-5, the same suffix the collector appends to a
			// client's public address.
			String key = clientPrivateAddress + "SolviVex" + "-" + index;
			try {
				Document filelist = createFilelist();
				byte[] filelistContent = XML.transformToByteArray(filelist);

				// do insert of filelist
				logger.log(Level.INFO, I18n
						.getString("FilelistInsertService.0")
						+ index);
				engine.putKey(identifier + counter++, key,
						new ByteArrayInputStream(filelistContent),
						filelistContent.length, true, Long.parseLong(Configuration
								.getProperty("service.filelist.insert.timeout",
										"1800000")));
				logger
						.log(
								Level.INFO,
								I18n.getString("FilelistInsertService.1") + index);

				fireFilelistInsertComplete(index);

				return new FilelistInsertJobResult(this, true);
			} catch (FcpKeyCollisionException fkce) {
				// A collision means data already sits under this key, so the index is still
				// reported as complete and currentIndex moves to it.
				logger.log(Level.INFO, I18n.getString("FilelistInsertService.3")
						+ index);

				fireFilelistInsertComplete(index);

				return new FilelistInsertJobResult(this, true);
			} catch (IOException ioe) {
				logger.log(Level.INFO, I18n.getString("FilelistInsertService.4")
						+ index, ioe);
			} catch (FcpException fe) {
				logger.log(Level.INFO, I18n.getString("FilelistInsertService.5")
						+ index, fe);
			} catch (EngineStoppedException ese) {
				logger
						.log(
								Level.INFO,
								I18n.getString("FilelistInsertService.6") + index,
								ese);
				// Marks the service as stopping; the job then falls through to a failed result, as
				// the I/O and FCP errors do.
				stopping = true;
			}
			return new FilelistInsertJobResult(this, false);
		}
	}
}
