package solvivex.core.service.chat.discovery;

import solvivex.core.fcp2.FcpException;
import solvivex.core.formatter.DateFormatter;
import solvivex.core.service.AbstractEngineService;
import solvivex.core.service.EngineStoppedException;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A chat discovery searches for the next chat message by a Participant.
 * 
 */
public class ChatDiscoveryService extends AbstractEngineService
{

	public final static String NAME = "Chat Discovery Service";

	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(ChatDiscoveryService.class
			.getName());

	/**
	 * Identifier for FcpListeners subscriptions
	 */
	private final static String identifier = "chat-discovery-";

	/**
	 * Controls the counter used for subscribing
	 */
	private volatile static long counter = 0;

	/**
	 * Notified in the order added; addDiscoveryListener keeps each listener in the list at most
	 * once.
	 */
	private List<ChatDiscoveryListener> discoveryListeners;

	/**
	 * GMT-time
	 */
	private TimeZone gmt;

	/**
	 * Index up (inclusive) to which discovery jobs have been created for some
	 * hour.
	 */
	private Map<Long, Integer> lastIndexTried;
	/**
	 * Index up (inclusive) to which discovery jobs have been completed for some
	 * hour.
	 */
	private Map<Long, Integer> lastIndexFound;

	/**
	 * @return {@value #NAME}
	 */
	public String getName()
	{
		return NAME;
	}

	/**
	 * Adds a new listener
	 * 
	 * @param discoveryListener
	 *            the new listener
	 */
	public void addDiscoveryListener(ChatDiscoveryListener discoveryListener)
	{
		if (!discoveryListeners.contains(discoveryListener))
			discoveryListeners.add(discoveryListener);
	}

	/**
	 * Removes a listener
	 * 
	 * @param discoveryListener
	 *            the listener to be removed
	 */
	public void removeDiscoveryListener(ChatDiscoveryListener discoveryListener)
	{
		discoveryListeners.remove(discoveryListener);
	}

	/**
	 * Fires an event to all listeners for the discovery of a chat message
	 */
	protected void fireDiscoverySucceeded(String announcement)
	{
		Iterator<ChatDiscoveryListener> discoveryListenersIterator = discoveryListeners
				.iterator();

		while (discoveryListenersIterator.hasNext())
			discoveryListenersIterator.next().chatDiscoveryComplete(
					announcement);

		logger.log(Level.INFO, I18n.getString("ChatDiscoveryService.0"));
	}

	/**
	 * Fires an event to all listeners for the discovery of a new index
	 */
	private void fireDiscoveryNewIndexFound(int newIndex)
	{
		Iterator<ChatDiscoveryListener> discoveryListenersIterator = discoveryListeners
				.iterator();

		while (discoveryListenersIterator.hasNext())
			discoveryListenersIterator.next()
					.chatDiscoveryNewIndexFound(newIndex);

		logger.log(Level.INFO, I18n.getString("ChatDiscoveryService.1")
				+ newIndex);
	}

	/**
	 * Fires an event to all listeners that the last index of the current hour
	 * was passed
	 */
	private void fireDiscoveryLastIndexPast()
	{
		Iterator<ChatDiscoveryListener> discoveryListenersIterator = discoveryListeners
				.iterator();

		while (discoveryListenersIterator.hasNext())
			discoveryListenersIterator.next().chatDiscoveryLastIndexPast();
	}

	/**
	 * @param gmt
	 *            the GMT time zone
	 */
	public void init(TimeZone gmt)
	{
		super.init();

		this.gmt = gmt;

		discoveryListeners = new ArrayList<ChatDiscoveryListener>();

		// Both maps are keyed by the start of an hour in GMT milliseconds, and getNextJob prunes
		// old hours, so only a few entries exist.
		lastIndexTried = new HashMap<Long, Integer>(3);
		lastIndexFound = new HashMap<Long, Integer>(3);

		setWaitPeriod(1000);
	}

	/**
	 * Tells this thread to stop.
	 */
	public void destroy()
	{
		discoveryListeners.clear();

		super.destroy();
	}

	/**
	 * Get a Job to do: discover the next chat index.
	 */
	protected Job getNextJob()
	{

		if (!Boolean.parseBoolean(Configuration.getProperty("app.chat", "true")))
			return null;

		Calendar currentDate = Calendar.getInstance(gmt);

		// Truncate to the start of the hour so every job and map key for one hour uses the same
		// millisecond value.
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);

		int hoursBack = 0;

