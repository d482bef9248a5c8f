/*
 * Stand-in for SysTray for Java (snoozesoft.systray4j), which no registry serves: only the members
 * SolviVex's MainFrameWindows calls, done on java.awt.SystemTray where the platform supports it.
 */
package snoozesoft.systray4j;

import java.awt.AWTException;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A tray icon with a popup menu; nothing is shown where the platform has no system tray.
 */
public class SysTrayMenu {
	private final PopupMenu popup = new PopupMenu();

	public SysTrayMenu(final SysTrayMenuIcon icon, String toolTip) {
		if (!SystemTray.isSupported()) {
			return;
		}
		TrayIcon trayIcon = new TrayIcon(icon.image, toolTip, popup);
		trayIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1) {
					return;
				}
				SysTrayMenuEvent event = new SysTrayMenuEvent(icon, null);
				for (SysTrayMenuListener listener : icon.listeners) {
					if (e.getClickCount() == 2) {
						listener.iconLeftDoubleClicked(event);
					} else {
						listener.iconLeftClicked(event);
					}
				}
			}
		});
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			// no tray after all
		}
	}

	public void addItem(SysTrayMenuItem item) {
		popup.add(item.item);
	}

	public void addSeparator() {
		popup.addSeparator();
	}
}
