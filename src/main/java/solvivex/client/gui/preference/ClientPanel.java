/*
 * Edits client GUI settings: look and feel, remote host and port, message line count and number of
 * fraction digits. Where values come from and go depends on the global client.only flag: when it
 * is true the static Configuration is read, written and saved directly, otherwise the Properties
 * passed in is used and nothing is saved here. The constructor loads the widgets once and
 * setConfig copies them back, validating host, port and line count first.
 */
package solvivex.client.gui.preference;

import solvivex.i18n.I18n;
import solvivex.main.Configuration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

public class ClientPanel extends JPanel
{
	private Properties config;
	
	private JComboBox lookAndFeel;
	private JTextField remoteHost;
	private JTextField remotePort;
	private JTextField messageLine;
	private JSpinner fractionDigits;
	
	public ClientPanel(Properties config, JFrame parentFrame)
	{
		this.config = config;
		
		createComponents();
	}
	
	public void createComponents()
	{
		//initialize
		lookAndFeel = new JComboBox();
		// Class names are listed rather than display names, because setConfig stores the selected
		// item as client.lookandfeel and the constructor selects by that stored string.
		UIManager.LookAndFeelInfo[] feels = UIManager.getInstalledLookAndFeels();
		for(int i=0;i<feels.length;i++)
		{
			lookAndFeel.addItem(feels[i].getClassName());
		}
		lookAndFeel.setEditable(false);
		
		remoteHost = new JTextField();
		remotePort = new JTextField(5);
		messageLine = new JTextField();
		
		// Both branches load the same keys with the same defaults, 10000 lines and 2 digits; only
		// the source of the values differs.
		if(Boolean.parseBoolean(Configuration.getProperty("client.only")))
		{
			lookAndFeel.setSelectedItem(Configuration.getProperty("client.lookandfeel"));
			remoteHost.setText(Configuration.getProperty("client.remotehost"));
			remotePort.setText(Configuration.getProperty("client.remoteport"));
			messageLine.setText(Configuration.getProperty("client.message.lines","10000"));
			
			// A stored digit count outside 1..10 makes the SpinnerNumberModel constructor throw,
			// and non-numeric text makes parseInt throw, so the panel is not built.
			SpinnerModel model = new SpinnerNumberModel(Integer.parseInt(Configuration.getProperty("client.numberformat","2")),1,10,1);
			fractionDigits = new JSpinner(model);
		}
		else
		{
			lookAndFeel.setSelectedItem(config.getProperty("client.lookandfeel"));
			remoteHost.setText(config.getProperty("client.remotehost"));
			remotePort.setText(config.getProperty("client.remoteport"));
			messageLine.setText(config.getProperty("client.message.lines","10000"));
			
			SpinnerModel model = new SpinnerNumberModel(Integer.parseInt(config.getProperty("client.numberformat","2")),1,10,1);
			fractionDigits = new JSpinner(model);
		}
		
		//create layout
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		
		add(new JLabel(I18n.getString("ClientPanel.0")), c);
		c.gridx = 1;
		add(lookAndFeel, c);
		
		c.gridx = 0;
		c.gridy = 1;
		add(new JLabel(I18n.getString("ClientPanel.1")), c);
		c.gridx = 1;
		add(remoteHost, c);
		
		c.gridx = 0;
		c.gridy = 2;
		add(new JLabel(I18n.getString("ClientPanel.2")), c);
		c.gridx = 1;
		add(remotePort, c);
		
		c.gridx = 0;
		c.gridy = 3;
		add(new JLabel(I18n.getString("ClientPanel.3")), c);
		c.gridx = 1;
		add(messageLine, c);
		
		c.gridx = 0;
		c.gridy = 4;
		add(new JLabel(I18n.getString("ClientPanel.5")), c);
		c.gridx = 1;
		add(fractionDigits, c);
		
	}
	
	public void setConfig()
	{
		// Read once so every write below goes to the same destination.
		boolean client_only = Boolean.parseBoolean(Configuration.getProperty("client.only"));
		
		if (client_only)
		{
			Configuration.setProperty("client.lookandfeel",(String)(lookAndFeel.getSelectedItem()));
		}
		else
		{
			config.setProperty("client.lookandfeel",(String)(lookAndFeel.getSelectedItem()));
		}
			
		
		//validate remote host
		try
		{
			// The host is stored only if it resolves; otherwise the exception is swallowed and
			// client.remotehost keeps its old value.
			InetAddress.getByName(remoteHost.getText());
			if(client_only)
			{
				Configuration.setProperty("client.remotehost", remoteHost.getText());
			}
			else
			{
				config.setProperty("client.remotehost", remoteHost.getText());
			}
		}
		catch(Exception unkhostex)
		{
			
		}
		
		//validate remote port
		try
		{
			int port = Integer.parseInt(remotePort.getText());
			
			// A number outside 1..65535, e.g. 0 or 70000, is dropped, keeping the previous
			// client.remoteport.
			if(port>=1 && port<=65535)
			{
				if(client_only)
				{
					Configuration.setProperty("client.remoteport", Integer.toString(port));
				}
				else
				{
					config.setProperty("client.remoteport", Integer.toString(port));
				}
			}
			else
			{
				port = 9482;
			}
		}
		catch(NumberFormatException numex)
		{
			
		}
		
		//message lines
		try
		{
			// Any integer is accepted, including zero or negative; non-numeric text leaves the old
			// value. Reformatting normalises input, so "007" is stored as "7".
			int line = Integer.parseInt(messageLine.getText());
			
			if(client_only)
			{
				Configuration.setProperty("client.message.lines", Integer.toString(line));
			}
			else
			{
				config.setProperty("client.message.lines", Integer.toString(line));
			}
		}
		catch(NumberFormatException numex)
		{
			
		}
		
		//save config
		if(client_only)
		{
			Configuration.setProperty("client.numberformat",
					String.valueOf(((SpinnerNumberModel)fractionDigits.getModel()).getNumber().intValue()));
			// Only in client-only mode does this panel persist settings itself.
			Configuration.save();
		}
		else
		{
			config.setProperty("client.numberformat", String.valueOf(((SpinnerNumberModel)fractionDigits.getModel()).getNumber().intValue()));
		}
	}

}
