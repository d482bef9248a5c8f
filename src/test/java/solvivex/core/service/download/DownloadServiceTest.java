package solvivex.core.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvivex.core.database.Database;
import solvivex.core.database.FreshStore;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.messenger.message.DownloadFile;

public class DownloadServiceTest {

	private static DownloadService service;

	@BeforeClass
	public static void openStore() throws Exception {
		FreshStore.open("temp");
		service = new DownloadService();
		service.init();
	}

	@AfterClass
	public static void closeStore() throws Exception {
		Database.close();
	}

	@Test
	public void filesOfTheSameNameGetTheirOwnTempFilesAlsoWhenNobodyListsThem() throws Exception {
		Database.executeUpdate("INSERT INTO FreenetFile (Key, Name, Md5, BlockSize, Length) VALUES ('CHK@a,b,AAIC--8', 'x.mp3', '00', 32767, 10)");
		Database.executeUpdate("INSERT INTO FreenetFile (Key, Name, Md5, BlockSize, Length) VALUES ('CHK@c,d,AAIC--8', 'x.mp3', '00', 32767, 10)");
		List<DownloadFile> added = service.addDownload(Arrays.asList("CHK@a,b,AAIC--8", "CHK@c,d,AAIC--8"));
		assertEquals(2, added.size());
		assertEquals(2, service.getDownloads().size());
		assertNotEquals(added.get(0).dataFileName, added.get(1).dataFileName);
	}

	@Test
	public void aBlockPastTwoGigabytesIsWrittenAtItsOffset() throws Exception {
		new File("temp").mkdirs();
		DownloadFile download = new DownloadFile(7, "big.iso", 1L << 32, FileStatus.activated, BlockStatus.available,
				new BlockStatus[0], "big.iso.data", "00", 32768, "CHK@e,f,AAIC--8");
		File data = new File("temp", "big.iso.data");
		try {
			assertTrue(service.saveBlock(download, 65536, new byte[] { 1, 2, 3 }));
			assertEquals((1L << 31) + 3, data.length());
		} finally {
			data.delete();
		}
	}
}
