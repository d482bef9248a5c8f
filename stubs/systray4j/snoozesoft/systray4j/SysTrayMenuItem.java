/*
 * Stand-in for SysTray for Java (snoozesoft.systray4j), which no registry serves: only the members
 * SolviVex's MainFrameWindows calls, done on java.awt.SystemTray where the platform supports it.
 */
package snoozesoft.systray4j;

import java.awt.MenuItem;

public class SysTrayMenuItem {
	final MenuItem item;

	public SysTrayMenuItem(String label, String actionCommand) {
		item = new MenuItem(label);
		item.setActionCommand(actionCommand);
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		item.addActionListener(e -> listener.menuItemSelected(new SysTrayMenuEvent(this, e.getActionCommand())));
	}
}
