/*
 * Starts the program in a separate JVM with main-run as its working directory and checks it from
 * outside. Command-line flags must print their text and exit with 0, 1 or 2 without creating a
 * conf folder. A headless server run must connect to a test FcpNode and answer a status request
 * over its messenger port. On shutdown it must save an uptime and a client id to its configuration
 * and leave a store script.
 */
package solvivex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import fcpnode.FcpNode;
import solvivex.messenger.ClientMessenger;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.Messenger;

/**
 * The program as it starts from the command line, in a working directory of its own.
 */
public class MainTest {

	private static final File DIR = new File("main-run");

	private static Process start(String... args) throws Exception {
		DIR.mkdirs();
		// The class path joins the locations of the program's classes and the HSQLDB driver, so
		// the child JVM runs the same code. Headless mode keeps AWT from needing a display.
		String classPath = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(org.hsqldb.jdbcDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp", classPath, "solvivex.main.Main"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(DIR).redirectErrorStream(true).start();
	}

	private static String run(int exitCode, String... args) throws Exception {
		Process process = start(args);
		// Output, with stderr merged in, is read to the end before waitFor. A failed exit-code
		// check then shows that output as its message.
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output, exitCode, process.exitValue());
		return output;
	}

	@Test
	public void flagsPrintAndExitWithTheirCodes() throws Exception {
		assertTrue(run(0, "-v").startsWith("SolviVex 0.6.29 "));
		assertTrue(run(0, "--help").contains("--[no-gui]"));
		String bad = run(1, "-x");
		assertTrue(bad.contains("Control flag 'x'") && bad.contains("Arguments description"));
		assertTrue(run(2, "-cs").contains("Cannot use -c and -s"));
		assertTrue("the flags read no configuration", !new File(DIR, "conf").exists());
	}

	@Test
	public void aHeadlessServerStartsItsServicesAndSavesOnShutdown() throws Exception {
		FcpNode node = new FcpNode(0).start();
		int port;
		// Binding port 0 and closing the socket yields a port that was free a moment earlier, used
		// for the core's messenger.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// A configuration of its own, written as the program writes its defaults.
		Configuration.setConsoleProperty("config.filename", new File(DIR, "my.ini").getPath());
		Configuration.load();
		Configuration.setProperty("app.node.port", node.getPort());
		Configuration.save();

		Process core = start("-s", "--no-gui", "-i", "127.0.0.1", "-p", Integer.toString(port), "--config", "my.ini");
		// The remote ClientMessenger connects to the host and port passed to the child with -i and
		// -p.
		Configuration.setConsoleProperty("client.remotehost", "127.0.0.1");
		Configuration.setConsoleProperty("client.remoteport", port);
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		ClientMessenger remote = new ClientMessenger();
		remote.initialize();
		remote.subscribe(new Messenger() {
			public void receive(Messenger sender, Message msg) {
				received.add(msg);
			}

			public void send(Messenger messenger, Message msg) {
			}

			public void sendall(Message msg) {
			}
		});
		Thread connection = new Thread(remote);
		connection.setDaemon(true);
		connection.start();

		boolean running = false;
		// Sends a status request once a second for up to 60 tries. A status reply whose payload is
		// true counts as the core running with the node.
		for (int i = 0; i < 60 && !running; i++) {
			remote.receive(null, new Message(MessageTypes.status, null));
			Message status = received.poll(1, TimeUnit.SECONDS);
			running = status != null && status.type == MessageTypes.status && (Boolean) status.message;
		}
		assertTrue("the core did not connect to the node", running);

		core.destroy();
		// The saved uptime, client id and store script are checked only after the child has ended,
		// so they reflect what it wrote when told to stop.
		assertTrue(core.waitFor(60, TimeUnit.SECONDS));
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(new File(DIR, "my.ini"))) {
			saved.load(in);
		}
		assertTrue("no uptime saved", Long.parseLong(saved.getProperty("app.uptime")) > 0);
		assertTrue(saved.getProperty("ID_Client").length() > 0);
		assertTrue(Files.exists(new File(DIR, "store/solvivex.script").toPath()));
		node.close();
	}
}
