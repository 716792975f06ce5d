package com.lordeTia.quartz.scheduler;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.Calendar;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ListenerManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.SchedulerStateRecord;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.JobFactory;

/**
 * EnhancedQuartzScheduler is an advanced subinterface of {@link Scheduler} that provides access to otherwise not available low level Quartz methods.
 * It does not handle awareness of the which node is the current Local one nor any specifics of a distributed cluster or virtual machine.
 */
public interface EnhancedQuartzScheduler extends Scheduler {

    /**
     * A readable name for passing true as a replace flag.
     */
    boolean REPLACE_EXISTING_JOB = true;

    /**
     * Discovers if the provided Job with the provided name is currently being executed.
     *
     * @param jobName 'The job name' in the quartz sense
     * @return True if it currently has at least one execution running, false otherwise
     */
    boolean isJobRunning(String jobName);

    /**
     * Discovers if provided Job is currently waiting to be executed. This means that there is a trigger linked to this job whose next fire time
     * has already passed.
     *
     * @param jobKey Job key that identifies the job which will be validated.
     * @return True if it is currently waiting to be executed, false otherwise
     */
    boolean isJobWaiting(JobKey jobKey);

    /**
     * Deletes a quartz job, but only if such job exists, otherwise it silently ignores the failure.
     * After all, either way, the job does not exist after execution of this method.
     *
     * @param jobKey Key that identifies the job that will be removed, if existing.
     */
    void deleteJobSafely(JobKey jobKey);

    /**
     * Creates and schedules a job to be executed immediately.
     *
     * @param jobKey job to invoke
     * @param data data to attach
     * @param triggerName unique once trigger for the job to invoke and attach to that job
     * @param priority priority of the created trigger
     */
    void triggerJob(JobKey jobKey, JobDataMap data, String triggerName, Integer priority);

    /**
     * Fetches the key for every single quartz job scheduled/triggered, it does not matter with what cron.
     * If a quartz job is stuck as scheduled but with no cron or trigger results will be incomplete.
     *
     * @return A list of every scheduled job in quartz
     */
    List<JobKey> getAllJobKeys();

    /**
     * Returns the state records of the jobs of all schedulers
     *
     * @return the state records of the jobs of all schedulers. Includes the information like the scheduler instance name and id, last checkin time, etc.
     */
    List<SchedulerStateRecord> getStateRecordsOfAllSchedulers();

    // QuartzScheduler/Scheduler methods below

    @Override
    String getSchedulerName();

    /**
     * These redeclarations drop the checked SchedulerException, so callers through this interface
     * need not catch it. Implementations must report failures unchecked.
     */
    @Override
    String getSchedulerInstanceId();

    @Override
    SchedulerContext getContext();

    /**
     * Initialize the scheduler and start it's threads for acquiring triggers and running them.
     */
    @Override
    void start();

    /**
     * Initialize the scheduler and start it's threads for acquiring triggers and running them.
     *
     * @param delayInSeconds Seconds to delay before starting the scheduler
     */
    @Override
    void startDelayed(int delayInSeconds);

    /**
     * Indicates that the scheduler was started. Also includes still in start delayed mode.
     *
     * @return True if has been started or in delaying mode to start, false otherwise
     */
    @Override
    boolean isStarted();

    /**
     * Stop delivering triggers to the threads, but does not stop the threads or prevents the scheduler from being started again.
     */
    @Override
    void standby();

    /**
     * Indicates that the scheduler has been paused through the {@link #standby()} method or was not started.
     *
     * @return {@code true} if in standby and nothing will be triggered, {@code false} if started and running
     */
    @Override
    boolean isInStandbyMode();

    /**
     * Shuts down the scheduler execution.
     */
    @Override
    void shutdown();

    /**
     * Shuts down the scheduler execution, wait for all jobs to finish execution or leave them running.
     */
    @Override
    void shutdown(boolean waitForJobsToComplete);

    /**
     * @return True if the scheduler is undeployed and unusable, false otherwise
     */
    @Override
    boolean isShutdown();

    @Override
    SchedulerMetaData getMetaData();

    /**
     * @return Every single job currently being executed
     */
    @Override
    List<JobExecutionContext> getCurrentlyExecutingJobs();

