/*
 * Builds a two-column form of application settings from a shared Properties object and writes
 * edited values back into that same object. The constructor fills every widget from the properties
 * once, and setConfig must be called later, after the user edits, to copy widget state back. Host
 * and port fields are checked before being stored, and a value that fails the check leaves the
 * earlier property untouched. When the application is running, the temp, incoming and network-name
 * fields are shown disabled.
 */
package solvivex.client.gui.preference;

import solvivex.i18n.I18n;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class ApplicationPanel extends JPanel
{
	/**
	 * Held by reference, not copied, so setConfig changes the caller's Properties;
	 * PreferencesDialog passes in its own clone.
	 */
	private Properties config;
	
	private JCheckBox compact;
	private JCheckBox chat;
	private JComboBox logLevel;
	
	private JTextField tempDir;
	private JTextField incomingDir;
	private JTextField clientName;
	private JTextField nodeAddress;
	private JTextField nodePort;
	
	private JSpinner dayClient;
	private JSpinner downTh;
	private JSpinner upTh;
	private JTextField netName;
	
	public ApplicationPanel(Properties config, boolean isRunning)
	{
		this.config = config;
		
		createComponents(isRunning);
	}
	
	
	public void createComponents(boolean isRunning)
	{
		//initialize components
		compact = new JCheckBox();
		// A missing key parses as false, so the box starts unchecked; the chat box below instead
		// defaults to true when its key is absent.
		compact.setSelected(Boolean.parseBoolean(config.getProperty("app.database.compact")));
		
		//enable chatting
		chat = new JCheckBox();
		chat.setSelected(Boolean.parseBoolean(config.getProperty("app.chat", "true")));
		
		logLevel = new JComboBox();
		logLevel.addItem("off");
		logLevel.addItem("error");
		logLevel.addItem("warning");
		logLevel.addItem("info");
		logLevel.addItem("verbose");
		logLevel.addItem("debug");
		// A name that is not one of the six items above leaves the first item, off, selected.
		logLevel.setSelectedItem(config.getProperty("log.level"));
		
		tempDir = new JTextField();
		tempDir.setText(config.getProperty("app.dir.temp"));
		
		incomingDir = new JTextField();
		incomingDir.setText(config.getProperty("app.dir.incoming"));
		
		clientName = new JTextField();
		clientName.setText(config.getProperty("app.client.name"));
		
		nodeAddress = new JTextField();
		nodeAddress.setText(config.getProperty("app.node.host"));
		
		nodePort = new JTextField(5);
		nodePort.setText(config.getProperty("app.node.port"));
		
		
		// Each spinner needs its key present and holding an integer, or Integer.parseInt throws
		// and the panel is not built; a stored value outside the bounds (1..255 for threads,
		// 0..365 for clean-up days) makes the SpinnerNumberModel constructor throw
		// IllegalArgumentException.
		SpinnerModel model = new SpinnerNumberModel(Integer.parseInt(config.getProperty("app.download.thread")),
			1,255,1);
		downTh = new JSpinner(model);
		
		model = new SpinnerNumberModel(Integer.parseInt(config.getProperty("app.upload.thread")),
			1,255,1);
		upTh = new JSpinner(model);
		
		model = new SpinnerNumberModel(Integer.parseInt(config.getProperty("app.client.clean")),
			0,365,1);
		dayClient = new JSpinner(model);
		
		netName = new JTextField();
		netName.setText(config.getProperty("app.networkname"));
		
		
		// Disabled fields still show their loaded text and are still written back by setConfig, so
		// their stored values stay as they were.
		if(isRunning)
		{
			tempDir.setEnabled(false);
			incomingDir.setEnabled(false);
			netName.setEnabled(false);
		}
		else
		{
			tempDir.setEnabled(true);
			incomingDir.setEnabled(true);
			netName.setEnabled(true);
		}
		
		// create layout
		setLayout(new GridBagLayout());
		
		// One constraints object is reused for every row: gridx 0 holds the label, gridx 1 the
		// widget, and weightx 1.0 on both columns shares spare width between them.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		
		add(new JLabel(I18n.getString("ApplicationPanel.1")), c);
		c.gridx = 1;
		add(logLevel, c);
		
		c.gridx = 0;
		c.gridy = 1;
		add(new JLabel(I18n.getString("ApplicationPanel.2")), c);
		c.gridx = 1;
		add(tempDir, c);
		
		c.gridx = 0;
		c.gridy = 2;
		add(new JLabel(I18n.getString("ApplicationPanel.3")), c);
		c.gridx = 1;
		add(incomingDir, c);
		
		c.gridx = 0;
		c.gridy = 3;
		add(new JLabel(I18n.getString("ApplicationPanel.4")), c);
		c.gridx = 1;
		add(clientName, c);
		
		c.gridx = 0;
		c.gridy = 4;
		add(new JLabel(I18n.getString("ApplicationPanel.5")), c);
		c.gridx = 1;
		add(nodeAddress, c);
		
		c.gridx = 0;
		c.gridy = 5;
		add(new JLabel(I18n.getString("ApplicationPanel.6")), c);
		c.gridx = 1;
		add(nodePort, c);
		
		c.gridx = 0;
		c.gridy = 6;
		add(new JLabel(I18n.getString("ApplicationPanel.7")), c);
		c.gridx = 1;
		add(downTh, c);
		
		c.gridx = 0;
		c.gridy = 7;
		add(new JLabel(I18n.getString("ApplicationPanel.8")), c);
		c.gridx = 1;
		add(upTh, c);
		
		c.gridx = 0;
		c.gridy = 8;
		add(new JLabel(I18n.getString("ApplicationPanel.9")), c);
		c.gridx = 1;
		add(netName, c);
		
		c.gridx = 0;
		c.gridy = 9;
		add(new JLabel(I18n.getString("ApplicationPanel.10")), c);
		c.gridx = 1;
		add(compact, c);
		
		c.gridx = 0;
		c.gridy = 10;
		add(new JLabel(I18n.getString("ApplicationPanel.0")), c);
		c.gridx = 1;
		add(dayClient, c);
		
		c.gridx = 0;
		c.gridy = 11;
		add(new JLabel(I18n.getString("ApplicationPanel.11")), c);
		c.gridx = 1;
		add(chat, c);
	}
	
	/**
	 * Copies widget state into config under the same keys it was loaded from; checkbox, combo,
	 * text-path and spinner values always overwrite, while node host and port are written only
	 * when they pass validation.
	 */
	public void setConfig()
	{
		config.setProperty("app.database.compact", Boolean.toString(compact.isSelected()));
		
		config.setProperty("app.chat", Boolean.toString(chat.isSelected()));
		config.setProperty("log.level", (String)(logLevel.getSelectedItem()));
		config.setProperty("app.dir.temp",tempDir.getText());
		config.setProperty("app.dir.incoming", incomingDir.getText());
		config.setProperty("app.client.name", clientName.getText());
		
		//validate node's address
		try
		{
			// Only whether resolution succeeds matters: if getByName throws, for example for an
			// unresolvable name, the catch skips the assignment and app.node.host keeps its
			// earlier value. Resolution can involve a DNS lookup, so this call may block.
			InetAddress.getByName(nodeAddress.getText());
			config.setProperty("app.node.host", nodeAddress.getText());
		}
		catch(Exception unkhostex)
		{
			
		}
		
		//validate node's port
		try
		{
			int port = Integer.parseInt(nodePort.getText());
			
			// Example: "8080" is stored as "8080"; 0 or 70000 fall into the else branch and, like
			// non-numeric text caught below, leave app.node.port unchanged.
			if(port>=1 && port<=65535)
			{
				config.setProperty("app.node.port", Integer.toString(port));
			}
			else
			{
				port = 9481;
			}
		}
		catch(NumberFormatException numex)
		{
			
		}
		
		// Stored as decimal strings so the constructor's Integer.parseInt can read them back when
		// the panel is built again.
		config.setProperty("app.download.thread",
				String.valueOf(((SpinnerNumberModel)downTh.getModel()).getNumber().intValue()));
		
		config.setProperty("app.upload.thread",
				String.valueOf(((SpinnerNumberModel)upTh.getModel()).getNumber().intValue()));
		
		config.setProperty("app.client.clean",
				String.valueOf(((SpinnerNumberModel)dayClient.getModel()).getNumber().intValue()));
		
		config.setProperty("app.networkname", netName.getText());
	}

}