		while (true)
		{
			// -1 means nothing tried or found yet, so the first index scheduled for an hour is 0.
			int localLastIndexTried = -1;
			if (lastIndexTried.containsKey(currentDate.getTimeInMillis()))
				localLastIndexTried = lastIndexTried.get(currentDate
						.getTimeInMillis());

			int localLastIndexFound = -1;
			if (lastIndexFound.containsKey(currentDate.getTimeInMillis()))
				localLastIndexFound = lastIndexFound.get(currentDate
						.getTimeInMillis());

			// For the current hour only: when exactly one index past the last found one is
			// outstanding (e.g. found 3, tried 4), listeners are told the known indexes are
			// exhausted.
			if (hoursBack == 0 && localLastIndexTried == localLastIndexFound + 1)
				fireDiscoveryLastIndexPast();

			// At most two unconfirmed indexes per hour: with found -1, indexes 0 and 1 are
			// scheduled, then the hour is full until 0 is found.
			if (localLastIndexTried <= localLastIndexFound + 1)
			{
				lastIndexTried.put(currentDate.getTimeInMillis(),
						localLastIndexTried + 1);
				return new DiscoveryJob(currentDate, localLastIndexTried + 1);
			}
			else
			{

				// Only the current and the previous hour are searched; when both are full, no job
				// is given this round.
				if (++hoursBack == 2)
				{

					// remove useless previous entries from lastIndex Found
					for (Iterator<Map.Entry<Long, Integer>> j = lastIndexFound
							.entrySet().iterator(); j.hasNext();)
					{
						// currentDate is the previous hour here, so only found entries older than
						// that hour are dropped.
						if (j.next().getKey() < currentDate.getTimeInMillis())
							j.remove();
					}

					// reset values to current time
					currentDate = Calendar.getInstance(gmt);
					lastIndexTried.clear();
					// Rewinding tried to found makes unconfirmed indexes be scheduled again; hours
					// with nothing found restart at 0.
					lastIndexTried.putAll(lastIndexFound);

					hoursBack = 0;

					return null;
				}
			}

			currentDate.add(Calendar.HOUR_OF_DAY, -1);
		}
	}

	/**
	 * Process DiscoveryJob result: record the found index.
	 */
	protected boolean processResult(JobResult jobResult)
	{

		if (jobResult.isSuccess())
		{

			DiscoveryJob discoveryJob = (DiscoveryJob) jobResult.getJob();

			// Only success advances found; a failed index stays above found and is tried again
			// after the rewind in getNextJob.
			lastIndexFound.put(discoveryJob.getDiscoveryDate()
					.getTimeInMillis(), discoveryJob.getIndex());

			// Compares only the hour of day, not the date.
			if (Calendar.getInstance(gmt).get(Calendar.HOUR_OF_DAY) == discoveryJob
					.getDiscoveryDate().get(Calendar.HOUR_OF_DAY))
			{
				fireDiscoveryNewIndexFound(discoveryJob.getIndex());
			}
		}

		return true;
	}

	/**
	 * Discovery a single index.
	 */
	private class DiscoveryJob implements Job
	{
		private final Calendar discoveryDate;

		private final int index;

		public DiscoveryJob(Calendar discoveryDate, int index)
		{
			this.discoveryDate = discoveryDate;
			this.index = index;
		}

		public Calendar getDiscoveryDate()
		{
			return discoveryDate;
		}

		public int getIndex()
		{
			return index;
		}

		/**
		 * Execute the Job. Fetch the key for this index.
		 */
		public JobResult execute()
		{
			// Same key layout as ChatInsertService, so discovery reads the keys that inserts
			// write.
			final String key = "KSK@"
					+ Configuration.getProperty("app.networkname") + "/chat/"
					+ DateFormatter.getKeyPortion(discoveryDate) + "/" + index;

			try
			{
				logger.log(Level.INFO, I18n.getString("ChatDiscoveryService.2")
						+ key + I18n.getString("ChatDiscoveryService.3"));

				// Each request gets its own identifier from the shared counter.
				byte[] data = engine.getKey(identifier + counter++, key, Long
						.parseLong(Configuration.getProperty(
								"service.chat.discovery.timeout",
								"60000")));

				// Example of a message passed on: "[09:05 UTC] hi", with '[' at offset 0 and "
				// UTC] " starting at offset 6.
				String msg = new String(data, "UTF-8");

				// only messages starting with a "[hh:mm UTC] " style prefix are passed on
				if (msg.startsWith("[") && msg.startsWith(" UTC] ", 6))
				{
					fireDiscoverySucceeded(msg);
				}

				// Any fetched data counts as success, so the index is recorded as found even when
				// the prefix does not match.
				return new DiscoveryJobResult(this, true);

			}
			catch (FcpException fe)
			{
				logger.log(Level.INFO, I18n
						.getString("ChatDiscoveryService.4")
						+ key + I18n.getString("ChatDiscoveryService.5"), fe);
			}
			catch (IOException ioe)
			{
				logger.log(Level.INFO, I18n
						.getString("ChatDiscoveryService.6")
						+ key + I18n.getString("ChatDiscoveryService.7"), ioe);
			}
			catch (EngineStoppedException ese)
			{
				stopping = true; // the Engine stopped: stop this Service
			}

			// Any error, including the engine stopping, leaves the index unfound.
			return new DiscoveryJobResult(this, false);
		}
	}

	/**
	 * Stores the result of a DiscoveryJob
	 */
	private static class DiscoveryJobResult extends AbstractJobResult
	{

		/**
		 * Whether an announcement message was found.
		 */
		private boolean announcementFound = false;

		protected DiscoveryJobResult(DiscoveryJob discoveryJob, boolean success)
		{
			super(discoveryJob, success);
		}

		protected boolean isAnnouncementFound()
		{
			return announcementFound;
		}

		protected void setAnnouncementFound(boolean announcementFound)
		{
			this.announcementFound = announcementFound;
		}
	}
}
