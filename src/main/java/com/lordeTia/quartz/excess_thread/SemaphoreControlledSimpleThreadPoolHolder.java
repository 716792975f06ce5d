package com.lordeTia.quartz.excess_thread;

import org.springframework.util.Assert;

/**
 * A holder for a {@link SemaphoreControlledSimpleThreadPool} thread pool instance,
 * which can be used when the pool cannot be injected. The pool will be set on
 * initialization.
 */
public class SemaphoreControlledSimpleThreadPoolHolder {

	/**
	 * Volatile so a pool set during initialize, or cleared on shutdown, is seen by threads reading
	 * it.
	 */
	private volatile static SemaphoreControlledSimpleThreadPool pool;

	private SemaphoreControlledSimpleThreadPoolHolder() { }

	public static SemaphoreControlledSimpleThreadPool getPool() {
		// Throws IllegalArgumentException before initialize and after shutdown, when no pool is
		// set.
		Assert.notNull(pool, "Thread pool not found. Thread pool had not been " +
				"initialized or is shutdown.");
		return pool;
	}

	public static void setPool(SemaphoreControlledSimpleThreadPool pool) {
		SemaphoreControlledSimpleThreadPoolHolder.pool = pool;
	}

}
