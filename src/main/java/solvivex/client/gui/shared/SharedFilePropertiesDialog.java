/*
 * Editor for one shared file's comment and rating, built from a labelled text field and a combo
 * box that lists Rating.RATING. Callers prefill it with setComment and setRating, show it, and
 * then read getComment and getRating. okayAction copies the widgets into the fields, while
 * cancelAction sets the comment to null so callers can tell a cancel from an okay.
 */
package solvivex.client.gui.shared;

import solvivex.client.gui.util.OkayCancelDialog;
import solvivex.client.gui.util.Rating;
import solvivex.i18n.I18n;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SharedFilePropertiesDialog extends OkayCancelDialog {
	private JTextField commentField;
	private JComboBox ratingBox;
	
	/**
	 * Okay is the only action that takes these from the fields; cancel sets comment to null, so
	 * callers can tell it from okay.
	 */
	private String comment;
	/**
	 * This is an index into Rating.RATING. Cancel leaves it at the last value set, so it is only
	 * meaningful when getComment returns non-null.
	 */
	private int rating;
	
	/**
	 * @param filename
	 *            name of shared file to edit comment
	 */
	public SharedFilePropertiesDialog(final JFrame mainFrame,
			final String filename) {
		// The title is the localized prefix with the filename appended directly after it; for
		// multi-row edits the panel passes a generic localized label here instead of a file name.
		super(mainFrame, I18n
				.getString("SharedFilePropertiesDialog.0") + filename); //$NON-NLS-1$
		initializeComponents();
	}

	private void initializeComponents() {
		final JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		final Box lines = Box.createVerticalBox();
		contentPane.add(lines, BorderLayout.CENTER);
		
		final JPanel firstLine = new JPanel(new BorderLayout(5, 5));
		lines.add(firstLine);
		firstLine.add(new JLabel(I18n
				.getString("SharedFilePropertiesDialog.1")), BorderLayout.LINE_START); //$NON-NLS-1$
		commentField = new JTextField(40);
		firstLine.add(commentField, BorderLayout.CENTER);
		
		lines.add(Box.createVerticalStrut(5));

		final JPanel secondLine = new JPanel(new BorderLayout(5, 5));
		lines.add(secondLine);
		secondLine.add(new JLabel(I18n
				.getString("SharedFilePropertiesDialog.2")), BorderLayout.LINE_START); //$NON-NLS-1$
		// The combo's selected index, not the displayed item, becomes rating, so positions in
		// Rating.RATING are the values that get stored.
		ratingBox = new JComboBox(Rating.RATING);
		secondLine.add(ratingBox, BorderLayout.CENTER);
		
		lines.add(Box.createVerticalStrut(5));
		
		super.setContentPane(contentPane);

		// pack runs after the content pane is set, so the dialog is sized to fit the 40-column
		// field and the labels.
		this.pack();
	}

	@Override
	protected void okayAction() {
		this.comment = commentField.getText();
		this.rating = ratingBox.getSelectedIndex();
		setVisible(false);
	}

	@Override
	protected void cancelAction() {
		this.comment = null;
		setVisible(false);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
		commentField.setText(comment);
	}

	public int getRating() {
		return rating;
	}

	public void setRating(final int rating) {
		this.rating = rating;
		// JComboBox.setSelectedIndex throws for an index below -1 or past the last item, so rating
		// must be a valid position in Rating.RATING.
		ratingBox.setSelectedIndex(rating);
	}
}
