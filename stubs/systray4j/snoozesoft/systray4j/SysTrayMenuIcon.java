/*
 * Stand-in for SysTray for Java (snoozesoft.systray4j), which no registry serves: only the members
 * SolviVex's MainFrameWindows calls, done on java.awt.SystemTray where the platform supports it.
 */
package snoozesoft.systray4j;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tray icon's image, read from a file; a blank image when the file does not exist.
 */
public class SysTrayMenuIcon {
	final List<SysTrayMenuListener> listeners = new CopyOnWriteArrayList<SysTrayMenuListener>();
	final Image image;

	public SysTrayMenuIcon(String fileName) {
		image = new File(fileName).isFile() ? Toolkit.getDefaultToolkit().getImage(fileName)
				: new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.add(listener);
	}
}
