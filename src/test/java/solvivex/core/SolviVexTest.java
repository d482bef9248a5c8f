/*
 * Runs the SolviVex core end to end against a local FcpNode whose port feeds both the
 * configuration and a second EngineService. The tests run in name order and share static state,
 * each step depending on earlier ones: a_ creates the identity, b_ fills shared, c_ sets the
 * peer's keys, file and manifest used by later tests. The peer plays another client by writing
 * announcements, file lists, manifests, blocks and upload requests in the program's XML formats
 * straight to the node. Capture receives every message SolviVex sends; each test notes the list
 * size first and waits only for matching messages after it.
 */
package solvivex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fcpnode.FcpNode;
import solvivex.core.database.Database;
import solvivex.core.fcp2.FcpException;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.fcp2.Node;
import solvivex.core.formatter.DateFormatter;
import solvivex.core.formatter.Hex;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.EngineService;
import solvivex.core.service.filelist.shared.SharedDirectory;
import solvivex.core.service.object.FileStatus;
import solvivex.main.Configuration;
import solvivex.main.Logging;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.Messenger;
import solvivex.messenger.message.ConfigResult;
import solvivex.messenger.message.DownloadFile;
import solvivex.messenger.message.KnownClient;
import solvivex.messenger.message.SearchComments;
import solvivex.messenger.message.SearchFileName;
import solvivex.messenger.message.SearchQuery;
import solvivex.messenger.message.SearchResult;
import solvivex.messenger.message.SharedFile;
import solvivex.messenger.message.UploadFile;

