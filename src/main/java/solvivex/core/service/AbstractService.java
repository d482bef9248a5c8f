package solvivex.core.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A background service: a loop, on a thread named after the service, that asks for jobs and runs
 * up to the thread count of them at once, each on a worker thread of its own.
 * <ul>
 * <li>A null job, or a null result, means: wait the wait period, then ask again.</li>
 * <li>processResult true means: ask for the next job at once; false means: wait first.</li>
 * <li>A job's RuntimeException is logged and the service goes on.</li>
 * </ul>
 */
public abstract class AbstractService {

	private static Logger logger = Logger.getLogger(AbstractService.class.getName());

	/** A unit of work of a service. */
	public interface Job {
		JobResult execute();
	}

	/** What a job reports back to its service. */
	public interface JobResult {
		boolean isSuccess();

		Job getJob();
	}

	public static abstract class AbstractJobResult implements JobResult {
		private final Job job;
		private final boolean success;

		protected AbstractJobResult(final Job job, final boolean success) {
			this.job = job;
			this.success = success;
		}

		public boolean isSuccess() {
			return success;
		}

		public Job getJob() {
			return job;
		}
	}

	/** Set by stop(), and by jobs that find the engine stopped; ends the loop. */
	protected volatile boolean stopping;

	private final Object lock = new Object();
	private Thread loop;
	private int running;
	private long resumeAt;
	private long waitPeriod;
	private int threadCount;

	public abstract String getName();

	/**
	 * @return the next job, or null when there is nothing to do now
	 */
	protected abstract Job getNextJob();

	/**
	 * @return true to ask for the next job at once, false to wait the wait period first
	 */
	protected boolean processResult(final JobResult jobResult) {
		return false;
	}

	public void init() {
		stopping = false;
		waitPeriod = 10000;
		threadCount = 1;
	}

	public void setWaitPeriod(final long waitPeriod) {
		this.waitPeriod = waitPeriod;
	}

	public void setThreadCount(final int threadCount) {
		synchronized (lock) {
			this.threadCount = threadCount;
			lock.notifyAll();
		}
	}

	/**
	 * Starts the loop, unless it runs already; either way the next job is asked for at once.
	 */
	public void start() {
		synchronized (lock) {
			stopping = false;
			resumeAt = 0;
			if (loop == null) {
				loop = new Thread(this::loop, getName());
				loop.start();
			}
			lock.notifyAll();
		}
	}

	/**
	 * Ends the loop; jobs in flight are not waited for.
	 */
	public void stop() {
		synchronized (lock) {
			stopping = true;
			lock.notifyAll();
		}
	}

	public void destroy() {
		stop();
	}

	public boolean isRunning() {
		synchronized (lock) {
			return loop != null;
		}
	}

	private void loop() {
		while (true) {
			synchronized (lock) {
				long now = System.currentTimeMillis();
				while (!stopping && (running >= threadCount || now < resumeAt)) {
					try {
						lock.wait(running >= threadCount ? 0 : resumeAt - now);
					} catch (InterruptedException e) {
						stopping = true;
					}
					now = System.currentTimeMillis();
				}
				if (stopping) {
					loop = null;
					return;
				}
			}
			Job job = null;
			try {
				job = getNextJob();
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, getName() + ": finding the next job failed", e);
			}
			synchronized (lock) {
				if (job == null) {
					resumeAt = System.currentTimeMillis() + waitPeriod;
				} else {
					running++;
				}
			}
			if (job != null) {
				final Job started = job;
				new Thread(() -> work(started), getName() + " job").start();
			}
		}
	}

	private void work(final Job job) {
		boolean now = false;
		try {
			JobResult result = job.execute();
			now = result != null && processResult(result);
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, getName() + ": a job failed", e);
		}
		synchronized (lock) {
			running--;
			resumeAt = now ? 0 : System.currentTimeMillis() + waitPeriod;
			lock.notifyAll();
		}
	}
}
