package solvivex.core.service.download;

import solvivex.core.service.object.BlockStatus;
import solvivex.messenger.message.DownloadFile;

import java.util.EventListener;

/**
 * Listener for events fired by the <code>DownloadService</code>. Whenever the
 * status of a download changes it informes all registered
 * <code>DownloadListener</code>s.
 * 
 */
public interface DownloadListener extends EventListener {
	/**
	 * Called whenever the state of a download changes.
	 * 
	 * @param download
	 *            an actual <code>DownloadFile</code> instance.
	 */
	void downloadUpdate(DownloadFile download);

	/**
	 * Called whenever a download's state or the state of one of it's blocks
	 * changes.
	 * 
	 * @param download
	 *            an actual <code>DownloadFile</code> instance.
	 * @param blockNumber
	 *            the block that changes it's state
	 * @param blockStatus
	 *            the new state of the block
	 * @param blockSize
	 *            the bytes of the block that were saved, 0 for any other change
	 */
	void downloadBlockUpdate(DownloadFile download, int blockNumber,
			BlockStatus blockStatus, int blockSize);
}
