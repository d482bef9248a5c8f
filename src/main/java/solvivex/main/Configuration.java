package solvivex.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration static class
 *
 */
public class Configuration {

    /**
     * Shared by all static methods, so it also logs failures from load and save.
     */
    private static Logger logger = Logger.getLogger(Configuration.class.getName());

    private static Properties configfileItems = new Properties();
    // items load from console event
    private static Properties consoleItems = new Properties();
    /**
     * Stays null until load() runs, so save() must only be called after load().
     */
    private static String confFileName = null;

    /**
     * Create list of default properties
     *
     */
    private static void createDefaultConfiguration() {
        // client configuration default value
        setProperty("client.lookandfeel", "");
        setProperty("client.remotehost", "127.0.0.1");
        setProperty("client.remoteport", "9482");
        setProperty("client.only", "false");
        setProperty("client.message.lines", "10000");
        setProperty("client.chat.antialiased", "false");
        setProperty("client.chat.smiley", "false");
        setProperty("client.numberformat", "2");

        // server configuration default value
        setProperty("server", "false");
        setProperty("server.iface", "0.0.0.0");
        setProperty("server.port", "9482");

        // application configuration default value
        setProperty("no-gui", "false");
        setProperty("app.networkname", "SolviVex");
        setProperty("app.download.thread", "15");
        setProperty("app.upload.thread", "30");
        setProperty("app.dir.temp", "temp");
        setProperty("app.dir.incoming", "incoming");
        setProperty("app.node.host", "127.0.0.1");
        setProperty("app.node.port", "9481");
        setProperty("app.client.clean", "0");
        setProperty("app.client.name", "SolviVex");
        setProperty("app.client.shared", "");
        setProperty("app.database.compact", "false");
        setProperty("app.uptime", "0");
        setProperty("app.down", "0");
        setProperty("app.up", "0");
        setProperty("app.chat", "true");

        // logging manager default configuration
        setProperty("log.level", "warning");
        setProperty("log.handler", "console,file");
        // %g is the FileHandler generation number, giving SolviVex.0.log, SolviVex.1.log and so
        // on.
        setProperty("log.file", Version.getName() + ".%g.log");
        setProperty("log.file.limit.size", "1048576"); // 1Mb
        setProperty("log.file.count", "10");
        setProperty("log.socket.host", "127.0.0.1");
        setProperty("log.socket.port", "1100");
    }

    /**
     * Get all properties elements
     *
     * @return properties object
     */
    public static Properties getProperties() {
        return configfileItems;
    }

    /**
     * Set a full list properties
     *
     * @param configItems
     */
    public static void setProperties(final Properties configItems) {
        // Replaces only the file values; console values keep overriding the new set.
        configfileItems = configItems;
    }

    /**
     * Get properties item
     *
     * @param key
     * @param defaultValue
     * @return string
     */
    public static String getProperty(final String key, final String defaultValue) {
        // Command-line values always win over file values, and the default is not used when the
        // console holds the key.
        if (consoleItems.containsKey(key)) {
            return consoleItems.getProperty(key);
        } else {
            return configfileItems.getProperty(key, defaultValue);
        }
    }

    /**
     * Get properties item
     *
     * @param key
     * @return string
     */
    public static String getProperty(final String key) {
        if (consoleItems.containsKey(key)) {
            return consoleItems.getProperty(key);
        } else {
            // A missing key yields an empty string, never null, so callers can call equals() or
            // parseBoolean() on the result directly.
            return configfileItems.getProperty(key, "");
        }
    }

    /**
     * Set properties item
     *
     * @param key
     * @param value
     */
    public static void setProperty(final String key, Object value) {
        // The value is stored as its toString() form, so a null value throws NullPointerException.
        configfileItems.setProperty(key, value.toString());
    }

    /**
     * Set a property given on the command line
     *
     * @param key
     * @param value
     */
    public static void setConsoleProperty(final String key, Object value) {
        // Kept apart from the file values so that save() never writes them to disk.
        consoleItems.setProperty(key, value.toString());
    }

    /**
     * Load configuration file
     */
    public static void load() {
        boolean update = false;

        // check if an old configuration file exists (FreeMule.ini renamed to SolviVex.ini)
        File test = new File("conf" + System.getProperty("file.separator") + "FreeMule.ini");
        if (test.exists()) {
            // The rename runs before confFileName is resolved, so it only targets the default
            // location under conf.
            test.renameTo(new File("conf" + System.getProperty("file.separator") + Version.getName() + ".ini"));
            update = true;
        }

        // read configuration file path/filename
        confFileName = consoleItems.getProperty("config.filename", "conf" + System.getProperty("file.separator") + Version.getName() + ".ini");
        File configFile = new File(confFileName);

        // check if configuration file exist
        if (configFile.exists()) {
            try {
                // Loaded keys are merged into the current file values; an existing file missing
                // some keys gets no defaults, and those keys read as "".
                try (FileInputStream in = new FileInputStream(configFile)) {
                    configfileItems.load(in);
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Error when loading configuration file " + confFileName);
            }
        } else {
            logger.log(Level.INFO, "Configuration file not exist create default configuration file");
            // Defaults are set only when no file exists, then written out at once.
            createDefaultConfiguration();
            // create configuration file
            save();
        }

        // Runs after loading, so these two values override whatever the renamed file held.
        if (update) {
            // force logging manager to use new log file name format
            setProperty("log.file", Version.getName() + ".%g.log");
            // reset client cleaning setting
            setProperty("app.client.clean", "0");
            save();
        }
    }

    /**
     * Write configuration file to disk
     */
    public static void save() {
        // check all directories exist to store files
        String parent = new File(confFileName).getParent();
        // getParent() is null for a bare file name, which means the working directory and needs no
        // creation.
        if (parent != null) {
            File confPath = new File(parent);
            if (!confPath.exists()) {
                // mkdir creates only the last directory level.
                if (!confPath.mkdir()) {
                    logger.log(Level.SEVERE, "Can't create directory for configuration file");
                }
            }
        }

        // write properties in configuration file
        File configFile = new File(confFileName);
        try {
            // Rewrites the whole file from configfileItems; console values are never saved.
            try (FileOutputStream out = new FileOutputStream(configFile)) {
                configfileItems.store(out, Version.getName() + " config file -- do not change below !");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not write configuration file to " + confFileName);
        }
    }
}
