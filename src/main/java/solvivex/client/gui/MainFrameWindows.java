/*
 * Windows variant of the main frame that adds a system tray icon with Exit and About entries.
 * createComponents builds the tray menu before the frame's own components. Tray events come back
 * to this object as a listener and are routed by their action command. The icon and tooltip arrays
 * are static, so every instance registers on the same single icon.
 */
package solvivex.client.gui;

import solvivex.client.Client;
import solvivex.i18n.I18n;

import javax.swing.JOptionPane;

import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

public class MainFrameWindows extends MainFrame implements SysTrayMenuListener {
	private SysTrayMenu menu;

	private static final SysTrayMenuIcon[] icons = { new SysTrayMenuIcon("") };
	private static final String[] toolTips = { I18n.getString("MainFrame.0") };

	public MainFrameWindows(Client parent) {
		super(parent);
	}

	/**
	 * "exit" quits and "about" shows the about box. Any other command is echoed in a message
	 * dialog.
	 */
	public void menuItemSelected(SysTrayMenuEvent e) {
		if (e.getActionCommand().equals("exit")) {
			actionQuit();
		} else if (e.getActionCommand().equals("about")) {
			actionAbout();
		} else {
			JOptionPane.showMessageDialog(this, e.getActionCommand());
		}
	}

	/**
	 * A single click and a double click both toggle the frame between shown and hidden.
	 */
	public void iconLeftClicked(SysTrayMenuEvent e) {
		if (isVisible())
			setVisible(false);
		else
			setVisible(true);
	}

	public void iconLeftDoubleClicked(SysTrayMenuEvent e) {
		if (isVisible())
			setVisible(false);
		else
			setVisible(true);
	}

	@Override
	protected void createComponents() {
		// System Tray
		icons[0].addSysTrayMenuListener(this);
		SysTrayMenuItem itemExit = new SysTrayMenuItem(I18n
				.getString("MainFrame.23"), "exit");
		itemExit.addSysTrayMenuListener(this);
		SysTrayMenuItem itemAbout = new SysTrayMenuItem(I18n
				.getString("MainFrame.24"), "about");
		itemAbout.addSysTrayMenuListener(this);

		menu = new SysTrayMenu(icons[0], toolTips[0]);
		menu.addItem(itemExit);
		menu.addSeparator();
		menu.addItem(itemAbout);
		
		super.createComponents();
	}
}
