package solvivex.core.service.chat.insert;

import solvivex.core.fcp2.FcpException;
import solvivex.core.fcp2.FcpKeyCollisionException;
import solvivex.core.formatter.DateFormatter;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.EngineStoppedException;
import solvivex.core.service.chat.discovery.ChatDiscoveryListener;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A chat insert inserts the next chat message by a Participant.
 *
 */
public class ChatInsertService extends AbstractEngineService implements
		ChatDiscoveryListener
{

	public final static String NAME = "Chat insert Service";

	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(ChatInsertService.class
			.getName());

	/**
	 * Identifier for FcpListeners subscriptions
	 */
	private final static String identifier = "chat-insert-";

	/**
	 * Controls the counter used for subscribing
	 */
	private static long counter = 0;

	/**
	 * Messages to insert
	 */
	private List<String> messages;

	/**
	 * At what time to insert the message: year, month, day, hour will be used.
	 */
	private Calendar insertTime;

	/**
	 * Index to be used in the next insert request.
	 */
	private volatile int insertIndex;

	private TimeZone gmt;

	/**
	 * Set by discovery once the current hour's known indexes are exhausted; cleared after each
	 * insert result and when the queue is empty.
	 */
	private boolean insertNow = false;

	public void addMessage(String message)
	{
		messages.add(message);
	}

	public synchronized void setIndex(int index)
	{
		// Only moves forward, to one past the highest index seen: with insertIndex 5, setIndex(3)
		// is ignored and setIndex(5) gives 6. A negative index resets it to 0.
		if (index >= insertIndex || index < 0)
			insertIndex = index + 1;
	}

	/**
	 * @return {@value #NAME}
	 */
	public String getName()
	{
		return NAME;
	}

	/**
	 * @param gmt
	 *            the GMT time zone
	 */
	public void init(TimeZone gmt)
	{
		super.init();

		messages = Collections.synchronizedList(new ArrayList<String>());
		this.gmt = gmt;
		this.insertTime = Calendar.getInstance(gmt);
		this.insertIndex = 0;

		setWaitPeriod(1000);
	}

	/**
	 * Tells this thread to stop.
	 */
	public void destroy()
	{
		messages.clear();

		super.destroy();
	}

	public void chatDiscoveryComplete(String announcement)
	{

	}

	public void chatDiscoveryNewIndexFound(int index)
	{
		// Keeps inserts past every index discovery has already seen this hour.
		setIndex(index);
	}

	/**
	 * The last known index of the current hour was passed: inserting may start
	 */
	public void chatDiscoveryLastIndexPast()
	{
		insertNow = true;
	}

	/**
	 * Get a Job to do: insert the next queued message.
	 */
	protected Job getNextJob()
	{

		if (!Boolean.parseBoolean(Configuration.getProperty("app.chat", "true")))
			return null;

		if (Calendar.getInstance(gmt).get(Calendar.HOUR_OF_DAY) != insertTime
				.get(Calendar.HOUR_OF_DAY))
		{
			// A new hour starts over at index 0 with a fresh Calendar; jobs already created keep
			// the old instance and so their own hour.
			insertTime = Calendar.getInstance(gmt);
			setIndex(-1);
		}

		if (messages.size() > 0)
		{

			if (insertNow)
			{
				// The message leaves the queue now and is put back only after a key collision.
				return new ChatInsertJob(insertTime, messages.remove(0),
						insertIndex);
			}
		}
		else
		{
			// Nothing to send: wait for the next discovery signal before inserting again.
			insertNow = false;
		}

		return null;
	}

	/**
	 * Process ChatInsertJob result: requeue the message after a collision.
	 */
	protected boolean processResult(JobResult jobResult)
	{

		if (!jobResult.isSuccess())
		{

			ChatInsertJobResult chatInsertJobResult = (ChatInsertJobResult) jobResult;
			ChatInsertJob chatInsertJob = (ChatInsertJob) jobResult.getJob();

			if (!chatInsertJobResult.isRetry())
			{

				// Advance only if no newer index arrived while the job ran, so a discovered index
				// is not overtaken.
				if (chatInsertJob.insertIndex == insertIndex)
					setIndex(insertIndex); // increment index
				// Put back at the head so this message is still sent before later ones.
				messages.add(0, chatInsertJob.getMessage());
				
			}

			// Wait until discovery signals again, so the next insert uses an index checked after
			// this result.
			insertNow = false;

			return true;
		}
		else
		{
			insertNow = false;

			return false;
		}
	}

	/**
	 * Inserts a single message.
	 */
	private class ChatInsertJob implements Job
	{
		private final String message;
		private final Calendar insertTime;
		private final int insertIndex;

		public ChatInsertJob(Calendar insertTime, String message, int insertIndex)
		{
			this.insertTime = insertTime;
			this.message = message;
			this.insertIndex = insertIndex;
		}

		public String getMessage()
		{
			return message;
		}

		/**
		 * Execute the Job. Insert the message at this index.
		 */
		public JobResult execute()
		{

			final String key = "KSK@"
					+ Configuration.getProperty("app.networkname") + "/chat/"
					+ DateFormatter.getKeyPortion(insertTime) + "/"
					+ insertIndex;

			try
			{
				logger.log(Level.INFO, I18n.getString("ChatInsertService.0")
						+ key);

				// The length is in UTF-8 bytes, not characters: "é" is 1 character but 2 bytes.
				engine.putKey(identifier + counter++, key,
						new ByteArrayInputStream(message.getBytes("UTF-8")),
						message.getBytes("UTF-8").length, true, Long
								.parseLong(Configuration.getProperty(
										"service.chat.insert.timeout",
										"300000")));

				logger.log(Level.INFO, I18n.getString("ChatInsertService.1")
						+ key);

				return new ChatInsertJobResult(this, true);

			}
			catch (FcpKeyCollisionException fkce)
			{
				
				logger
						.log(
								Level.INFO,
								I18n.getString("ChatInsertService.2") + key,
								fkce);

				// A collision means the index is taken; retry false makes processResult advance
				// the index and requeue the message.
				return new ChatInsertJobResult(this, false, false);
			}
			catch (FcpException fe)
			{
				logger
						.log(
								Level.INFO,
								I18n.getString("ChatInsertService.3") + key,
								fe);
			}
			catch (IOException ioe)
			{
				logger
						.log(
								Level.INFO,
								I18n.getString("ChatInsertService.4") + key,
								ioe);
			}
			catch (EngineStoppedException ese)
			{
				stopping = true; // the Engine stopped: stop this Service
			}

			return new ChatInsertJobResult(this, false, true);
		}
	}

	/**
	 * Stores the result of a ChatInsertJob
	 */
	private static class ChatInsertJobResult extends AbstractJobResult
	{
		private final boolean retry;

		protected ChatInsertJobResult(ChatInsertJob chatInsertJob,
				boolean success)
		{
			// Retry defaults to false.
			this(chatInsertJob, success, false);
		}

		protected ChatInsertJobResult(ChatInsertJob chatInsertJob,
				boolean success, boolean retry)
		{
			super(chatInsertJob, success);
			this.retry = retry;
		}

		protected boolean isRetry()
		{
			return retry;
		}
	}
}