/**
 * The core's jobs through SolviVex as the program joins it, against the stand-in node. A second
 * client ("the peer") is played through the node with the program's own document formats.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolviVexTest {

	/**
	 * Two minutes, the limit for await and awaitUploadRequest.
	 */
	private static final long TIMEOUT = 120000;

	private static FcpNode node;
	private static SolviVex solviVex;
	private static Capture gui;
	private static EngineService peer;
	/**
	 * From generateSecretKey: [0] is the insert URI, [1] the request URI.
	 */
	private static String[] peerKeys;
	private static byte[] peerFile;
	private static String peerFileKey;
	/**
	 * CHKs of the peer file's 32767-byte blocks, in order.
	 */
	private static List<String> peerBlocks = new ArrayList<String>();
	private static byte[] peerManifest;
	/**
	 * Filled by b_ as small.txt then large.bin; later tests take index 1 as the large file.
	 */
	private static List<SharedFile> shared = new ArrayList<SharedFile>();

	/** Stands where the GUI subscribes, and keeps what SolviVex sends. */
	static class Capture extends Messenger {
		/**
		 * await locks this list while scanning, so adds made meanwhile wait.
		 */
		final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

		public void receive(Messenger sender, Message msg) {
			received.add(msg);
		}

		public void send(Messenger messenger, Message msg) {
		}

		public void sendall(Message msg) {
		}

		/** Waits for a message of that type matching the test, received since from. */
		Message await(int from, MessageTypes type, Predicate<Object> test) throws InterruptedException {
			// Polls every 200 ms and returns the first match after from, so messages from earlier
			// steps are never matched.
			long end = System.currentTimeMillis() + TIMEOUT;
			while (System.currentTimeMillis() < end) {
				synchronized (received) {
					for (Message msg : received.subList(from, received.size())) {
						if (msg.type == type && test.test(msg.message)) {
							return msg;
						}
					}
				}
				Thread.sleep(200);
			}
			// fail throws, so the null return is never reached.
			fail("no " + type + " message came");
			return null;
		}
	}

	private static void send(MessageTypes type, Object message) {
		solviVex.receive(gui, new Message(type, message));
	}

	private static void deleteAll(File file) {
		// listFiles gives null for plain or missing files, which are then just deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	@BeforeClass
	public static void startCore() throws Exception {
		// Clears the working directories so no leftovers from an earlier run affect the result.
		for (String dir : new String[] { "conf", "store", "temp", "incoming", "shared" }) {
			deleteAll(new File(dir));
		}
		node = new FcpNode(0).start();
		Configuration.setConsoleProperty("app.node.port", node.getPort());
		Configuration.load();
		Logging.initialize();

		solviVex = new SolviVex();
		solviVex.initialize();
		gui = new Capture();
		gui.initialize();
		// Makes SolviVex's messages reach gui.receive.
		solviVex.subscribe(gui);

		peer = new EngineService();
		peer.init();
		peer.setFcpNode(new Node("127.0.0.1", node.getPort()));
		// Order needed by EngineService: the node is set before start connects to it.
		peer.start();
	}

	@AfterClass
	public static void stopNode() throws Exception {
		peer.destroy();
		node.close();
	}

	private static String hour() {
		// KSK slots for announcements and upload requests are named by this portion of the current
		// GMT time.
		return DateFormatter.getKeyPortion(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
	}

	/** Inserts under the first free index of a KSK, as the program's services do. */
	private static void insertAtFreeIndex(String prefix, byte[] data) throws Exception {
		// Tries index 0, 1, 2 and so on; each taken slot fails with a key collision and the next
		// is tried, with no upper bound.
		for (int index = 0;; index++) {
			try {
				peer.putKey("peer-" + prefix + index, prefix + index, new ByteArrayInputStream(data), data.length, true, 10000);
				return;
			} catch (FcpKeyCollisionException e) {
				// taken
			}
		}
	}

	/** Announces the peer with its file list index, as its announcement service does. */
	private static void announcePeer(String peerId, int index) throws Exception {
		SimpleXML announcement = new SimpleXML("announcement");
		announcement.append("client-id", peerId);
		announcement.append("client-name", "Peer");
		announcement.append("client-version", "0.6.29");
		// The core reads the file list from this address; c_ inserts it under the insert URI plus
		// "SolviVex-1" and announces index 1 to match.
		announcement.append("client-address", peerKeys[1]);
		announcement.append("client-filelist-index", Integer.toString(index));
		announcement.append("client-timestamp", Long.toString(System.currentTimeMillis()));
		insertAtFreeIndex("KSK@SolviVex/announcement/" + hour() + "/", XML.transformToByteArray(announcement.getDocument()));
	}

	private static String insert(byte[] data) throws Exception {
		return peer.putKey("peer-chk-" + System.nanoTime(), "CHK@", new ByteArrayInputStream(data), data.length, false, 10000);
	}

	private static String hash(byte[] data) throws Exception {
		return peer.createKey("peer-hash-" + System.nanoTime(), new ByteArrayInputStream(data), data.length, 10000);
	}

	/** Fetches a file through its manifest, as a downloader does. */
	private static byte[] fetch(String manifestKey) throws Exception {
		// Reads the manifest, then concatenates its block-list blocks in order.
		SimpleXML manifest = SimpleXML.fromDocument(XML.transformToDocument(peer.getKey("peer-get-" + System.nanoTime(), manifestKey, 10000)));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (SimpleXML block : manifest.getNode("block-list").getNodes("block-key")) {
			file.write(peer.getKey("peer-get-" + System.nanoTime(), block.getValue(), 10000));
		}
		return file.toByteArray();
	}

	/** Reads this hour's upload requests until one asks for the key. */
	private static void awaitUploadRequest(String key) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (int index = 0; System.currentTimeMillis() < end; index++) {
			try {
				SimpleXML request = SimpleXML.fromDocument(XML.transformToDocument(
						peer.getKey("peer-request-" + System.nanoTime(), "KSK@SolviVex/uploadrequest/" + hour() + "/" + index, 10000)));
				if (request.getNode("requests").getNode("request").getNode("key").getValue().equals(key)) {
					return;
				}
			} catch (FcpException e) {
				// A slot not yet written is retried with the same index after 500 ms; a request
				// for another key moves to the next index.
				index--;
				Thread.sleep(500);
			}
		}
		fail("no upload request came");
	}

	@Test
	public void a_startCreatesTheClientIdentity() throws Exception {
		int from = gui.received.size();
		send(MessageTypes.start, null);
		// Waits for status true, after which the identity and an SSK@ private address must be
		// stored.
		gui.await(from, MessageTypes.status, status -> (Boolean) status);
		String id = Configuration.getProperty("ID_Client");
		assertFalse(id.isEmpty());
		assertTrue(Configuration.getProperty("ClientPrivateAddress").startsWith("SSK@"));
	}

	@Test
	public void b_sharedFilesAreHashedListedAndAnnounced() throws Exception {
		File dir = new File("shared").getAbsoluteFile();
		dir.mkdirs();
		// Fixed seeds 1 here and 2 in c_ make the file contents repeatable.
		Random random = new Random(1);
		byte[] small = new byte[1000];
		// 40000 bytes spans two 32767-byte blocks, which f_ asks for as bits 0 and 1.
		byte[] large = new byte[40000];
		random.nextBytes(small);
		random.nextBytes(large);
		Files.write(new File(dir, "small.txt").toPath(), small);
		Files.write(new File(dir, "large.bin").toPath(), large);

		int from = gui.received.size();
		List<SharedDirectory> directories = new ArrayList<SharedDirectory>();
		directories.add(new SharedDirectory(dir.getPath(), false));
		// The new shared directory takes effect through the stop and start that follow; start is
		// sent only after status false.
		send(MessageTypes.configUpdate, new ConfigResult(directories, Configuration.getProperties()));
		send(MessageTypes.stop, null);
		gui.await(from, MessageTypes.status, status -> !(Boolean) status);
		send(MessageTypes.start, null);

		for (String name : new String[] { "small.txt", "large.bin" }) {
			// Each file is awaited from the same point, matched by the name of the first list
			// entry.
			Message update = gui.await(from, MessageTypes.sharedUpdate, files -> ((List<SharedFile>) files).get(0).name.equals(name));
			SharedFile file = ((List<SharedFile>) update.message).get(0);
			assertTrue(file.key.startsWith("CHK@"));
			shared.add(file);
		}
		assertEquals(Hex.toHex(MessageDigest.getInstance("MD5").digest(large)), shared.get(1).md5);

		// The own file list is inserted, announced, discovered and collected again.
		String id = Configuration.getProperty("ID_Client");
		// Finding the own client with two files shows its list was inserted, announced and
		// collected.
		gui.await(from, MessageTypes.knownClientDiscovery,
				client -> ((KnownClient) client).clientId.equals(id) && ((KnownClient) client).files == 2);
	}

	@Test
	public void c_anotherClientIsDiscoveredAndItsFilesFound() throws Exception {
		peerKeys = peer.generateSecretKey();
		// The text between "SSK@" and the first comma of the request URI, e.g. "SSK@xyz,abc,AQ/"
		// gives "xyz".
		String peerId = peerKeys[1].substring(4).split(",")[0];
		peerFile = new byte[50000];
		new Random(2).nextBytes(peerFile);
		// 50000 bytes split into 32767 and 17233 bytes, giving two CHKs computed without storing.
		for (int offset = 0; offset < peerFile.length; offset += 32767) {
			peerBlocks.add(hash(Arrays.copyOfRange(peerFile, offset, Math.min(peerFile.length, offset + 32767))));
		}
		peerManifest = XML.transformToByteArray(peer.createManifest(peerBlocks.toArray(new String[0])));
		// The file's key is the CHK of its manifest.
		peerFileKey = hash(peerManifest);

		SimpleXML filelist = new SimpleXML("filelist");
		SimpleXML file = filelist.append("files").append("file");
		file.append("name", "Peer Music.ogg");
		file.append("blocksize", "32767");
		file.append("md5", Hex.toHex(MessageDigest.getInstance("MD5").digest(peerFile)));
		file.append("length", Integer.toString(peerFile.length));
		file.append("key", peerFileKey);
		file.append("comment", "a quiet evening");
		file.append("rating", "3");
		byte[] list = XML.transformToByteArray(filelist.getDocument());
		peer.putKey("peer-list", peerKeys[0] + "SolviVex-1", new ByteArrayInputStream(list), list.length, true, 10000);

		int from = gui.received.size();
		announcePeer(peerId, 1);

		Message discovered = gui.await(from, MessageTypes.knownClientDiscovery,
				client -> ((KnownClient) client).clientId.equals(peerId) && ((KnownClient) client).files == 1);
		KnownClient peerClient = (KnownClient) discovered.message;

		// "See files" of the client.
		from = gui.received.size();
		send(MessageTypes.clientSeeFiles, Collections.singletonList(peerClient));
		// "See files" is answered with a search result labelled by the client's name.
		SearchResult seen = (SearchResult) gui.await(from, MessageTypes.searchResult, result -> ((SearchResult) result).pattern.equals("Peer")).message;
		assertEquals(peerFileKey, seen.result.get(0).key);
	}

	@Test
	public void ca_aListCollectedDuringANewerAnnouncementKeepsTheNewerIndex() throws Exception {
		String peerId = peerKeys[1].substring(4).split(",")[0];
		// Describes a collection of the peer's list begun before the announcement of index 2.
		KnownClient fetched = new KnownClient("Peer", peerId, "0.6.29", peerKeys[1], 1, 1, 1, peerFile.length, 0);
		int from = gui.received.size();
		announcePeer(peerId, 2);
		gui.await(from, MessageTypes.knownClientDiscovery, client -> ((KnownClient) client).clientId.equals(peerId) && ((KnownClient) client).index == 2);

		// The collector ends the fetch of index 1 it began before the announcement.
		from = gui.received.size();
		// Completing this older fetch must not bring the shown index back to 1.
		solviVex.filelistCollectingComplete(fetched);
		KnownClient shown = (KnownClient) gui.await(from, MessageTypes.knownClientDiscovery, client -> ((KnownClient) client).clientId.equals(peerId)).message;
		assertEquals(2, shown.index);
	}

	@Test
	public void d_searchAppliesPatternCaseCommentsAndSizes() throws Exception {
		int size = peerFile.length;
		// Expected counts: "%music%" matches "Peer Music.ogg" only when case is ignored, and both
		// size bounds are exclusive, so a minimum or maximum equal to the file's 50000 bytes
		// excludes it.
		Object[][] queries = {
				{ new SearchQuery("%music%", false, false, false, 0, false, 0), 1 },
				{ new SearchQuery("%music%", true, false, false, 0, false, 0), 0 },
				{ new SearchQuery("%quiet%", false, false, false, 0, false, 0), 0 },
				{ new SearchQuery("%quiet%", false, true, true, size - 1, true, size + 1), 1 },
				{ new SearchQuery("%quiet%", false, true, true, size, false, 0), 0 },
				{ new SearchQuery("%Music%", true, false, false, 0, true, size), 0 }, };
		for (Object[] query : queries) {
			SearchQuery searchQuery = (SearchQuery) query[0];
			int from = gui.received.size();
			send(MessageTypes.searchQuery, searchQuery);
			// Results are labelled by the pattern without its % signs, e.g. "%music%" gives
			// "music".
			String label = searchQuery.pattern.substring(1, searchQuery.pattern.length() - 1);
			SearchResult result = (SearchResult) gui.await(from, MessageTypes.searchResult,
					r -> ((SearchResult) r).pattern.equals(label)).message;
			assertEquals(searchQuery.pattern + " " + searchQuery.minimumFileSize, query[1], result.result.size());
		}

		int from = gui.received.size();
		send(MessageTypes.searchCommentsQuery, peerFileKey);
		List<SearchComments> comments = (List<SearchComments>) gui.await(from, MessageTypes.searchCommentsResult, c -> true).message;
		assertEquals("a quiet evening", comments.get(0).comment);
		assertEquals(3, comments.get(0).rating);
		// Reuses from, since the awaited type differs.
		send(MessageTypes.searchFileNameQuery, peerFileKey);
		List<SearchFileName> names = (List<SearchFileName>) gui.await(from, MessageTypes.searchFileNameResult, n -> true).message;
		assertEquals("Peer Music.ogg", names.get(0).name);
		// One client lists the file under this name.
		assertEquals(1, names.get(0).count);
	}

	@Test
	public void e_aDownloadIsFetchedCheckedAndMovedToIncoming() throws Exception {
		int from = gui.received.size();
		send(MessageTypes.downloadAdd, Collections.singletonList(peerFileKey));
		DownloadFile added = ((List<DownloadFile>) gui.await(from, MessageTypes.downloadAdd, d -> true).message).get(0);
		assertEquals("Peer Music.ogg", added.name);

		// The peer answers the upload request for its file with the manifest and the blocks.
		awaitUploadRequest(peerFileKey);
		insert(peerManifest);
		for (int offset = 0; offset < peerFile.length; offset += 32767) {
			insert(Arrays.copyOfRange(peerFile, offset, Math.min(peerFile.length, offset + 32767)));
		}
		gui.await(from, MessageTypes.downloadUpdate, d -> ((DownloadFile) d).fileStatus == FileStatus.complete);
		// The complete file lands in incoming and its temporary data file is gone.
		assertArrayEquals(peerFile, Files.readAllBytes(new File("incoming", "Peer Music.ogg").toPath()));
		assertFalse(new File("temp", added.dataFileName).exists());

		from = gui.received.size();
		send(MessageTypes.downloadRemoveOld, null);
		List<DownloadFile> removed = (List<DownloadFile>) gui.await(from, MessageTypes.downloadRemoveOld, d -> true).message;
		assertEquals(added.ID_FreenetFile, removed.get(0).ID_FreenetFile);
	}

	@Test
	public void f_anUploadRequestIsAnsweredWithTheManifestAndBlocks() throws Exception {
		SharedFile large = shared.get(1);
		try {
			// Must fail, since b_ only hashed the file and stored nothing.
			fetch(large.key);
			fail("the shared file was stored before anyone asked for it");
		} catch (FcpException e) {
			// expected: hashing stores nothing
		}
		SimpleXML request = new SimpleXML("upload-request");
		SimpleXML requestNode = request.append("requests").append("request");
		requestNode.append("key", large.key);
		requestNode.append("manifest", "0");
		BitSet missing = new BitSet();
		// Bits 0 and 1: both blocks of the 40000-byte file, along with manifest "0".
		missing.set(0, 2);
		requestNode.append("blocks", Hex.toHex(missing));

		int from = gui.received.size();
		insertAtFreeIndex("KSK@SolviVex/uploadrequest/" + hour() + "/", XML.transformToByteArray(request.getDocument()));
		gui.await(from, MessageTypes.uploadAdd, u -> ((UploadFile) u).key.equals(large.key));
		// The upload must finish before the file can be fetched through its manifest.
		gui.await(from, MessageTypes.uploadRemove, u -> ((UploadFile) u).key.equals(large.key));
		assertArrayEquals(Files.readAllBytes(new File(large.directory, large.name).toPath()), fetch(large.key));
	}

	@Test
	public void g_chatMessagesGoOutAndComeBack() throws Exception {
		int from = gui.received.size();
		String text = "[16:05 UTC] SolviVex : hello\n";
		send(MessageTypes.chatMessage, text);
		// The sent line must come back as a chat message through the node.
		gui.await(from, MessageTypes.chatMessage, m -> m.equals(text));
	}

	@Test
	public void h_unsharedFilesAreRemovedWithTheirOwnIds() throws Exception {
		// The file of ID 0 stays, so removing by a wrong ID of 0 shows.
		SharedFile gone = shared.get(0).ID_FreenetFile != 0 ? shared.get(0) : shared.get(1);
		SharedFile kept = gone == shared.get(0) ? shared.get(1) : shared.get(0);
		int from = gui.received.size();
		// Deleting the file from disk and restarting makes the core rescan and notice it.
		assertTrue(new File(gone.directory, gone.name).delete());
		send(MessageTypes.stop, null);
		gui.await(from, MessageTypes.status, status -> !(Boolean) status);
		send(MessageTypes.start, null);
		List<SharedFile> removed = (List<SharedFile>) gui.await(from, MessageTypes.sharedRemove, s -> true).message;
		assertEquals(gone.ID_FreenetFile, removed.get(0).ID_FreenetFile);

		// Exactly one row must remain, the kept file's.
		ResultSet rs = Database.executeQuery("SELECT ID_FreenetFile FROM SharedFile");
		assertTrue(rs.next());
		assertEquals(kept.ID_FreenetFile, rs.getInt("ID_FreenetFile"));
		assertFalse(rs.next());
	}

	@Test
	public void i_stopAndDestroySaveTheTotals() throws Exception {
		int from = gui.received.size();
		send(MessageTypes.stop, null);
		gui.await(from, MessageTypes.status, status -> !(Boolean) status);
		solviVex.destroy();
		// The totals saved on destroy are the 50000 bytes downloaded in e_ and the large file's
		// length uploaded in f_.
		assertEquals(Integer.toString(peerFile.length), Configuration.getProperty("app.down"));
		assertEquals(Long.toString(shared.get(1).length), Configuration.getProperty("app.up"));
	}
}
