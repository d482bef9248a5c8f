/*
 * Drives the AbstractService job loop with a scripted subclass and checks its timing and
 * threading. It covers when the loop asks for the next job at once and when it waits the
 * configured period, and that a throwing job does not end the loop. It also checks that starting
 * again reuses the running loop while taking a new thread count, and that stop returns without
 * waiting for jobs still running. Timing is read from the moments getNextJob was called, which
 * TestService records.
 */
package solvivex.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.Test;

public class AbstractServiceTest {

	/**
	 * Wait period in milliseconds. Gap checks allow 50 ms below it for timer slack, and a gap
	 * under half of it counts as no wait at all.
	 */
	private static final long WAIT = 1000;

	/** Hands out the jobs it is given, one per call, then null; notes when it was asked. */
	static class TestService extends AbstractService {
		/**
		 * Holds the time of each getNextJob call, so consecutive entries give the delay the loop
		 * put between two requests.
		 */
		final List<Long> asked = new CopyOnWriteArrayList<Long>();
		final List<Supplier<JobResult>> jobs = new CopyOnWriteArrayList<Supplier<JobResult>>();
		final AtomicInteger inFlight = new AtomicInteger();
		volatile int mostInFlight;
		/**
		 * When set, this body is handed out on every call and the queued jobs are ignored, giving
		 * an endless supply of jobs.
		 */
		volatile Supplier<JobResult> always;

		public String getName() {
			return "Test Service";
		}

		protected Job getNextJob() {
			asked.add(System.currentTimeMillis());
			final Supplier<JobResult> body = always != null ? always : jobs.isEmpty() ? null : jobs.remove(0);
			if (body == null) {
				return null;
			}
			return new Job() {
				public JobResult execute() {
					// inFlight counts the jobs currently executing, and mostInFlight keeps the
					// highest count seen. Together they show how many jobs ran at once.
					mostInFlight = Math.max(mostInFlight, inFlight.incrementAndGet());
					try {
						return body.get();
					} finally {
						inFlight.decrementAndGet();
					}
				}
			};
		}

		protected boolean processResult(JobResult jobResult) {
			return jobResult.isSuccess();
		}

		/**
		 * Builds a job body whose result reports the given success flag. processResult passes that
		 * flag straight back to the loop.
		 */
		Supplier<JobResult> result(final boolean success) {
			return () -> new AbstractJobResult(null, success) {
			};
		}

		/**
		 * Polls up to 100 times at 100 ms intervals, about ten seconds in all, then fails with the
		 * count reached.
		 */
		void awaitAsked(int times) throws InterruptedException {
			for (int i = 0; i < 100 && asked.size() < times; i++) {
				Thread.sleep(100);
			}
			assertTrue("asked " + asked.size() + " times, not " + times, asked.size() >= times);
		}

		/**
		 * Returns the milliseconds between request call-1 and request call. Request 0 is the
		 * first, so gap(1) is the pause after the first job.
		 */
		long gap(int call) {
			return asked.get(call) - asked.get(call - 1);
		}
	}

	private static TestService service() {
		TestService service = new TestService();
		service.init();
		service.setWaitPeriod(WAIT);
		return service;
	}

	@Test
	public void processResultTrueAsksAtOnceWhileFalseNullResultsAndNullJobsWait() throws Exception {
		TestService service = service();
		service.jobs.add(service.result(true));
		service.jobs.add(service.result(false));
		// This body returns no result at all. Requests 0 to 2 take the three queued jobs, and
		// requests 3 and 4 find the queue empty and get a null job. That is why gaps 1 to 4 follow
		// the true, false and null results and then the null job.
		service.jobs.add(() -> null);
		service.start();
		service.awaitAsked(5);
		service.stop();
		assertTrue("true result waited", service.gap(1) < WAIT / 2);
		assertTrue("false result did not wait", service.gap(2) >= WAIT - 50);
		assertTrue("null result did not wait", service.gap(3) >= WAIT - 50);
		assertTrue("null job did not wait", service.gap(4) >= WAIT - 50);
	}

	@Test
	public void aFailingJobDoesNotEndTheService() throws Exception {
		TestService service = service();
		service.jobs.add(() -> {
			throw new IllegalStateException("job failure");
		});
		service.start();
		// The only job throws, yet a second request still arrives and the service still reports
		// itself running.
		service.awaitAsked(2);
		assertTrue(service.isRunning());
		service.stop();
	}

	@Test
	public void startingAgainKeepsOneLoopAndTakesTheNewThreadCount() throws Exception {
		TestService service = service();
		final CountDownLatch release = new CountDownLatch(1);
		service.always = () -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			return service.result(true).get();
		};
		service.start();
		// The second start while running must not add another loop. With every job blocked on the
		// latch, exactly one is in flight.
		service.start();
		Thread.sleep(500);
		assertEquals(1, service.inFlight.get());

		// After the thread count is raised, a further start brings the in-flight total up to three
		// blocked jobs. The extra 300 ms sleep checks that no fourth job appears.
		service.setThreadCount(3);
		service.start();
		for (int i = 0; i < 50 && service.inFlight.get() < 3; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		assertEquals(3, service.inFlight.get());
		service.stop();
		// Jobs are released only after stop, so mostInFlight confirms that three was never
		// exceeded.
		release.countDown();
		assertEquals(3, service.mostInFlight);
	}

	@Test
	public void stopDoesNotWaitForJobsInFlight() throws Exception {
		TestService service = service();
		final CountDownLatch release = new CountDownLatch(1);
		service.jobs.add(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			return null;
		});
		service.start();
		service.awaitAsked(1);
		long before = System.currentTimeMillis();
		service.stop();
		// stop must return within 200 ms while the job is still blocked on its latch. The loop
		// then ends within about two seconds, and inFlight still shows the job running.
		assertTrue(System.currentTimeMillis() - before < 200);
		for (int i = 0; i < 20 && service.isRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse("the loop waited for the job", service.isRunning());
		assertEquals(1, service.inFlight.get());
		release.countDown();
	}
}