    /**
     * Replaces the factory used to create job instances for each execution.
     */
    @Override
    void setJobFactory(JobFactory factory);

    @Override
    ListenerManager getListenerManager();

    /**
     * Returns the first time the trigger will fire.
     */
    @Override
    Date scheduleJob(JobDetail job, Trigger trigger);

    /**
     * The trigger must reference a job that is already stored.
     */
    @Override
    Date scheduleJob(Trigger trigger);

    /**
     * Unlike most redeclarations here, this one keeps SchedulerException checked.
     */
    @Override
    void scheduleJobs(
            Map<JobDetail, Set<? extends Trigger>> triggersAndJobs, boolean replace
    ) throws SchedulerException;

    /**
     * Also keeps SchedulerException checked.
     */
    @Override
    void scheduleJob(
            JobDetail jobDetail, Set<? extends Trigger> triggersOfJob, boolean replace
    ) throws SchedulerException;

    /**
     * Returns false when no such trigger exists.
     */
    @Override
    boolean unscheduleJob(TriggerKey triggerKey);

    @Override
    boolean unscheduleJobs(List<TriggerKey> triggerKeys);

    /**
     * Returns null when the old trigger was not found.
     */
    @Override
    Date rescheduleJob(TriggerKey triggerKey, Trigger newTrigger);

    /**
     * Without replace, storing a job whose key already exists fails.
     */
    @Override
    void addJob(JobDetail jobDetail, boolean replace);

    @Override
    void addJob(
            JobDetail jobDetail, boolean replace, boolean storeNonDurableWhileAwaitingScheduling
    );

    /**
     * Removing a job also removes all of its triggers.
     */
    @Override
    boolean deleteJob(JobKey jobKey);

    @Override
    boolean deleteJobs(List<JobKey> jobKeys);

    /**
     * Fires the stored job once, right away.
     */
    @Override
    void triggerJob(JobKey jobKey);

    @Override
    void triggerJob(JobKey jobKey, JobDataMap data);

    @Override
    void pauseJob(JobKey jobKey);

    @Override
    void pauseJobs(GroupMatcher<JobKey> matcher);

    @Override
    void pauseTrigger(TriggerKey triggerKey);

    @Override
    void pauseTriggers(GroupMatcher<TriggerKey> matcher);

    @Override
    void resumeJob(JobKey jobKey);

    @Override
    void resumeJobs(GroupMatcher<JobKey> matcher);

    @Override
    void resumeTrigger(TriggerKey triggerKey);

    @Override
    void resumeTriggers(GroupMatcher<TriggerKey> matcher);

    @Override
    void pauseAll();

    @Override
    void resumeAll();

    @Override
    List<String> getJobGroupNames();

    @Override
    Set<JobKey> getJobKeys(GroupMatcher<JobKey> matcher);

    @Override
    List<? extends Trigger> getTriggersOfJob(JobKey jobKey);

    @Override
    List<String> getTriggerGroupNames();

    @Override
    Set<TriggerKey> getTriggerKeys(GroupMatcher<TriggerKey> matcher);

    @Override
    Set<String> getPausedTriggerGroups();

    @Override
    JobDetail getJobDetail(JobKey jobKey);

    @Override
    Trigger getTrigger(TriggerKey triggerKey);

    @Override
    Trigger.TriggerState getTriggerState(TriggerKey triggerKey);

    /**
     * Only affects triggers currently in ERROR state.
     */
    @Override
    void resetTriggerFromErrorState(TriggerKey triggerKey);

    /**
     * Keeps SchedulerException checked. With updateTriggers set, triggers using this calendar are
     * recomputed.
     */
    @Override
    void addCalendar(
            String calName, Calendar calendar, boolean replace, boolean updateTriggers
    ) throws SchedulerException;

    @Override
    boolean deleteCalendar(String calName);

    @Override
    Calendar getCalendar(String calName);

    @Override
    List<String> getCalendarNames();

    @Override
    boolean checkExists(JobKey jobKey);

    @Override
    boolean checkExists(TriggerKey triggerKey);

    /**
     * Removes every job, trigger and calendar.
     */
    @Override
    void clear();
}
