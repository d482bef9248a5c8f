package solvivex.core.service.filelist.collector;

import solvivex.messenger.message.KnownClient;

import java.util.EventListener;

/**
 * Listener for events fired by the <code>FilelistCollectorService</code>.
 * 
 */
public interface FilelistCollectorListener extends EventListener {
	/**
	 * When filelist collecting for a certain client is completed, this methode
	 * will be called. With this method all listeners are notified so that any
	 * changes to the filelist of a client are noticed outside the service.
	 * 
	 * @param client
	 *            A <code>KnownClient</code> instance for which changes happened
	 *            on his shared file list
	 */
	void filelistCollectingComplete(KnownClient client);
}
