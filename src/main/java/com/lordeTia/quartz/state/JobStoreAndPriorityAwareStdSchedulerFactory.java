/*
 * Makes the scheduler factory use the state-reporting job store and, when that store is in place,
 * wraps each built scheduler so it can reach the store's cluster state records.
 */
package com.lordeTia.quartz.state;

import com.lordeTia.quartz.priority.PriorityAwareStdSchedulerFactory;
import com.lordeTia.quartz.scheduler.EnhancedQuartzSchedulerImpl;

import org.quartz.Scheduler;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;

public class JobStoreAndPriorityAwareStdSchedulerFactory extends PriorityAwareStdSchedulerFactory {

    @Override
    protected String getJobStoreClass(){
        return JobStoreAndPriorityAwareLocalDataSourceJobStore.class.getName();
    }

    @Override
    protected Scheduler instantiate(QuartzSchedulerResources rsrcs, QuartzScheduler qs){
        Scheduler scheduler = super.instantiate(rsrcs, qs);
        // Wraps only when the resources actually hold that store type; with any other job store,
        // the parent's scheduler is returned as is.
        if (rsrcs.getJobStore() instanceof JobStoreAndPriorityAwareLocalDataSourceJobStore){
            JobStoreAndPriorityAwareLocalDataSourceJobStore jobStore = (JobStoreAndPriorityAwareLocalDataSourceJobStore)rsrcs.getJobStore();
            scheduler = new EnhancedQuartzSchedulerImpl(scheduler, jobStore);
        }
        return scheduler;
    }

}
