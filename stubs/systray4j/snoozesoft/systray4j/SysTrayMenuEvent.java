/*
 * Stand-in for SysTray for Java (snoozesoft.systray4j), which no registry serves: only the members
 * SolviVex's MainFrameWindows calls, done on java.awt.SystemTray where the platform supports it.
 */
package snoozesoft.systray4j;

import java.util.EventObject;

public class SysTrayMenuEvent extends EventObject {
	private final String actionCommand;

	public SysTrayMenuEvent(Object source, String actionCommand) {
		super(source);
		this.actionCommand = actionCommand;
	}

	public String getActionCommand() {
		return actionCommand;
	}
}
