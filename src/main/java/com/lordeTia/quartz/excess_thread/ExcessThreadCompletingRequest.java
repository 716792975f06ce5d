package com.lordeTia.quartz.excess_thread;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Runnable} which executes a delegating {@link #task} and completes
 * the {@link #future} when finished.
 */
public class ExcessThreadCompletingRequest implements Runnable {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * After completing the {@link #task} (either after success or after failure),
	 * a {@link ExcessThreadResult} is set as the future result object.
	 */
	private CompletableFuture<ExcessThreadResult> future;
	private Runnable task;
	/**
	 * Set only by run(); stays false until run() finishes the task without throwing an Exception.
	 */
	private boolean success = false;

	/**
	 * Creates a new runnable which completes the supplied {@link CompletableFuture}
	 * after executing the {@link Runnable} supplied
	 *
	 * @param future {@link CompletableFuture} of the {@link ExcessThreadResult} to
	 *               be completed after {@link #task} is executed
	 * @param task   {@link Runnable} to be executed
	 */
	public ExcessThreadCompletingRequest(CompletableFuture<ExcessThreadResult> future, Runnable task) {
		this.future = future;
		this.task = task;
  }

	@Override
	public void run() {
		ResponseCode responseCode = null;
		Exception exception = null;
		try {
			task.run();
			success = true;
			responseCode = ResponseCode.SUCCESS;
		} catch(Exception e) {
			// Only Exceptions are caught. An Error from the task skips this block and leaves
			// responseCode null.
			logger.info("Failed to execute a task in a new thread.", e);
			success = false;
			responseCode = ResponseCode.FAILED_TO_EXECUTE_A_TASK_IN_A_NEW_THREAD;
			exception = e;
		} finally {
			// Always completes, even when the task throws, so callers waiting on the future are
			// released. After an Error, the response code is null.
			future.complete(new ExcessThreadResult(responseCode, exception));
		}
	}

	/**
	 * @return <code>true</code> if the {@link #task} hasn't thrown any {@link Exception}s;
	 * <code>false</code> otherwise
	 */
	public boolean hasSucceeded() {
		return success;
	}

}
