/*
 * Shows the properties of one download: the title is a localized prefix followed by the download's
 * name, and a single line shows its data file name in bold HTML. Nothing is editable here.
 */
package solvivex.client.gui.download;

import solvivex.client.gui.util.OkayCancelDialog;
import solvivex.i18n.I18n;
import solvivex.messenger.message.DownloadFile;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DownloadFilesPropertiesDialog extends OkayCancelDialog {

	private DownloadFile download;

	public DownloadFilesPropertiesDialog(JFrame mainFrame, DownloadFile download) {
		super(mainFrame, I18n.getString("DownloadFilesPropertiesDialog.0") + download.name);

		this.download = download;

		initializeComponents();

		pack();
	}

	private void initializeComponents() {
		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		Box panelLines = Box.createVerticalBox();
		JPanel firstLine = new JPanel(new BorderLayout(5, 5));
		firstLine.add(new JLabel(I18n.getString("DownloadFilesPropertiesDialog.1")), BorderLayout.LINE_START);
		// The HTML wrapper lets the label render the file name in bold.
		firstLine.add(new JLabel("<html><b>" + download.dataFileName + "</b></html>"), BorderLayout.CENTER);

		contentPane.add(panelLines, BorderLayout.PAGE_START);
		panelLines.add(firstLine);
		panelLines.add(Box.createVerticalStrut(5));

		setContentPane(contentPane);
	}

	/**
	 * Nothing is written back, so okay and cancel both just hide the dialog.
	 */
	protected void okayAction() {
		setVisible(false);
	}

	protected void cancelAction() {
		setVisible(false);
	}
}
