/*
 * Hashes a shared directory holding one file through SharedFileService, using a stub engine whose
 * createKey fails once after consuming the block's bytes. The MD5 reported when hashing completes
 * must equal the MD5 of the file's whole content. A match shows the block retried after the
 * failure was counted only once.
 */
package solvivex.core.service.filelist.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import solvivex.core.database.Database;
import solvivex.core.database.FreshStore;
import solvivex.core.fcp2.FcpException;
import solvivex.core.formatter.Hex;
import solvivex.core.service.EngineService;
import solvivex.messenger.message.SharedFile;

public class SharedFileServiceTest {

	@Test
	public void aBlockHashedAgainAfterANodeErrorCountsOnceInTheMd5() throws Exception {
		FreshStore.open("hashed");
		File dir = new File("hashed").getAbsoluteFile();
		dir.mkdirs();
		byte[] data = new byte[40000];
		// A seeded Random writes the same 40000 bytes on every run.
		new Random(3).nextBytes(data);
		Files.write(new File(dir, "two-blocks.bin").toPath(), data);

		// The node fails the first block once, after the block was read.
		EngineService engine = new EngineService() {
			// Starts false, so only the first createKey call throws, and it does so after reading
			// its whole stream. Later calls return a key built from the block length and first
			// byte.
			private boolean failed;

			public String createKey(String identifier, InputStream in, long length, long timeout) throws FcpException, IOException {
				byte[] bytes = in.readAllBytes();
				if (!failed) {
					failed = true;
					throw new FcpException("busy");
				}
				return "CHK@" + bytes.length + "," + bytes[0] + ",AAIC--8";
			}
		};
		// Capacity 4 bounds what the listener can add, and add throws past that. The test waits up
		// to 30 seconds for the first completed file.
		BlockingQueue<SharedFile> hashed = new ArrayBlockingQueue<SharedFile>(4);
		SharedFileService service = new SharedFileService();
		service.init();
		service.setEngine(engine);
		service.addSharedFileListener(new SharedFileListener() {
			public void sharedFileUnsharedFile(List<SharedFile> sharedFiles) {
			}

			public void sharedFileHashingComplete(SharedFile sharedFile) {
				hashed.add(sharedFile);
			}

			public void sharedFileListChanged() {
			}
		});
		List<SharedDirectory> directories = new ArrayList<SharedDirectory>();
		directories.add(new SharedDirectory(dir.getPath(), false));
		service.setSharedDirectories(directories);
		try {
			service.start();
			SharedFile file = hashed.poll(30, TimeUnit.SECONDS);
			assertNotNull(file);
			assertEquals(Hex.toHex(MessageDigest.getInstance("MD5").digest(data)), file.md5);
		} finally {
			// destroy and close also run when the poll fails, so the store is released.
			service.destroy();
			Database.close();
		}
	}
}
