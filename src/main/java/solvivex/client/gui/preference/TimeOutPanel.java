package solvivex.client.gui.preference;

import solvivex.i18n.I18n;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Time Out Panel is a panel with one text field for each of the client's
 * service timeout. It allows the user to modify the value of such time outs.
 * 
 */
public class TimeOutPanel extends JPanel {
	/** The client configuration. */
	private Properties config;

	/** Text field with the service timeout. */
	private JTextField chatDiscovery;

	/** Text field with the service timeout. */
	private JTextField chatInsert;

	/** Text field with the service timeout. */
	private JTextField clientAnnouncement;

	/** Text field with the service timeout. */
	private JTextField clientDiscovery;

	/** Text field with the service timeout. */
	private JTextField downloadManifest;

	/** Text field with the service timeout. */
	private JTextField downloadBlock;

	/** Text field with the service timeout. */
	private JTextField filelistCollector;

	/** Text field with the service timeout. */
	private JTextField filelistInsert;

	/** Text field with the service timeout. */
	private JTextField hashFilesManifest;

	/** Text field with the service timeout. */
	private JTextField hashFilesBlock;

	/** Text field with the service timeout. */
	private JTextField requestDiscovery;

	/** Text field with the service timeout. */
	private JTextField requestInsert;

	/** Text field with the service timeout. */
	private JTextField uploadManifest;

	/** Text field with the service timeout. */
	private JTextField uploadBlock;

	/**
	 * Creates a new TimeOutPanel.
	 * 
	 * @param config
	 *            The client configuration.
	 */
	public TimeOutPanel(Properties config) {
		// setConfig writes into this same Properties object, so the caller sees the saved values
		// in it.
		this.config = config;

		createComponents();
	}

