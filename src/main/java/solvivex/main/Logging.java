/*
 * Builds the java.util.logging setup from Configuration values. initialize strips the root
 * logger's existing handlers, then attaches a console, rotating-file or socket handler for each
 * name in log.handler, and finally calls update to set the root level from log.level. Handler
 * levels are left wide (FINE or ALL), so the root logger's level decides what gets through. close
 * closes whatever handlers are attached, and it relies on initialize having run first, because
 * initialize is what assigns rootLogger.
 */
package solvivex.main;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.SocketHandler;

/**
 * Logging class to manage log files
 *
 */
public class Logging {

    private static Logger logger = Logger.getLogger(Logging.class.getName());

    /**
     * Root logger of the LogManager. initialize sets it, and update and close both use it, so they
     * depend on initialize having run.
     */
    private static Logger rootLogger = null;

    /**
     * Initialize a logging manager
     */
    public static void initialize() {
        Handler hnd = null;

        LogManager logManager = LogManager.getLogManager();
        rootLogger = logManager.getLogger("");

        // initialize logger manager, remove all defined internal handler
        Handler[] handlers = rootLogger.getHandlers();
        // Clearing the existing handlers means only the handlers configured below receive records,
        // not also any installed by the default logging setup.
        for (int i = 0; i < handlers.length; i++) {
            rootLogger.removeHandler(handlers[i]);
        }

        // check if logging must be be activated (level)
        if (!Configuration.getProperty("log.level").equals("off")) {
            // The default "console,file" yields two names. Each name is compared exactly, so a
            // name that matches none of the three branches leaves hnd null and is skipped.
            String sh[] = Configuration.getProperty("log.handler").split(",");
            try {
                for (int i = 0; i < sh.length; i++) {
                    hnd = null;
                    if (sh[i].equals("console")) {
                        hnd = new LogHandler();
                        // The console handler passes FINE and above, so even at level debug it
                        // drops FINER and FINEST records.
                        hnd.setLevel(Level.FINE);
                    } else if (sh[i].equals("file")) {
                        String filename = Configuration.getProperty("log.file");
                        int limit = Integer.parseInt(Configuration.getProperty("log.file.limit.size"));
                        int count = Integer.parseInt(Configuration.getProperty("log.file.count"));
                        // With the defaults, the pattern SolviVex.%g.log rotates over 10 files of
                        // up to 1048576 bytes each, where %g is replaced by the generation index.
                        hnd = new FileHandler(filename, limit, count);
                        hnd.setLevel(Level.ALL);
                    } else if (sh[i].equals("socket")) {
                        String host = Configuration.getProperty("log.socket.host");
                        int port = Integer.parseInt(Configuration.getProperty("log.socket.port"));
                        hnd = new SocketHandler(host, port);
                        hnd.setLevel(Level.ALL);
                    }
                    // link handler to logger manager
                    if (hnd != null) {
                        hnd.setFormatter(new SimpleFormatter());
                        rootLogger.addHandler(hnd);
                    }
                }
            } catch (IOException e) {
                // An IOException ends the loop: handlers already added stay attached, and names
                // later in the list are not created.
                logger.log(Level.SEVERE, "Can't active handler for logging manager", e);
            }

        }

        update();
    }

    /**
     * Update logging level manager
     */
    public static void update() {
        // Maps the configured words to JUL levels, for example "error" to SEVERE and "verbose" to
        // FINE. Any other word leaves the root level as it was.
        String level = Configuration.getProperty("log.level");
        if (level.equals("off")) {
            rootLogger.setLevel(Level.OFF);
        } else if (level.equals("error")) {
            rootLogger.setLevel(Level.SEVERE);
        } else if (level.equals("warning")) {
            rootLogger.setLevel(Level.WARNING);
        } else if (level.equals("info")) {
            rootLogger.setLevel(Level.INFO);
        } else if (level.equals("verbose")) {
            rootLogger.setLevel(Level.FINE);
        } else if (level.equals("debug")) {
            rootLogger.setLevel(Level.ALL);
        }
    }

    /**
     * Closing each root handler flushes and releases its file or socket. The handlers themselves
     * stay attached to the root logger.
     */
    public static void close() {
        Handler[] handlers = rootLogger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].close();
        }
    }
}
