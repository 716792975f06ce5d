/*
 * Adds helper operations on top of a decorated Quartz Scheduler. The scheduler-backed helpers
 * query or schedule through the inherited scheduler and rethrow any checked SchedulerException as
 * the unchecked QuartzSchedulerException, keeping the original as cause. The running and waiting
 * checks look at currently executing contexts and at trigger next fire times, job listing walks
 * every job group, and immediate runs build a trigger with ImmediateTriggerFactory. Scheduler
 * state records are read from the job store given to the two-argument constructor rather than from
 * the scheduler.
 */
package com.lordeTia.quartz.scheduler;

import com.lordeTia.quartz.QuartzSchedulerException;
import com.lordeTia.quartz.state.JobStoreAndPriorityAwareLocalDataSourceJobStore;
import com.lordeTia.quartz.trigger.ImmediateTriggerFactory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.jdbcjobstore.SchedulerStateRecord;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class EnhancedQuartzSchedulerImpl extends QuartzSchedulerDecorator implements EnhancedQuartzScheduler {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Set only by the two-argument constructor; getStateRecordsOfAllSchedulers is the method that
     * reads it.
     */
    private JobStoreAndPriorityAwareLocalDataSourceJobStore jobStore;

    public EnhancedQuartzSchedulerImpl(final Scheduler decoratedScheduler) {
        super(decoratedScheduler);
    }

    public EnhancedQuartzSchedulerImpl(final Scheduler decoratedScheduler, final JobStoreAndPriorityAwareLocalDataSourceJobStore jobStore) {
        super(decoratedScheduler);
        this.jobStore = jobStore;
    }

    /**
     * @throws com.lordeTia.quartz.QuartzSchedulerException with a scheduler exception root cause if anything goes wrong while obtaining data from Quartz.
     */
    @Override
    public boolean isJobRunning(final String keyName) {
        try {
            for (final JobExecutionContext context : scheduler.getCurrentlyExecutingJobs()) {
                final String name = context.getJobDetail().getKey().getName();
                // Matches by job name only and ignores the group, so keyName "report" is true for
                // a running DEFAULT.report or nightly.report; a null keyName matches only a
                // context whose job name is null.
                if ((keyName == null && name == null) || (keyName != null && keyName.equals(name))) {
                    return true;
                }
            }
            return false;
        } catch (final SchedulerException e) {
            throw new QuartzSchedulerException(
                    "Could not determine if a job identified by keyName='" + keyName + "' is running or not.", e
            );
        }
    }

    /**
     * @throws com.lordeTia.quartz.QuartzSchedulerException with a scheduler exception root cause if anything goes wrong while obtaining data from Quartz.
     */
    @Override
    public boolean isJobWaiting(final JobKey jobKey) {
        // Fails fast with IllegalArgumentException from Spring's Assert before the scheduler is
        // queried.
        Assert.notNull(jobKey, "JobKey must not be null.");
        try {
            boolean isWaiting = false;
            final Date now = new Date();
            for (final Trigger trigger : scheduler.getTriggersOfJob(jobKey)) {
                // A trigger counts only if its next fire time is strictly before now; a trigger
                // with no next fire time is skipped, and a job without triggers yields false.
                if (trigger.getNextFireTime() != null && trigger.getNextFireTime().before(now)) {
                    isWaiting = true;
                    break;
                }
            }
            return isWaiting;
        } catch (final SchedulerException e) {
            throw new QuartzSchedulerException("Could not find out if a job '" + jobKey + "' is waiting.", e);
        }
    }

    /**
     * @throws com.lordeTia.quartz.QuartzSchedulerException with a scheduler exception root cause if anything goes wrong while obtaining data from Quartz.
     */
    @Override
    public void deleteJobSafely(final JobKey jobKey) {
        try {
            // Checking first means a missing job only produces a debug log; the existence check
            // and the delete are two separate scheduler calls.
            if (scheduler.checkExists(jobKey)) {
                logger.debug("Unscheduling Quartz job '{}'.", jobKey);
                scheduler.deleteJob(jobKey);
            } else {
                logger.debug("Not unscheduling Quartz job '{}' because it does not exist.", jobKey);
            }
        } catch (final SchedulerException e) {
            throw new QuartzSchedulerException("Failed to unschedule '" + jobKey + "' job", e);
        }
    }

    /**
     * @throws com.lordeTia.quartz.QuartzSchedulerException with a scheduler exception root cause if anything goes wrong while obtaining data from Quartz.
     */
    @Override
    public void triggerJob(
            final JobKey jobKey, final JobDataMap jobDataMap, final String triggerName, final Integer quartzPriority
    ) {
        // The trigger is built outside the try block, so anything thrown by the factory reaches
        // the caller unwrapped.
        final Trigger trigger = new ImmediateTriggerFactory().create(jobKey, jobDataMap, triggerName, quartzPriority);
        try {
            // Scheduling a trigger alone attaches it to the job named by its job key, which Quartz
            // requires to be already stored.
            scheduler.scheduleJob(trigger);
        } catch (final SchedulerException e) {
            throw new QuartzSchedulerException("Failed to schedule and immediately run a job: '" + jobKey + "'.", e);
        }
    }

    /**
     * @throws com.lordeTia.quartz.QuartzSchedulerException with a scheduler exception root cause if anything goes wrong while obtaining data from Quartz.
     */
    @Override
    public List<JobKey> getAllJobKeys() {
        final List<JobKey> jobKeys = new LinkedList<>();
        // Keys are gathered group by group; if any lookup fails, the keys collected so far are
        // dropped and only the wrapped exception reaches the caller.
        try {
            for (final String groupName : scheduler.getJobGroupNames()) {
                for (final JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
                    jobKeys.add(jobKey);
                }
            }
        } catch (final SchedulerException e) {
            throw new QuartzSchedulerException("Failed to get all jobs from scheduler.", e);
        }
        return jobKeys;
    }

    @Override
    public List<SchedulerStateRecord> getStateRecordsOfAllSchedulers() {
        // Goes straight to the job store instead of the decorated scheduler, returning what the
        // store reports for all schedulers rather than only this instance.
        return jobStore.getStateRecordsOfAllSchedulers();
    }

}
