/*
 * Runs a real scheduler whose thread pool is SemaphoreControlledSimpleThreadPool with a single
 * thread, and checks runNextJobInExcessiveThread. While the pool thread is held by a waiting job,
 * a successful callback lets the next job run in a thread whose name starts with NT-. A failing
 * callback makes the future report a failure, and the job then waits for the pool thread.
 */
package com.lordeTia.quartz.excess_thread;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.quartz.QuartzTestSupport.RecordingJob;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

class SemaphoreControlledSimpleThreadPoolTest {

	private static final JobKey JOB = JobKey.jobKey("job");
	/**
	 * Job data carrying the wait key, which makes RecordingJob block on its gate.
	 */
	private static final JobDataMap WAIT = new JobDataMap(Map.of("wait", "yes"));

	@Test
	void nextJobRunsInAnExcessThreadOnRequest() throws Exception {
		final Properties properties = new Properties();
		// A unique instance name keeps this scheduler apart from others in the JVM.
		properties.setProperty("org.quartz.scheduler.instanceName", "pool-" + UUID.randomUUID());
		properties.setProperty("org.quartz.threadPool.class", SemaphoreControlledSimpleThreadPool.class.getName());
		properties.setProperty("org.quartz.threadPool.threadCount", "1");
		final Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
		scheduler.addJob(JobBuilder.newJob(RecordingJob.class).withIdentity(JOB).storeDurably().build(), true);
		RecordingJob.THREADS.clear();
		try {
			scheduler.start();
			scheduler.triggerJob(JOB);
			// The first run reveals the name of the single pool thread, which later runs are
			// compared with.
			final String poolThread = RecordingJob.THREADS.poll(20, SECONDS);
			assertFalse(poolThread.startsWith("NT-"), poolThread);

			// The pool thread is busy: the next job runs in an extra thread, the future succeeds.
			occupyPoolThread(scheduler, poolThread);
			scheduler.triggerJob(JOB);
			final Future<ExcessThreadResult> success =
					SemaphoreControlledSimpleThreadPoolHolder.getPool().runNextJobInExcessiveThread(() -> { });
			assertTrue(RecordingJob.THREADS.poll(20, SECONDS).startsWith("NT-"));
			assertEquals(ResponseCode.SUCCESS, success.get(20, SECONDS).getResponseCode());
			// Releases the held pool job so the next block starts with the pool thread free.
			RecordingJob.gate.countDown();

			// A failing callback: the future fails and the next job waits for the pool thread.
			occupyPoolThread(scheduler, poolThread);
			scheduler.triggerJob(JOB);
			final Future<ExcessThreadResult> failure = SemaphoreControlledSimpleThreadPoolHolder.getPool()
					.runNextJobInExcessiveThread(() -> { throw new IllegalStateException("refused"); });
			assertEquals(ResponseCode.FAILED_TO_EXECUTE_A_TASK_IN_A_NEW_THREAD, failure.get(20, SECONDS).getResponseCode());
			RecordingJob.gate.countDown();
			// Once the gate opens, the queued job runs on the pool thread rather than in an extra
			// one.
			assertEquals(poolThread, RecordingJob.THREADS.poll(20, SECONDS));
		} finally {
			// Opening the gate again ensures no job stays blocked, so shutdown(true), which waits
			// for running jobs, can return.
			RecordingJob.gate.countDown();
			scheduler.shutdown(true);
		}
		// After shutdown, the holder no longer hands out a pool.
		assertThrows(IllegalArgumentException.class, SemaphoreControlledSimpleThreadPoolHolder::getPool);
	}

	private static void occupyPoolThread(final Scheduler scheduler, final String poolThread) throws Exception {
		// A fresh latch is needed because the previous one has already been counted down to zero.
		RecordingJob.gate = new CountDownLatch(1);
		scheduler.triggerJob(JOB, WAIT);
		assertEquals(poolThread, RecordingJob.THREADS.poll(20, SECONDS));
	}
}
