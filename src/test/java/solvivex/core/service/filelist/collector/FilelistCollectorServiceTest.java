/*
 * Tests FilelistCollectorService against a fresh store holding one peer client, using a stub
 * engine that answers every fetch with a fixed list. It checks that a list with a bad number
 * leaves the stored rows untouched, and that an unparseable list is fetched once and not reported
 * to listeners. It also checks that a newer index announced during a fetch leads to a second
 * fetch. The service runs its own loop with a 100 ms wait, and each running test lets it go for
 * 1.5 seconds.
 */
package solvivex.core.service.filelist.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solvivex.core.database.Database;
import solvivex.core.database.FreshStore;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;
import solvivex.core.service.EngineService;
import solvivex.messenger.message.KnownClient;

public class FilelistCollectorServiceTest {

	private KnownClient peer;
	/**
	 * Synchronized because the listener adds to it while the test thread reads it.
	 */
	private List<KnownClient> collected = Collections.synchronizedList(new ArrayList<KnownClient>());
	private FilelistCollectorService service;

	/** Answers every fetch with the list; the first fetch sees a newer index announced meanwhile. */
	private class ListEngine extends EngineService {
		private final byte[] list;
		private final boolean announceDuringFetch;
		volatile int fetches;

		ListEngine(byte[] list, boolean announceDuringFetch) {
			this.list = list;
			this.announceDuringFetch = announceDuringFetch;
		}

		public byte[] getKey(String identifier, String uri, long timeout) {
			// Only the first fetch sets peer.index to 2, as if an announcement arrived meanwhile.
			// Every fetch returns the same list.
			if (fetches++ == 0 && announceDuringFetch) {
				peer.index = 2;
			}
			return list;
		}
	}

	@Before
	public void openStore() throws Exception {
		FreshStore.open();
		Database.executeUpdate("INSERT INTO Client VALUES ('peer', 'Peer', '0.6.29', 'KSK@peer/', 0, 0, NOW)");
		peer = new KnownClient("Peer", "peer", "0.6.29", "KSK@peer/", 1, 0, 0, 0, 0);
		service = new FilelistCollectorService();
		service.init(new ArrayList<KnownClient>(Collections.singletonList(peer)));
		service.setWaitPeriod(100);
		// Each client the service reports is appended to collected.
		service.addFilelistCollectorListener(client -> collected.add(client));
	}

	@After
	public void closeStore() throws Exception {
		service.destroy();
		Database.close();
	}

	private static SimpleXML list(String rating) {
		SimpleXML filelist = new SimpleXML("filelist");
		SimpleXML file = filelist.append("files").append("file");
		file.append("name", "song.ogg");
		file.append("blocksize", "32767");
		file.append("md5", "00");
		file.append("length", "10");
		file.append("key", "CHK@a,b,AAIC--8");
		file.append("comment", "");
		file.append("rating", rating);
		return filelist;
	}

	private static int storedRows() throws Exception {
		ResultSet rs = Database.executeQuery("SELECT COUNT(*) AS N FROM FileList WHERE ID_Client = 'peer'");
		rs.next();
		return rs.getInt("N");
	}

	@Test
	public void aListWithABadNumberLeavesTheStoredListAsItWas() throws Exception {
		// A valid list at index 1 returns the peer and stores one row. At index 2 the rating is
		// not a number, so the call returns null and the stored count stays at 1.
		assertEquals(peer, service.parseFilelist(peer, 1, list("3").getDocument()));
		assertEquals(1, storedRows());
		assertNull(service.parseFilelist(peer, 2, list("three").getDocument()));
		assertEquals(1, storedRows());
	}

	@Test
	public void aBrokenListIsFetchedOnceAndNotReported() throws Exception {
		ListEngine engine = new ListEngine(XML.transformToByteArray(new SimpleXML("filelist").getDocument()), false);
		service.setEngine(engine);
		service.start();
		// Over 1.5 s the loop asks about fifteen times at 100 ms, yet the broken list is fetched
		// only once. indexFound still moves to 1 even though nothing is reported.
		Thread.sleep(1500);
		assertEquals(1, engine.fetches);
		assertEquals(1, peer.indexFound);
		assertTrue(collected.isEmpty());
	}

	@Test
	public void aListAnnouncedDuringAFetchIsFetchedToo() throws Exception {
		ListEngine engine = new ListEngine(XML.transformToByteArray(list("3").getDocument()), true);
		service.setEngine(engine);
		service.start();
		// The first fetch raises the index to 2 while it runs. The loop therefore fetches again,
		// and indexFound follows to 2, with exactly two fetches counted.
		Thread.sleep(1500);
		assertEquals(2, engine.fetches);
		assertEquals(2, peer.indexFound);
	}
}
