/*
 * Defines the callback that reports the index of each completed filelist insert.
 */
package solvivex.core.service.filelist.insert;

import java.util.EventListener;

public interface FilelistInsertListener extends EventListener {

	void filelistInsertComplete(int currentIndex);

}
