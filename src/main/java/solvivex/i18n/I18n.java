package solvivex.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the user interface and the logs, read from the bundle solvivex.i18n.messages.
 */
public class I18n {

	private static final String BUNDLE_NAME = "solvivex.i18n.messages";

	/**
	 * Returns the text of a key, or the key between exclamation marks when the bundle lacks it.
	 * Never throws, since some callers run in static initialisers.
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}
}
