/*
 * Entry point that turns the command line into console properties, handles the version, help and
 * conflicting-mode cases, then loads the configuration file, starts logging and hands control to
 * Core. Argument parsing must come before Configuration.load, because load takes the file path
 * from the console property config.filename set by --config. The exit codes are 1 for bad
 * arguments, 0 after printing the version or help, and 2 when client-only and server mode are both
 * requested.
 */
package solvivex.main;

import solvivex.core.Core;
import solvivex.main.argp.ArgumentProcessor;
import solvivex.main.argp.BoolDef;
import solvivex.main.argp.IntDef;
import solvivex.main.argp.ParameterDef;
import solvivex.main.argp.StringDef;

/**
 * Application main class
 *
 */
public class Main {

    /* Possible command line parameter to application */
    private static final ParameterDef[] BASE_PARAMETERS = {
                new BoolDef(new Character[]{'c'}, new String[]{"client"}, "client.only", "Run only client GUI", true),
                new BoolDef(new Character[]{'h', '?'}, new String[]{"help", "?"}, "showhelp", "Display help usage", true),
                new StringDef(new Character[]{'i'}, new String[]{"iface"}, "server.iface", "Set inet address iface for server listen"),
                new StringDef(new Character[]{'l'}, new String[]{"lookandfeel"}, "client.lookandfeel", "Set lookAndFeel"),
                new IntDef(new Character[]{'p'}, new String[]{"server.port"}, "server.port", "Tcp port to listen (server)", 1, 65535),
                new IntDef(new Character[]{'P'}, new String[]{"client.port"}, "client.remoteport", "Tcp port for dialog with remote (client)", 1, 65535),
                new BoolDef(new Character[]{'s'}, new String[]{"server"}, "server", "Run server for remote client", true),
                new BoolDef(new Character[]{'v'}, new String[]{"version"}, "version", "Show version", true),
                new StringDef(new Character[]{}, new String[]{"config"}, "config.filename", "Set config file"),
                new StringDef(new Character[]{}, new String[]{"host"}, "client.remotehost", "Set remote host server"),
                new BoolDef(new Character[]{}, new String[]{"no-gui"}, "no-gui", "Run without GUI", true)
            };

    /**
     * Application entry point
     *
     * @param args
     */
    public static void main(final String[] args) {
        // Each entry in BASE_PARAMETERS maps short and long flags to a configuration key. For
        // example, -P 8000 or --client.port 8000 stores 8000 under client.remoteport after
        // checking it lies in 1..65535.
        ArgumentProcessor proc = new ArgumentProcessor(BASE_PARAMETERS);
        try {
            // parse arguments line
            proc.processArgs(args);
        } catch (IllegalArgumentException e) {
            // display arguments help manual for user
            System.out.println(e.getMessage() + "\n");
            // The exception message names the failing argument, and the full usage table follows
            // it.
            proc.showHelp(System.out);
            System.exit(1);
        }
        // Before load, these keys can only come from console properties. When a flag is absent,
        // getProperty returns "" and parseBoolean("") is false. Version is checked before help, so
        // "-v -h" prints only the version.
        if (Boolean.parseBoolean(Configuration.getProperty("version"))) {
            System.out.println(Version.getName() + " " + Version.getVersion() + " " + Version.getDate() + "\n");
            System.exit(0);
        } else if (Boolean.parseBoolean(Configuration.getProperty("showhelp"))) {
            proc.showHelp(System.out);
            System.exit(0);
        } else if (Boolean.parseBoolean(Configuration.getProperty("server")) && Boolean.parseBoolean(Configuration.getProperty("client.only"))) {
            // Example: "-c -s" sets both client.only and server to true, so execution ends here
            // with code 2.
            System.out.println("Cannot use -c and -s arguments in the same time");
            System.exit(2);
        }

        // load configuration file
        Configuration.load();

        // initialize logging manager
        Logging.initialize();
        // Core is created only after both configuration and logging are ready.
        Core core = new Core();
        core.initialize();
    }
}
