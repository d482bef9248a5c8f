package solvivex.main;

/**
 * NAME also builds the configuration and log file names, so changing it moves those files.
 */
public class Version {

    private static final String DATE = "2007/03/27";
    private static final String NAME = "SolviVex";
    private static final String VERSION = "0.6.29";

    /**
     * Get current date version
     *
     * @return string
     */
    public final static String getDate() {
        return DATE;
    }

    /**
     * Get current application name
     *
     * @return string
     */
    public final static String getName() {
        return NAME;
    }

    /**
     * Get current application version
     *
     * @return string
     */
    public final static String getVersion() {
        return VERSION;
    }
}
