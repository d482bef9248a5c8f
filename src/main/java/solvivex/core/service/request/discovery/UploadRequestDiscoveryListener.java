/*
 * Callback interface for upload request discovery: an upload was created for a shared file, or an
 * upload's blocks or timestamp changed. It also reports a newly found index in the current hour,
 * or probing passing one index beyond the last found one.
 */
package solvivex.core.service.request.discovery;

import solvivex.messenger.message.BlockUpdate;
import solvivex.messenger.message.SharedFile;
import solvivex.messenger.message.UploadFile;

import java.util.EventListener;
import java.util.List;

public interface UploadRequestDiscoveryListener extends EventListener {
	public void uploadRequestDiscoveryAdd(SharedFile file, UploadFile upload);
	public void uploadRequestDiscoveryUpdate(int idFreenetFile, List<BlockUpdate> blockUpdate, long date);
	public void uploadRequestDiscoveryNewIndexFound(int index);
	public void uploadRequestDiscoveryLastIndexPast();
}
