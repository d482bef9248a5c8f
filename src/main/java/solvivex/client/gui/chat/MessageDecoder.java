package solvivex.client.gui.chat;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Appends chat messages to a pane; Freenet keys and smileys can each get a style of their own.
 */
public class MessageDecoder extends Decoder {

	private static final List<String> SMILEYS = Arrays.asList(":)", ":-)", ":(", ":-(", ";)", ";-)", ":D", ":-D", ":P",
			":-P", ":o", ":-o");

	/** Styles by chat MessageTypes: FREENETKEY, SMILEY. */
	private static final AttributeSet[] STYLES = new AttributeSet[2];
	static {
		SimpleAttributeSet key = new SimpleAttributeSet();
		StyleConstants.setForeground(key, Color.BLUE);
		StyleConstants.setUnderline(key, true);
		STYLES[MessageTypes.FREENETKEY] = key;
		SimpleAttributeSet smiley = new SimpleAttributeSet();
		StyleConstants.setForeground(smiley, new Color(200, 100, 0));
		StyleConstants.setBold(smiley, true);
		STYLES[MessageTypes.SMILEY] = smiley;
	}

	private boolean freenetKeysDecode;
	private boolean smileyDecode;

	public void setFreenetKeysDecode(boolean freenetKeysDecode) {
		this.freenetKeysDecode = freenetKeysDecode;
	}

	public void setSmileyDecode(boolean smileyDecode) {
		this.smileyDecode = smileyDecode;
	}

	public boolean getSmileyDecode() {
		return smileyDecode;
	}

	@Override
	public void decode(String message, JEditorPane parent) {
		Document document = parent.getDocument();
		try {
			// Words and the blanks between them, in order.
			for (String part : message.split("(?<=\\s)(?=\\S)|(?<=\\S)(?=\\s)")) {
				document.insertString(document.getLength(), part, styleOf(part));
			}
		} catch (BadLocationException e) {
			// the end of the document is always a valid location
		}
	}

	private AttributeSet styleOf(String word) {
		if (freenetKeysDecode) {
			for (String prefix : FreenetKeys.FREENETKEYS) {
				if (word.startsWith(prefix)) {
					return STYLES[MessageTypes.FREENETKEY];
				}
			}
		}
		if (smileyDecode && SMILEYS.contains(word)) {
			return STYLES[MessageTypes.SMILEY];
		}
		return null;
	}
}
