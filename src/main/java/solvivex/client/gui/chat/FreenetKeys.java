/*
 * Four key-type prefixes, each ending in '@', shared as constants.
 */
package solvivex.client.gui.chat;

public interface FreenetKeys {
	public static final String[] FREENETKEYS = {
		"CHK@",
		"KSK@",
		"SSK@",
		"USK@",
	};
}
