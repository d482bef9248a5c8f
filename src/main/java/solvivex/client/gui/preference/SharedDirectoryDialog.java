package solvivex.client.gui.preference;

import solvivex.client.gui.util.OkayCancelDialog;
import solvivex.i18n.I18n;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Simple dialog to query the user for information about a new shared directory.
 * This dialog is used instead of a file browser if the client is running in
 * "client only" mode.
 * 
 */
public class SharedDirectoryDialog extends OkayCancelDialog {
	/** Field in the dialog box where the directory is entered by the user. */
	private JTextField directoryField;

	/** Directory that the user entered. */
	private String directory;

	/**
	 * Creates a SharedDirectoryDialog dialog.
	 * 
	 * @param mainFrame
	 *            The main frame of the application.
	 */
	public SharedDirectoryDialog(JFrame mainFrame) {
		super(mainFrame, I18n.getString("SharedDirectoriesDialog.4")); //$NON-NLS-1$

		initializeComponents();
	}

	/**
	 * Initializes all the components of the dialog box.
	 */
	private void initializeComponents() {
		// 1. Create and set the new content pane.
		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		// 2. Create the box that will store all lines.
		Box lines = Box.createVerticalBox();
		contentPane.add(lines, BorderLayout.CENTER);

		// 3. Add the first line.
		JPanel firstLine = new JPanel(new BorderLayout(5, 5));
		lines.add(firstLine);

		firstLine.add(new JLabel("Remote Directory"), BorderLayout.LINE_START); //TODO i18n

		directoryField = new JTextField(40);
		firstLine.add(directoryField, BorderLayout.CENTER);

		// 4. Add space between the last line and the buttons.
		lines.add(Box.createVerticalStrut(5));

		// 5. Set the content pane.
		setContentPane(contentPane);

		pack();
	}

	/**
	 * Performs action when the okay button is selected.
	 */
	protected void okayAction() {
		// Only OK copies the field text; anything typed is dropped on cancel.
		directory = directoryField.getText();
		setVisible(false);
	}

	/**
	 * Performs action when the cancel button is selected.
	 */
	protected void cancelAction() {
		setVisible(false);
	}

	/**
	 * Returns the directory entered by the user.
	 * 
	 * @return Directory entered by the user, or null if it is empty.
	 */
	public String getDirectory() {
		// An empty text counts as no answer; callers treat null as nothing chosen.
		if (directory == null || directory.equals("")) { //$NON-NLS-1$
			return null;
		}

		return directory;
	}

	/**
	 * Sets the value of the directory field.
	 * 
	 * @param directory
	 *            Value to be set in the directory field.
	 */
	public void setDirectory(String directory) {
		// Stored as well as shown, so after cancel getDirectory returns this preset value, or null
		// when it is empty.
		this.directory = directory;
		directoryField.setText(directory);
	}
}
