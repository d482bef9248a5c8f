/*
 * Tests DownloadService on a fresh store with emptied temp and incoming folders, with one service
 * shared across all tests. It checks naming of temp data files, writing a block beyond the 2 GB
 * mark, and moving a finished download to incoming exactly once when its last two blocks complete
 * together. Jobs are taken from getNextJob and run by hand, with a stub engine answering block
 * fetches.
 */
package solvivex.core.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvivex.core.database.Database;
import solvivex.core.database.FreshStore;
import solvivex.core.formatter.Hex;
import solvivex.core.service.AbstractService;
import solvivex.core.service.EngineService;
import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.messenger.message.DownloadFile;

public class DownloadServiceTest {

	private static DownloadService service;

	@BeforeClass
	public static void openStore() throws Exception {
		// Store, configuration, temp and incoming are emptied once for the whole class. Tests
		// therefore see each other's downloads, which the last test clears with stopDownload
		// first.
		FreshStore.open("temp", "incoming");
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
		// The two rows share a name and an MD5 and appear in no client's file list. Each must
		// still get its own data file name.
		List<DownloadFile> added = service.addDownload(Arrays.asList("CHK@a,b,AAIC--8", "CHK@c,d,AAIC--8"));
		assertEquals(2, added.size());
		assertEquals(2, service.getDownloads().size());
		assertNotEquals(added.get(0).dataFileName, added.get(1).dataFileName);
	}

	@Test
	public void aBlockPastTwoGigabytesIsWrittenAtItsOffset() throws Exception {
		new File("temp").mkdirs();
		// A length of 1L << 32 is 4 GiB with 32768-byte blocks. Block 65536 starts at 65536 *
		// 32768 = 2^31, one past Integer.MAX_VALUE. Writing three bytes there makes the file 2^31
		// + 3 bytes long.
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

	/** The last two blocks are saved together: the job of one finishes while the other's is still checking. */
	@Test
	public void aCompleteDownloadIsMovedToIncomingOnce() throws Exception {
		// Removes downloads left by the other tests, so getNextJob only hands out blocks of this
		// one.
		service.stopDownload(new ArrayList<DownloadFile>(service.getDownloads()));
		new File("temp").mkdirs();
		new File("incoming").mkdirs();
		byte[] data = "abcd".getBytes(StandardCharsets.US_ASCII);
		// Four bytes with a block size of 2 give two blocks. The stored MD5 is that of the whole
		// content, which the assembled file must match.
		Database.executeUpdate("INSERT INTO FreenetFile (Key, Name, Md5, BlockSize, Length) VALUES ('CHK@g,h,AAIC--8', 'twice.bin', '"
				+ Hex.toHex(MessageDigest.getInstance("MD5").digest(data)) + "', 2, 4)");
		DownloadFile download = service.addDownload(Arrays.asList("CHK@g,h,AAIC--8")).get(0);
		// The stub reads the digit at index 4 of "CHK@0" or "CHK@1" and returns bytes 2*n to
		// 2*n+2. Block 0 is therefore "ab" and block 1 is "cd".
		service.decodeBlockList(download, "<file><block-list><block-key>CHK@0</block-key><block-key>CHK@1</block-key></block-list></file>"
				.getBytes(StandardCharsets.US_ASCII));
		download.statusManifest = BlockStatus.available;
		service.setEngine(new EngineService() {
			public byte[] getKey(String identifier, String uri, long timeout) {
				int block = uri.charAt(4) - '0';
				return Arrays.copyOfRange(data, 2 * block, 2 * block + 2);
			}
		});
		// Both block jobs are taken before either one runs.
		AbstractService.Job first = service.getNextJob();
		AbstractService.Job second = service.getNextJob();
		service.addDownloadListener(new DownloadListener() {
			public void downloadUpdate(DownloadFile update) {
			}

			public void downloadBlockUpdate(DownloadFile update, int blockNumber, BlockStatus blockStatus, int blockSize) {
				// When one block turns available while the other is still requesting, the other
				// job runs inside this callback. The two completions therefore overlap within a
				// single call to first.execute.
				if (blockStatus == BlockStatus.available && update.blocksStatus[1 - blockNumber] == BlockStatus.requesting) {
					second.execute();
				}
			}
		});
		first.execute();
		assertEquals(FileStatus.complete, download.fileStatus);
		// Exactly one entry named twice.bin, four bytes long, shows that the completed file was
		// moved once.
		assertEquals(Arrays.asList("twice.bin"), Arrays.asList(new File("incoming").list()));
		assertEquals(4, new File("incoming", "twice.bin").length());
	}
}
