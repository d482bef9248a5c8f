package solvivex.client.gui.chat;

/**
 * Chat-local type codes, separate from solvivex.messenger.MessageTypes used between messengers.
 */
public interface MessageTypes {
	public static final int FREENETKEY = 0;
	public static final int SMILEY = 1;
}
