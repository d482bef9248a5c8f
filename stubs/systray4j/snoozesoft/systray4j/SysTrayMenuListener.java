/*
 * Stand-in for SysTray for Java (snoozesoft.systray4j), which no registry serves: only the members
 * SolviVex's MainFrameWindows calls, done on java.awt.SystemTray where the platform supports it.
 */
package snoozesoft.systray4j;

import java.util.EventListener;

public interface SysTrayMenuListener extends EventListener {
	void menuItemSelected(SysTrayMenuEvent e);

	void iconLeftClicked(SysTrayMenuEvent e);

	void iconLeftDoubleClicked(SysTrayMenuEvent e);
}
