package com.lordeTia.quartz.excess_thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.quartz.SchedulerConfigException;
import org.quartz.simpl.SimpleThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension of the {@link SimpleThreadPool} which guards the pool threads
 * with a semaphore. Queued requests may make the next job run in an additional
 * thread outside of the pool, executed by an {@link ExcessTaskExecutor}.
 */
public class SemaphoreControlledSimpleThreadPool extends SimpleThreadPool {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Starts with no permits. setThreadCount adds one per pool thread, so permits track free pool
	 * threads.
	 */
	private Semaphore semaphore = new Semaphore(0);

	/**
	 * Requests to run the next job in an excess thread.
	 * Callbacks get notified about the result.
	 */
	private BlockingQueue<ExcessThreadCompletingRequest> excessThreadsRequests =
			new LinkedBlockingQueue<ExcessThreadCompletingRequest>();

	/**
	 * @see #blockForAvailableThreads()
	 */
	private boolean runNextJobInExcessiveThread = false;

	/**
	 * Excess threads executor.
	 */
	private ExcessTaskExecutor excessTaskExecutor = new NewThreadExcessTaskExecutor();

	/**
	 * {@link SimpleThreadPool} method caller.
	 */
	private SuperMethodCaller superMethodCaller = new SuperMethodCallerImpl();

	/**
	 * Waits until either a queued excess request runs successfully or a pool permit is free. The
	 * permit taken here goes back in finally, so runInThread can take it for the job. The result
	 * counts free permits plus queued requests plus the slot just found. For example, with 3 idle
	 * threads and no requests, 2 remain after the acquire, 2 + 0 + 1 = 3.
	 */
	@Override
	public int blockForAvailableThreads() {
		boolean acquired = false;
		try {
			do {

				// Remove any leftover runNextJobInExcessiveThread value when
				// calling the method is executed twice without running a job
				// in between
				runNextJobInExcessiveThread = false;

				// Check if there are excess thread pool requests
				if (excessThreadsRequests.size() > 0) {

					// Remove the request from the waiting list
					ExcessThreadCompletingRequest excessThreadRequest = excessThreadsRequests.poll();

					// Execute the excess request
					excessThreadRequest.run();

					// Check if the request was executed successfully
					if (excessThreadRequest.hasSucceeded()) {
						// A failed request does not end the wait. The loop moves on to the next
						// request or a permit.
						acquired = true;
						// Set a flag which will determine that the job will be
						// executed in an excess thread.
						runNextJobInExcessiveThread = true;

						logger.info("Next job is going to be executed in an " +
								"excessive thread.");
					}

				} else {

					// Wait at most 1s for a permit, then loop again, so that
					// excess requests added in the meantime are not blocked
					// by a waiting Semaphore.acquire().
					acquired = semaphore.tryAcquire(1, 1L, TimeUnit.SECONDS);
					if (acquired) {
						logger.debug("Acquired a permit thread pool semaphore.");
						// The superclass wait runs too, so the job proceeds only once a Quartz
						// pool thread is also idle.
						superMethodCaller.callSuperBlockForAvailableThreads();
					}
				}

			} while (!acquired);

			// Return the number of permits available in the pool
			return semaphore.availablePermits() + excessThreadsRequests.size() + 1;

		} catch (InterruptedException e) {
			throw new ExcessThreadException("Failed to wait for available "
					+ "threads.", e);
		 } finally {
			 if(acquired && !runNextJobInExcessiveThread) {
				 // Release a permit back to the semaphore, so that it can be
				 // acquired again by runInThread().
				 // No permit is taken when the next job runs in an excess thread,
				 // nor when the wait was interrupted before one was acquired.
				 semaphore.release(1);
			 }
       }
	}

	/**
	 * Matches last call of the {@link #blockForAvailableThreads()} to determine
	 * which thread pool is going to run the job.
	 */
	@Override
	public boolean runInThread(Runnable runnable) {

		// Determine which thread is expected to execute the task
		if (runNextJobInExcessiveThread) {
			// Execute in the excessive pool
			excessTaskExecutor.execute(runnable);
			// No pool thread or permit is used. The excess executor runs the job from here.
			return true;
		} else {
			// Acquire a permit; it is released by the SemaphoreReleasingTask
			// when the job finishes.
			try {
				// Blocks until the permit returned by blockForAvailableThreads, or one freed by a
				// finishing job, is available.
				semaphore.acquire(1);
			} catch (InterruptedException e) {
				throw new ExcessThreadException("Failed to acquire a semaphore!", e);
			}
			// Wrapped so the permit returns when the job ends, even if it throws.
			return superMethodCaller.callRunInThread(
					new SemaphoreReleasingTask(semaphore, runnable));
		}
	}

