/*
 * Callback interface for upload progress: per-block status and size updates, removal of an upload,
 * and notifications of manifest or block errors.
 */
package solvivex.core.service.upload;

import solvivex.core.service.object.BlockStatus;
import solvivex.messenger.message.UploadFile;

import java.util.EventListener;

public interface UploadListener extends EventListener {
	
	public void uploadBlockUpdate(UploadFile upload, int blockNumber, BlockStatus blockStatus, int blockSize);

	public void uploadRemove(UploadFile upload);
	
	public void uploadManifestError();
	
	public void uploadBlockError();
}
