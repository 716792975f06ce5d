package com.lordeTia.quartz.excess_thread;

/**
 * Interface of a component which can asynchronously execute a task which requires
 * simultaneous execution.
 */
public interface ExcessTaskExecutor {

	/**
	 * Triggers the task asynchronously.
	 *
	 * @param task task to be asynchronously executed
	 */
	public void execute(Runnable task);

	/**
	 * Attempts to stop running task threads.
	 *
	 * @return the count of currently running threads
	 */
	public int requestShutdown();

	/**
	 * Count of task threads still running; the same figure requestShutdown reports after
	 * interrupting them.
	 */
	public int runningThreadsCount();

}
