package solvivex.client.gui.chat;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextPane;

/**
 * A read-only pane that shows messages through a decoder, with or without anti-aliased text.
 */
public class AntialiasedTextPane extends JTextPane {

	private final Decoder decoder;
	private boolean antiAliasEnabled;

	public AntialiasedTextPane(Decoder decoder) {
		this.decoder = decoder;
		setEditable(false);
	}

	public Decoder getDecoder() {
		return decoder;
	}

	public boolean isAntiAliasEnabled() {
		return antiAliasEnabled;
	}

	public void setAntiAliasEnabled(boolean antiAliasEnabled) {
		this.antiAliasEnabled = antiAliasEnabled;
		repaint();
	}

	/**
	 * Appends the message through the decoder and scrolls to the end.
	 */
	public void addMessage(String message) {
		decoder.decode(message, this);
		setCaretPosition(getDocument().getLength());
	}

	@Override
	protected void paintComponent(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				antiAliasEnabled ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		super.paintComponent(g);
	}
}
