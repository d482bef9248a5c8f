/*
 * Client is a Messenger that owns the Swing main frame. initialize must run before
 * requestApplication or any incoming message, because mainframe stays null until then. initialize
 * applies the look and feel, picks the Windows frame variant when os.name starts with "Windows",
 * and blocks until the frame's run has finished on the event thread. Incoming messages are parsed
 * on the event thread. Outgoing messages go straight into each target's receive method, with this
 * client as the source.
 */
package solvivex.client;

import solvivex.client.gui.MainFrame;
import solvivex.client.gui.MainFrameWindows;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.Message;
import solvivex.messenger.Messenger;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Client extends Messenger {
	private static Logger logger = Logger.getLogger(Client.class.getName());

	private MainFrame mainframe;

	@Override
	public void initialize() {
		super.initialize();

		// Look and Feel
		initializeLookAndFeel();

		// Main Frame
		if (System.getProperty("os.name").startsWith("Windows"))
			mainframe = new MainFrameWindows(this);
		else
			mainframe = new MainFrame(this);
		
		try {
			// invokeAndWait blocks the calling thread until the frame's run completes on the event
			// dispatch thread. A failure there is only logged, so initialize still returns.
			SwingUtilities.invokeAndWait(mainframe);
		} catch (Exception e) {
			logger.log(Level.SEVERE, I18n.getString("Client.1"), e);
		}
	}

	public void requestApplication() {
		mainframe.requestApplication();
	}
	
	/**
	 * An empty stored value selects the platform look and feel and saves its class name, so later
	 * runs reuse it. Any exception is logged and the current look and feel is kept.
	 */
	private static void initializeLookAndFeel() {
		try {
			// Look and feel
			String lookAndFeel = Configuration.getProperty("client.lookandfeel");
			if (lookAndFeel.equals("")) {
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
				Configuration.setProperty("client.lookandfeel", lookAndFeel);
				UIManager.setLookAndFeel(lookAndFeel);
				logger.log(Level.INFO, I18n.getString("Client.0"));
			} else {
				UIManager.setLookAndFeel(lookAndFeel);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, I18n.getString("Client.0"), e);
		}
	}

	@Override
	public void receive(final Messenger source, final Message msg) {
		// receive may be called from any thread, so parsing is queued on the event thread, where
		// the frame's components are touched.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mainframe.parseMessage(msg);
			}
		});
	}

	@Override
	public void send(Messenger messenger, Message msg) {
		messenger.receive(this, msg);
	}

	@Override
	public void sendall(Message msg) {
		// Delivery is synchronous and runs in the caller's thread, one subscriber after another.
		for (Messenger messenger : getSubscriberList())
			messenger.receive(this, msg);
	}
}
