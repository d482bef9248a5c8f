package solvivex.main;

import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.Messenger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * The console log handler: prints each record to the console and, once a messenger is set,
 * sends it as a logMessage to the message list of the GUI.
 */
public class LogHandler extends Handler {

	private static Messenger messenger = null;

	public LogHandler() {
		setFormatter(new SimpleFormatter());
	}

	public static void setMessenger(Messenger messenger) {
		LogHandler.messenger = messenger;
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		System.err.print(getFormatter().format(record));
		if (messenger != null) {
			messenger.sendall(new Message(MessageTypes.logMessage,
					record.getLevel().getLocalizedName() + ": " + getFormatter().formatMessage(record)));
		}
	}

	@Override
	public void flush() {
		System.err.flush();
	}

	@Override
	public void close() {
		flush();
	}
}
