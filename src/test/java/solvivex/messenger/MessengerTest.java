/*
 * Connects a ServerMessenger and a ClientMessenger over a loopback port and checks that messages
 * travel both ways. A Capture subscribed on each side records what arrives. A downloadAdd given to
 * the client must reach the core side with its block states intact. The same DownloadFile sent
 * twice from the server, changed in between, must reach the GUI side showing the change.
 */
package solvivex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import solvivex.core.service.object.BlockStatus;
import solvivex.core.service.object.FileStatus;
import solvivex.main.Configuration;
import solvivex.messenger.message.DownloadFile;

public class MessengerTest {

	/** Keeps what reaches it. */
	static class Capture extends Messenger {
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		public void receive(Messenger sender, Message msg) {
			received.add(msg);
		}

		public void send(Messenger messenger, Message msg) {
		}

		public void sendall(Message msg) {
		}
	}

	@Test
	public void messagesCrossTheConnectionBothWaysWithTheirCurrentState() throws Exception {
		// The port is picked by binding port 0 and closing the socket, then given to both server
		// and client through console properties.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Configuration.setConsoleProperty("server.port", port);
		Configuration.setConsoleProperty("server.iface", "127.0.0.1");
		Configuration.setConsoleProperty("client.remotehost", "127.0.0.1");
		Configuration.setConsoleProperty("client.remoteport", port);

		ServerMessenger server = new ServerMessenger();
		server.initialize();
		Capture core = new Capture();
		core.initialize();
		server.subscribe(core);
		// Server and client each run their connection loop on a thread of their own.
		new Thread(server).start();

		ClientMessenger client = new ClientMessenger();
		client.initialize();
		Capture gui = new Capture();
		gui.initialize();
		client.subscribe(gui);
		new Thread(client).start();

		List<DownloadFile> downloads = new ArrayList<DownloadFile>();
		downloads.add(new DownloadFile(7, "a.txt", 40000, FileStatus.activated, BlockStatus.available,
				new BlockStatus[] { BlockStatus.available, BlockStatus.notAvailable }, "a.txt.data", "00", 32767, "CHK@k"));
		// Handing the message to the client's receive sends it over the connection, and the core's
		// Capture should get it within ten seconds.
		client.receive(null, new Message(MessageTypes.downloadAdd, downloads));

		Message atCore = core.received.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing reached the core", atCore);
		assertEquals(MessageTypes.downloadAdd, atCore.type);
		DownloadFile download = ((List<DownloadFile>) atCore.message).get(0);
		assertEquals("a.txt", download.name);
		// The second block's status survives the trip, so the whole array arrives.
		assertEquals(BlockStatus.notAvailable, download.blocksStatus[1]);

		// An object sent again after a change arrives with the change.
		DownloadFile sent = downloads.get(0);
		// The first send carries the unchanged object. The same instance is then changed and sent
		// again, and a Java object stream that is not reset would replay an already written object
		// in its old state.
		server.receive(core, new Message(MessageTypes.downloadUpdate, sent));
		sent.fileStatus = FileStatus.complete;
		server.receive(core, new Message(MessageTypes.downloadUpdate, sent));
		// The first poll takes the unchanged copy, and the second is the one checked for complete.
		assertNotNull("nothing reached the GUI", gui.received.poll(10, TimeUnit.SECONDS));
		Message atGui = gui.received.poll(10, TimeUnit.SECONDS);
		assertEquals(FileStatus.complete, ((DownloadFile) atGui.message).fileStatus);
		server.stop();
	}
}
