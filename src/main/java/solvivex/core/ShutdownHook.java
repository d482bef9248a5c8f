package solvivex.core;

import solvivex.main.Configuration;
import solvivex.main.Logging;

/**
 * Destroys the SolviVex client on shutdown.
 */
public class ShutdownHook extends Thread {

  /** The SolviVex core. */
  Core core;

  /**
   * Creates a shutdown hook thread.
   *
   * @param core
   *          the core
   */
  public ShutdownHook(Core core) {
    this.core = core;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    // Core is destroyed first and configuration saved afterwards, so settings changed during
    // destroy are kept. Logging closes last so the earlier steps can still log.
    core.destroy();
    Configuration.save();
    Logging.close();
  }
}
