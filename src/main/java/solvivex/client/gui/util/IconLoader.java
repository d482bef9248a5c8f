package solvivex.client.gui.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads icons from the class path.
 */
public class IconLoader {

	/**
	 * @return the icon at the class path location, or null when there is none
	 */
	public static ImageIcon loadIcon(String path) {
		URL url = IconLoader.class.getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
