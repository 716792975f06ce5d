package com.lordeTia.quartz.scheduler;

/**
 * A no-op implementation of {@link EnhancedQuartzScheduler} that does nothing.
 */
public class NoopEnhancedQuartzScheduler extends EnhancedQuartzSchedulerImpl {

    /**
     * Wraps a NoopQuartzScheduler and sets no job store.
     */
    public NoopEnhancedQuartzScheduler() {
        super(new NoopQuartzScheduler());
    }
}
