package com.lordeTia.quartz;

/**
 * Unchecked failure of a scheduler call; the cause is usually the Quartz SchedulerException.
 */
public class QuartzSchedulerException extends RuntimeException {

    public QuartzSchedulerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
