/*
 * Exposes an existing Quartz Scheduler to Spring as an EnhancedQuartzScheduler by casting it, so
 * other beans can depend on the enhanced type.
 */
package com.lordeTia.quartz.scheduler;

import org.quartz.Scheduler;
import org.springframework.beans.factory.FactoryBean;

public class EnhancedQuartzSchedulerCastingFactoryBean implements FactoryBean<EnhancedQuartzScheduler> {

    private Scheduler scheduler;

    public EnhancedQuartzSchedulerCastingFactoryBean(final Scheduler scheduler) {
        this.scheduler = scheduler;
    }


    @Override
    public EnhancedQuartzScheduler getObject() throws Exception {
        // The cast throws ClassCastException when the wrapped scheduler does not implement
        // EnhancedQuartzScheduler.
        return (EnhancedQuartzScheduler) scheduler;
    }

    public Class<?> getObjectType() {
        return EnhancedQuartzScheduler.class;
    }
}
