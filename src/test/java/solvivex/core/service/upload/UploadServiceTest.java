/*
 * Checks that UploadService offers no upload while its manifest is still being inserted. An
 * activated upload whose manifest status is requesting, with its only block not available, must
 * not appear among the available uploads.
 */
package solvivex.core.service.upload;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

import solvivex.core.database.Database;
import solvivex.core.database.FreshStore;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.messenger.message.UploadFile;

public class UploadServiceTest {

	@Test
	public void blocksWaitWhileTheManifestIsInserted() throws Exception {
		FreshStore.open();
		try {
			UploadService service = new UploadService();
			service.init();
			service.getUploads().add(new UploadFile(1, "a.txt", 10, FileStatus.activated, BlockStatus.requesting,
					new BlockStatus[] { BlockStatus.notAvailable }, "00", 32767, "CHK@a,b,AAIC--8", 0, "shared"));
			assertTrue(service.findAvailableUploads().isEmpty());
		} finally {
			Database.close();
		}
	}
}
