/*
 * Runs EngineService against an FcpNode that is started once for the class, with a new engine
 * started and destroyed around each test. The tests cover key pair generation, insert and fetch
 * through the node, and a collision on a key that already holds other data. They also cover
 * computing a content key without storing anything, fetching a missing key, calls made after stop,
 * and the manifest of block keys.
 */
package solvivex.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import fcpnode.FcpNode;
import solvivex.core.fcp2.FcpException;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.fcp2.Node;
import solvivex.core.formatter.SimpleXML;
import solvivex.core.formatter.XML;

public class EngineServiceTest {

	private static FcpNode node;
	private EngineService engine;

	@BeforeClass
	public static void startNode() throws Exception {
		// Port 0 lets the node take any free port. The engine reads the port back with getPort
		// when it connects.
		node = new FcpNode(0).start();
	}

	@AfterClass
	public static void stopNode() throws Exception {
		node.close();
	}

	@Before
	public void startEngine() {
		engine = new EngineService();
		engine.init();
		engine.setFcpNode(new Node("127.0.0.1", node.getPort()));
		engine.start();
		assertTrue(engine.isRunning());
	}

	@After
	public void stopEngine() {
		engine.destroy();
	}

	private String put(String uri, String text, boolean dontCompress) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// The identifier joins "put-", the URI and the text, so the two inserts in the collision
		// test carry different identifiers. The value 10000 is the timeout passed through, and the
		// key that putKey reports is returned.
		return engine.putKey("put-" + uri + text, uri, new ByteArrayInputStream(data), data.length, dontCompress, 10000);
	}

	@Test
	public void insertsUnderThePrivateKeyAndFetchesUnderThePublicOne() throws Exception {
		// generateSecretKey returns two SSK URIs ending in '/'. Index 0 is used for inserting and
		// index 1 for fetching, and the two must differ.
		String[] keys = engine.generateSecretKey();
		assertTrue(keys[0].startsWith("SSK@") && keys[0].endsWith("/"));
		assertTrue(keys[1].startsWith("SSK@") && keys[1].endsWith("/"));
		assertFalse(keys[0].equals(keys[1]));

		put(keys[0] + "SolviVex-1", "file list", true);
		byte[] data = engine.getKey("get-1", keys[1] + "SolviVex-1", 10000);
		assertEquals("file list", new String(data, StandardCharsets.UTF_8));
	}

	@Test
	public void aKeyHoldingOtherDataIsACollision() throws Exception {
		// Both inserts target the same keyword key with different content, so the second is
		// expected to raise FcpKeyCollisionException.
		put("KSK@SolviVex/chat/2026-12-17-16/0", "first", true);
		try {
			put("KSK@SolviVex/chat/2026-12-17-16/0", "second", true);
			fail("no collision");
		} catch (FcpKeyCollisionException e) {
			// expected
		}
	}

	@Test
	public void createKeyGivesTheKeyAnInsertGets() throws Exception {
		byte[] data = "a block of a shared file".getBytes(StandardCharsets.UTF_8);
		// createKey only computes the content key. The fetch right after it fails because nothing
		// was inserted, and a later CHK@ insert of the same bytes with compression allowed must
		// return that same key.
		String created = engine.createKey("hash-1", new ByteArrayInputStream(data), data.length, 10000);
		try {
			engine.getKey("get-2", created, 10000);
			fail("createKey stored the data");
		} catch (FcpException e) {
			// expected: nothing stored yet
		}
		assertEquals(created, put("CHK@", "a block of a shared file", false));
		assertArrayEquals(data, engine.getKey("get-3", created, 10000));
	}

	@Test(expected = FcpException.class)
	public void aKeyNeverInsertedIsNotFound() throws Exception {
		// Nothing was ever inserted under this key, so the fetch is expected to throw
		// FcpException.
		engine.getKey("get-4", "KSK@SolviVex/announcement/2026-12-17-16/9", 10000);
	}

	@Test(expected = EngineStoppedException.class)
	public void callsAfterStopEndInEngineStopped() throws Exception {
		engine.stop();
		assertFalse(engine.isRunning());
		engine.generateSecretKey();
	}

	@Test
	public void theManifestListsTheBlockKeysInOrder() {
		String[] keys = { "CHK@b,c,AAIC--8", "CHK@a,c,AAIC--8", "CHK@c,c,AAIC--8" };
		// The manifest is turned into bytes and parsed back, so the check sees the serialized
		// form. The block keys must keep the given order, which is deliberately not sorted.
		SimpleXML fileXML = SimpleXML.fromDocument(XML.transformToDocument(XML.transformToByteArray(engine.createManifest(keys))));
		assertEquals("file", fileXML.getName());
		SimpleXML[] blockXMLs = fileXML.getNode("block-list").getNodes("block-key");
		assertEquals(keys.length, blockXMLs.length);
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], blockXMLs[i].getValue());
		}
	}
}