	@Override
	public void setThreadCount(int count) {
		// Permits are added, not set: each call adds count more to the semaphore.
		super.setThreadCount(count);

		// Add one permit to the semaphore for each pool thread.
		semaphore.release(count);
	}

	@Override
	public void initialize() throws SchedulerConfigException {
		super.initialize();

		// Make the pool available for others who cannot get it by DI
		SemaphoreControlledSimpleThreadPoolHolder.setPool(this);
	}

	@Override
	public void shutdown(boolean waitForJobsToComplete) {
		// Cleared first, so holder lookups fail from here on instead of reaching a stopping pool.
		SemaphoreControlledSimpleThreadPoolHolder.setPool(null);

		// Excess threads are only interrupted. This does not wait for them to finish.
		excessTaskExecutor.requestShutdown();

		super.shutdown(waitForJobsToComplete);
	}

	/**
	 * Queues a request. The callback runs in the thread that next calls blockForAvailableThreads,
	 * and its success makes the following job run in an excess thread. The future then completes
	 * with the result.
	 */
	public Future<ExcessThreadResult> runNextJobInExcessiveThread(Runnable callback) {
		CompletableFuture<ExcessThreadResult> future = new CompletableFuture<>();
		excessThreadsRequests.add(new ExcessThreadCompletingRequest(future, callback));
		return future;
	}

	/**
	 * Counts queued requests not yet consumed, not excess threads currently running.
	 */
	public int getAvailableExcessThreads() {
		return excessThreadsRequests.size();
	}

	/**
	 * Sets the {@link SuperMethodCaller} which is allowed to call super methods.
	 *
	 * @param superMethodCaller {@link SuperMethodCaller} to use
	 */
	public void setSuperMethodCaller(SuperMethodCaller superMethodCaller) {
		this.superMethodCaller = superMethodCaller;
	}

	/**
	 * Sets the {@link ExcessTaskExecutor} which will execute threads
	 * when simultaneous execution is requested.
	 *
	 * @param excessTaskExecutor thread executor
	 */
	public void setExcessTaskExecutor(ExcessTaskExecutor excessTaskExecutor) {
		this.excessTaskExecutor = excessTaskExecutor;
	}

	/**
	 * A Task which will release a permit on a supplied semaphore, when the
	 * task finishes.
	 */
	private static class SemaphoreReleasingTask implements Runnable {

		private Semaphore semaphore;
		private Runnable task;

		/**
		 * Constructs the task which releases a permit on the supplied
		 * semaphore, when the task finishes.
		 *
		 * @param semaphore {@link Semaphore} to release when the task finishes
		 * @param task 			task to be executed
		 */
		public SemaphoreReleasingTask(Semaphore semaphore, Runnable task) {
			this.semaphore = semaphore;
			this.task = task;
		}

		@Override
		public void run() {
			try {
				task.run();
			} finally {
				// Release a permit back to the semaphore
				semaphore.release(1);
			}
		}

	}

	/**
	 * Allows the implementer to run super methods.
	 */
	public interface SuperMethodCaller {

		public int callSuperBlockForAvailableThreads();
		public boolean callRunInThread(Runnable runnable);

	}

	/**
	 * Actual implementation of the {@link SuperMethodCaller}.
	 */
	private class SuperMethodCallerImpl implements SuperMethodCaller {

		@Override
		public int callSuperBlockForAvailableThreads() {
			// Qualified super call, because an inner class cannot reach the outer class's
			// superclass methods otherwise.
			return SemaphoreControlledSimpleThreadPool.super.
					blockForAvailableThreads();
		}

		@Override
		public boolean callRunInThread(Runnable runnable) {
			return SemaphoreControlledSimpleThreadPool.super.runInThread(runnable);
		}

	}

}
