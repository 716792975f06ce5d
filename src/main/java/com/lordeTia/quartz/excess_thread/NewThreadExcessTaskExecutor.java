package com.lordeTia.quartz.excess_thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link ExcessTaskExecutor} which starts a
 * new thread for each task request.
 */
public class NewThreadExcessTaskExecutor implements ExcessTaskExecutor {

	private static final String THREAD_NAME_PATTERN = "NT-%s";
	long counter = 0;
	/**
	 * Threads add themselves from the caller and remove themselves from their own thread.
	 * Iteration must hold the list's lock, as requestShutdown does.
	 */
	private final List<Thread> threads = Collections.synchronizedList(new ArrayList<>(1));

	@Override
	public void execute(Runnable task) {
		NewThreadCallback wrappedTask = new NewThreadCallback(task);
		// Names cycle through NT-1 to NT-99, then NT-0, so they repeat every 100 tasks. For
		// example, counter 100 gives "NT-0".
		Thread thread = new Thread(wrappedTask, String.format(THREAD_NAME_PATTERN, ++counter % 100));
		// Bound before start so the callback removes exactly this thread when it ends.
		wrappedTask.setThread(thread);
		// Listed before start(), so a task that ends at once cannot try to remove itself before it
		// is listed.
		threads.add(thread);
		thread.start();
	}

	@Override
	public int requestShutdown() {
		// Shutdown the threads
		synchronized(threads) {
			for (Thread thread : threads) {
				// Only interrupts. Tasks that ignore interruption keep running and stay counted.
				thread.interrupt();
			}
			return threads.size();
		}
	}

	@Override
	public int runningThreadsCount() {
		return threads.size();
	}

	/**
	 * Runnable which removes its thread from the threads list when the thread finishes.
	 */
	private class NewThreadCallback extends TaskWrapper {

		private final Logger logger = LoggerFactory.getLogger(getClass());
		private Thread thread;

		public NewThreadCallback(Runnable task) {
			setTask(task);
		}

		public void setThread(Thread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			try {
				logger.info("Executing a synchronization in a new thread '{}'.", threadName);
				super.run();
			} finally {
				// The thread has finished executing - remove it from the
				// thread list
				threads.remove(thread);
				logger.info("Finished synchronization execution in a new thread '{}'.", threadName);
			}
		}

	}

	/**
	 * A {@link Runnable} which delegates to another {@link Runnable}, used
	 * for wrapping the defined task.
	 */
	public static class TaskWrapper implements Runnable {

		private Runnable task;

		@Override
		public void run() {
			if (task != null) {
				task.run();
			}
		}

		public Runnable getTask() {
			return task;
		}

		public void setTask(Runnable task) {
			this.task = task;
		}

	}

}
