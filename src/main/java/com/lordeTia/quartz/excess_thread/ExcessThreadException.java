package com.lordeTia.quartz.excess_thread;

/**
 * An error occurring in an excess thread pool.
 *
 * For details see an attached message and a cause.
 */
public class ExcessThreadException extends RuntimeException {

	/**
	 * Unchecked, so it can leave Quartz thread pool methods that declare no checked exceptions.
	 */
	public ExcessThreadException(String message, Throwable cause) {
		super(message, cause);
	}

}
