package solvivex.core.service.upload;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import solvivex.core.database.Database;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.main.Configuration;
import solvivex.messenger.message.UploadFile;

public class UploadServiceTest {

	@Test
	public void blocksWaitWhileTheManifestIsInserted() throws Exception {
		for (String dir : new String[] { "conf", "store" }) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		Configuration.load();
		Database.open();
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
