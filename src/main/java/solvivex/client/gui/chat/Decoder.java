/*
 * Base for chat decoders. By default, decode does nothing.
 */
package solvivex.client.gui.chat;

import javax.swing.JEditorPane;

abstract public class Decoder {
	public void decode(String message, JEditorPane parent) {
	}
}
