/*
 * Starts the client: it registers a shutdown hook and picks a messenger from the "client.only"
 * setting. It then initializes that messenger and hands it to the log handler. With a GUI, client
 * and messenger subscribe to each other before the client requests the application; with "no-gui"
 * set, the messenger is sent a start message directly. The hook later calls destroy, which tears
 * down only a SolviVex messenger.
 */
package solvivex.core;

import solvivex.client.Client;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.main.LogHandler;
import solvivex.messenger.ClientMessenger;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.Messenger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The business logic of the SolviVex client.
 */
public class Core {

  /** The logger. */
  private static Logger logger = Logger.getLogger(Core.class.getName());

  /** The messenger. */
  private Messenger messenger = null;

  /** The gui client. */
  private Client client = null;

  /**
   * Initialize the SolviVex client.
   */
  public void initialize() {
    logger.log(Level.INFO, I18n.getString("Core.0"));
    // The hook is registered before any messenger exists; destroy checks for null, so an early
    // exit still saves the configuration and closes logging.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
    // parseBoolean yields false for a missing key or any text other than "true", so SolviVex is
    // the default.
    if (Boolean.parseBoolean(Configuration.getProperty("client.only"))) {
      logger.log(Level.INFO, I18n.getString("Core.1"));
      messenger = new ClientMessenger();
    } else {
      logger.log(Level.INFO, I18n.getString("Core.2"));
      messenger = new SolviVex();
    }
    messenger.initialize();
    LogHandler.setMessenger(messenger);
    if (!Boolean.parseBoolean(Configuration.getProperty("no-gui"))) {
      logger.log(Level.INFO, I18n.getString("Core.3"));
      client = new Client();
      client.initialize();
      client.subscribe(messenger);
      messenger.subscribe(client);
      if (messenger instanceof ClientMessenger) {
        // Only a ClientMessenger gets its own thread, started after both subscriptions exist; the
        // cast requires it to be Runnable.
        Thread th = new Thread((Runnable) messenger);
        th.start();
      }
      client.requestApplication();
    } else {
      // The start message is sent with a null sender.
      messenger.receive(null, new Message(MessageTypes.start, null));
    }
  }

  /**
   * Destroy the SolviVex client.
   */
  public void destroy() {
    // Only a SolviVex messenger needs tearing down; a ClientMessenger is left as is.
    if ((messenger != null) && (messenger instanceof SolviVex)) {
      ((SolviVex) messenger).destroy();
    }
  }
}
