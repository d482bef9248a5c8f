/*
 * Callback interface for shared-file changes: a batch was unshared, hashing of one file finished,
 * or the list changed.
 */
package solvivex.core.service.filelist.shared;

import solvivex.messenger.message.SharedFile;

import java.util.EventListener;
import java.util.List;

public interface SharedFileListener extends EventListener {
	public void sharedFileUnsharedFile(List<SharedFile> sharedFiles);
	public void sharedFileHashingComplete(SharedFile sharedFile);
	public void sharedFileListChanged();
}