	/**
	 * Creates the components in the panel.
	 */
	public void createComponents() {
		chatDiscovery = new JTextField();
		// A default is shown only when the key is missing. setConfig writes every parsable field
		// back, so a default shown here gets stored once the panel is saved.
		chatDiscovery.setText(config.getProperty(
				"service.chat.discovery.timeout", "60000")); //$NON-NLS-1$ //$NON-NLS-2$
		chatInsert = new JTextField();
		chatInsert.setText(config.getProperty("service.chat.insert.timeout", //$NON-NLS-1$
				"300000")); //$NON-NLS-1$
		clientAnnouncement = new JTextField();
		clientAnnouncement.setText(config.getProperty(
				"service.announcement.timeout", "1800000")); //$NON-NLS-1$ //$NON-NLS-2$
		clientDiscovery = new JTextField();
		clientDiscovery.setText(config.getProperty(
				"service.discovery.timeout", "60000")); //$NON-NLS-1$ //$NON-NLS-2$
		downloadManifest = new JTextField();
		downloadManifest.setText(config.getProperty(
				"service.download.manifest.timeout", "1800000")); //$NON-NLS-1$ //$NON-NLS-2$
		downloadBlock = new JTextField();
		downloadBlock.setText(config.getProperty(
				"service.download.block.timeout", "600000")); //$NON-NLS-1$ //$NON-NLS-2$
		filelistCollector = new JTextField();
		filelistCollector.setText(config.getProperty(
				"service.filelist.collector.timeout", "1800000")); //$NON-NLS-1$ //$NON-NLS-2$
		filelistInsert = new JTextField();
		filelistInsert.setText(config.getProperty(
				"service.filelist.insert.timeout", "1800000")); //$NON-NLS-1$ //$NON-NLS-2$
		hashFilesManifest = new JTextField();
		hashFilesManifest.setText(config.getProperty(
				"service.sharedfile.manifest.timeout", "300000")); //$NON-NLS-1$ //$NON-NLS-2$
		hashFilesBlock = new JTextField();
		hashFilesBlock.setText(config.getProperty(
				"service.sharedfile.block.timeout", "300000")); //$NON-NLS-1$ //$NON-NLS-2$
		requestDiscovery = new JTextField();
		requestDiscovery.setText(config.getProperty(
				"service.uploadrequest.discovery.timeout", "1800000")); //$NON-NLS-1$ //$NON-NLS-2$
		requestInsert = new JTextField();
		requestInsert.setText(config.getProperty(
				"service.uploadrequest.insert.timeout", "1800000")); //$NON-NLS-1$ //$NON-NLS-2$
		uploadManifest = new JTextField();
		uploadManifest.setText(config.getProperty(
				"service.upload.manifest.timeout", "86400000")); //$NON-NLS-1$ //$NON-NLS-2$
		uploadBlock = new JTextField();
		uploadBlock.setText(config.getProperty(
				"service.upload.block.timeout", "3600000")); //$NON-NLS-1$ //$NON-NLS-2$

		// Two-column grid with one row per timeout: the label sits in gridx 0 and the field in
		// gridx 1. weightx 1.0 on both columns shares extra width equally, and weighty 0.0 keeps
		// rows at their preferred height.
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		add(new JLabel(I18n.getString("TimeOutPanel.0")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(chatDiscovery, c);
		c.gridx = 0;
		c.gridy = 1;
		add(new JLabel(I18n.getString("TimeOutPanel.1")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(chatInsert, c);
		c.gridx = 0;
		c.gridy = 2;
		add(new JLabel(I18n.getString("TimeOutPanel.2")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(clientAnnouncement, c);
		c.gridx = 0;
		c.gridy = 3;
		add(new JLabel(I18n.getString("TimeOutPanel.3")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(clientDiscovery, c);
		c.gridx = 0;
		c.gridy = 4;
		add(new JLabel(I18n.getString("TimeOutPanel.4")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(downloadManifest, c);
		c.gridx = 0;
		c.gridy = 5;
		add(new JLabel(I18n.getString("TimeOutPanel.5")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(downloadBlock, c);
		c.gridx = 0;
		c.gridy = 6;
		add(new JLabel(I18n.getString("TimeOutPanel.6")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(filelistCollector, c);
		c.gridx = 0;
		c.gridy = 7;
		add(new JLabel(I18n.getString("TimeOutPanel.7")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(filelistInsert, c);
		// Row 8 holds the block field and row 9 the manifest field, the reverse of the order they
		// are created in. The label key number follows the row, not the field.
		c.gridx = 0;
		c.gridy = 8;
		add(new JLabel(I18n.getString("TimeOutPanel.8")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(hashFilesBlock, c);
		c.gridx = 0;
		c.gridy = 9;
		add(new JLabel(I18n.getString("TimeOutPanel.9")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(hashFilesManifest, c);
		c.gridx = 0;
		c.gridy = 10;
		add(new JLabel(I18n.getString("TimeOutPanel.10")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(requestDiscovery, c);
		c.gridx = 0;
		c.gridy = 11;
		add(new JLabel(I18n.getString("TimeOutPanel.11")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(requestInsert, c);
		c.gridx = 0;
		c.gridy = 12;
		add(new JLabel(I18n.getString("TimeOutPanel.12")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(uploadManifest, c);
		c.gridx = 0;
		c.gridy = 13;
		add(new JLabel(I18n.getString("TimeOutPanel.13")), c); //$NON-NLS-1$
		c.gridx = 1;
		add(uploadBlock, c);
	}

	/**
	 * Saves settings entered in this panel into the client's configuration.
	 */
	public void setConfig() {
		// Each field is parsed separately. Text that is not a whole number, such as blank text, a
		// decimal, surrounding spaces or a value beyond the long range, leaves that key unchanged
		// without any message, while the other fields are still saved.
		try {
			// Parsing and printing again normalises the text, e.g. "+060000" is stored as "60000".
			// Zero and negative numbers parse and are stored as well.
			long value = Long.parseLong(chatDiscovery.getText());
			config.setProperty("service.chat.discovery.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(chatInsert.getText());
			config.setProperty("service.chat.insert.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(clientAnnouncement.getText());
			config.setProperty("service.announcement.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(clientDiscovery.getText());
			config.setProperty("service.discovery.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(downloadManifest.getText());
			config.setProperty("service.download.manifest.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(downloadBlock.getText());
			config.setProperty("service.download.block.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(filelistCollector.getText());
			config.setProperty("service.filelist.collector.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(filelistInsert.getText());
			config.setProperty("service.filelist.insert.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(hashFilesManifest.getText());
			config.setProperty("service.sharedfile.manifest.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(hashFilesBlock.getText());
			config.setProperty("service.sharedfile.block.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(requestDiscovery.getText());
			config.setProperty("service.uploadrequest.discovery.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(requestInsert.getText());
			config.setProperty("service.uploadrequest.insert.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(uploadManifest.getText());
			config.setProperty("service.upload.manifest.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
		try {
			long value = Long.parseLong(uploadBlock.getText());
			config.setProperty("service.upload.block.timeout", Long //$NON-NLS-1$
					.toString(value));
		} catch (NumberFormatException ex) {
		}
	}
}
