/*
 * Edits the server switch, network interface and port in a shared Properties object. The
 * constructor loads the three widgets; setConfig writes them back, keeping the old interface or
 * port when the new text fails to resolve or is not a number in 1..65535.
 */
package solvivex.client.gui.preference;

import solvivex.i18n.I18n;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ServerPanel extends JPanel
{
	private Properties config;
	
	private JCheckBox active;
	private JTextField iface;
	private JTextField port;
	
	public ServerPanel(Properties config)
	{
		this.config = config;
		
		createComponents();
	}
	
	public void createComponents()
	{
		//initialize components
		active = new JCheckBox();
		// A missing server key parses as false, so the box starts unchecked.
		active.setSelected(Boolean.parseBoolean(config.getProperty("server")));
		
		iface = new JTextField();
		iface.setText(config.getProperty("server.iface"));
		
		port = new JTextField(5);
		port.setText(config.getProperty("server.port"));
		
		//create layout
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		
		add(new JLabel(I18n.getString("ServerPanel.0")), c);
		c.gridx = 1;
		add(active, c);
		
		c.gridx = 0;
		c.gridy = 1;
		add(new JLabel(I18n.getString("ServerPanel.1")), c);
		c.gridx = 1;
		add(iface, c);
		
		c.gridx = 0;
		c.gridy = 2;
		add(new JLabel(I18n.getString("ServerPanel.2")), c);
		c.gridx = 1;
		add(port, c);
	}
	
	public void setConfig()
	{
		config.setProperty("server", Boolean.toString(active.isSelected()));
		
		//validate the Network Interface
		try
		{
			//test if the iface is valid
			InetAddress.getByName(iface.getText());
			//set to the config
			config.setProperty("server.iface", iface.getText());
		}
		catch(Exception ex)
		{
			
		}
		
		//validate the port
		try
		{
			// The local int shadows the port field from here on, hence this.port. Example: "443"
			// stores "443", while "0" or "abc" keep the previous server.port.
			int port = Integer.parseInt(this.port.getText());
			
			if(port>=1 && port<=65535)
			{
				config.setProperty("server.port", Integer.toString(port));
			}
			else
			{
				port = 9482;
			}
		}
		catch(NumberFormatException ex)
		{
			
		}
	}
	
}
