/*
 * Wraps a Quartz Scheduler and forwards each Scheduler method to it. Apart from the wrapped
 * scheduler, it holds no state. Most methods hand their call, as a lambda or method reference, to
 * one of two private unchecked helpers. The helper runs the call and turns a checked
 * SchedulerException into the unchecked QuartzSchedulerException, keeping the original as the
 * cause. The two bulk scheduleJob(s) methods, addCalendar and both interrupt methods instead call
 * the wrapped scheduler directly, so its checked exception reaches the caller unchanged. The class
 * is abstract, and subclasses reach the wrapped instance through the protected field.
 */
package com.lordeTia.quartz.scheduler;

import com.lordeTia.quartz.QuartzSchedulerException;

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
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.JobFactory;

/**
 * Delegates every {@link Scheduler} method to the decorated scheduler. A SchedulerException is
 * rethrown as {@link QuartzSchedulerException}, except by the methods that
 * {@link EnhancedQuartzScheduler} declares with throws.
 */
public abstract class QuartzSchedulerDecorator implements Scheduler {

    /**
     * The wrapped scheduler that every method forwards to; it is set once in the constructor and
     * never replaced.
     */
    protected final Scheduler scheduler;

    /**
     * The argument is stored as given with no null check, so a null scheduler shows up only as a
     * NullPointerException on the first forwarded call.
     */
    protected QuartzSchedulerDecorator(final Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * A call that returns a value and may throw the checked SchedulerException, which a plain
     * Supplier could not declare.
     */
    private interface SchedulerCall<T> {
        T call() throws SchedulerException;
    }

    /**
     * The void counterpart, so that void scheduler methods such as start or pauseAll can be passed
     * as method references.
     */
    private interface VoidSchedulerCall {
        void call() throws SchedulerException;
    }

    /**
     * Runs the call once and returns its result. Only SchedulerException and its subclasses are
     * caught, so runtime exceptions from the wrapped scheduler pass through unwrapped.
     */
    private static <T> T unchecked(final SchedulerCall<T> call) {
        try {
            return call.call();
        } catch (final SchedulerException e) {
            // The new message is the fixed prefix followed by the cause's message; a null cause
            // message is appended as the text null.
            throw new QuartzSchedulerException("Quartz scheduler call failed: " + e.getMessage(), e);
        }
    }

    /**
     * Adapts a void call to the value-returning form, so both overloads share one catch and one
     * wrapping rule.
     */
    private static void unchecked(final VoidSchedulerCall call) {
        unchecked(() -> {
            call.call();
            // The null result is discarded by the caller; it exists only to satisfy the generic
            // return type.
            return null;
        });
    }

    @Override
    public String getSchedulerName() {
        return unchecked(scheduler::getSchedulerName);
    }

    @Override
    public String getSchedulerInstanceId() {
        return unchecked(scheduler::getSchedulerInstanceId);
    }

    @Override
    public SchedulerContext getContext() {
        return unchecked(scheduler::getContext);
    }

    @Override
    public void start() {
        // start has a single overload, so the method reference resolves to the void helper without
        // a cast.
        unchecked(scheduler::start);
    }

    @Override
    public void startDelayed(final int seconds) {
        unchecked(() -> scheduler.startDelayed(seconds));
    }

    @Override
    public boolean isStarted() {
        return unchecked(scheduler::isStarted);
    }

    @Override
    public void standby() {
        unchecked(scheduler::standby);
    }

    @Override
    public boolean isInStandbyMode() {
        return unchecked(scheduler::isInStandbyMode);
    }

    @Override
    public void shutdown() {
        // Scheduler has two shutdown overloads, which makes the bare method reference inexact. The
        // cast selects the void helper together with the no-argument shutdown.
        unchecked((VoidSchedulerCall) scheduler::shutdown);
    }

    @Override
    public void shutdown(final boolean waitForJobsToComplete) {
        // The flag is captured by the lambda and passed on unchanged; with true, the wrapped
        // scheduler's shutdown waits for running jobs.
        unchecked(() -> scheduler.shutdown(waitForJobsToComplete));
    }

    @Override
    public boolean isShutdown() {
        return unchecked(scheduler::isShutdown);
    }

    @Override
    public SchedulerMetaData getMetaData() {
        return unchecked(scheduler::getMetaData);
    }

    @Override
    public List<JobExecutionContext> getCurrentlyExecutingJobs() {
        return unchecked(scheduler::getCurrentlyExecutingJobs);
    }

    @Override
    public void setJobFactory(final JobFactory factory) {
        unchecked(() -> scheduler.setJobFactory(factory));
    }

    @Override
    public ListenerManager getListenerManager() {
        return unchecked(scheduler::getListenerManager);
    }

    @Override
    public Date scheduleJob(final JobDetail jobDetail, final Trigger trigger) {
        return unchecked(() -> scheduler.scheduleJob(jobDetail, trigger));
    }

    @Override
    public Date scheduleJob(final Trigger trigger) {
        return unchecked(() -> scheduler.scheduleJob(trigger));
    }

    /**
     * Unlike most methods here, this one declares SchedulerException and forwards without the
     * helper, so callers must handle the checked exception themselves.
     */
    @Override
    public void scheduleJobs(final Map<JobDetail, Set<? extends Trigger>> triggersAndJobs, final boolean replace)
            throws SchedulerException {
        scheduler.scheduleJobs(triggersAndJobs, replace);
    }

    /**
     * Same pass-through as scheduleJobs: a failure reaches the caller as the original
     * SchedulerException, not as QuartzSchedulerException.
     */
    @Override
    public void scheduleJob(final JobDetail jobDetail, final Set<? extends Trigger> triggersForJob, final boolean replace)
            throws SchedulerException {
        scheduler.scheduleJob(jobDetail, triggersForJob, replace);
    }

    @Override
    public boolean unscheduleJob(final TriggerKey triggerKey) {
        return unchecked(() -> scheduler.unscheduleJob(triggerKey));
    }

    @Override
    public boolean unscheduleJobs(final List<TriggerKey> triggerKeys) {
        return unchecked(() -> scheduler.unscheduleJobs(triggerKeys));
    }

    @Override
    public Date rescheduleJob(final TriggerKey triggerKey, final Trigger newTrigger) {
        return unchecked(() -> scheduler.rescheduleJob(triggerKey, newTrigger));
    }

    @Override
    public void addJob(final JobDetail jobDetail, final boolean replace) {
        unchecked(() -> scheduler.addJob(jobDetail, replace));
    }

    @Override
    public void addJob(final JobDetail jobDetail, final boolean replace, final boolean storeNonDurableWhileAwaitingScheduling) {
        unchecked(() -> scheduler.addJob(jobDetail, replace, storeNonDurableWhileAwaitingScheduling));
    }

    @Override
    public boolean deleteJob(final JobKey jobKey) {
        return unchecked(() -> scheduler.deleteJob(jobKey));
    }

    @Override
    public boolean deleteJobs(final List<JobKey> jobKeys) {
        return unchecked(() -> scheduler.deleteJobs(jobKeys));
    }

    @Override
    public void triggerJob(final JobKey jobKey) {
        unchecked(() -> scheduler.triggerJob(jobKey));
    }

    @Override
    public void triggerJob(final JobKey jobKey, final JobDataMap data) {
        unchecked(() -> scheduler.triggerJob(jobKey, data));
    }

    @Override
    public void pauseJob(final JobKey jobKey) {
        unchecked(() -> scheduler.pauseJob(jobKey));
    }

    @Override
    public void pauseJobs(final GroupMatcher<JobKey> matcher) {
        unchecked(() -> scheduler.pauseJobs(matcher));
    }

    @Override
    public void pauseTrigger(final TriggerKey triggerKey) {
        unchecked(() -> scheduler.pauseTrigger(triggerKey));
    }

    @Override
    public void pauseTriggers(final GroupMatcher<TriggerKey> matcher) {
        unchecked(() -> scheduler.pauseTriggers(matcher));
    }

    @Override
    public void resumeJob(final JobKey jobKey) {
        unchecked(() -> scheduler.resumeJob(jobKey));
    }

    @Override
    public void resumeJobs(final GroupMatcher<JobKey> matcher) {
        unchecked(() -> scheduler.resumeJobs(matcher));
    }

    @Override
    public void resumeTrigger(final TriggerKey triggerKey) {
        unchecked(() -> scheduler.resumeTrigger(triggerKey));
    }

    @Override
    public void resumeTriggers(final GroupMatcher<TriggerKey> matcher) {
        unchecked(() -> scheduler.resumeTriggers(matcher));
    }

    @Override
    public void pauseAll() {
        unchecked(scheduler::pauseAll);
    }

    @Override
    public void resumeAll() {
        unchecked(scheduler::resumeAll);
    }

    @Override
    public List<String> getJobGroupNames() {
        return unchecked(scheduler::getJobGroupNames);
    }

    @Override
    public Set<JobKey> getJobKeys(final GroupMatcher<JobKey> matcher) {
        return unchecked(() -> scheduler.getJobKeys(matcher));
    }

    @Override
    public List<? extends Trigger> getTriggersOfJob(final JobKey jobKey) {
        return unchecked(() -> scheduler.getTriggersOfJob(jobKey));
    }

    @Override
    public List<String> getTriggerGroupNames() {
        return unchecked(scheduler::getTriggerGroupNames);
    }

    @Override
    public Set<TriggerKey> getTriggerKeys(final GroupMatcher<TriggerKey> matcher) {
        return unchecked(() -> scheduler.getTriggerKeys(matcher));
    }

    @Override
    public Set<String> getPausedTriggerGroups() {
        return unchecked(scheduler::getPausedTriggerGroups);
    }

    @Override
    public JobDetail getJobDetail(final JobKey jobKey) {
        return unchecked(() -> scheduler.getJobDetail(jobKey));
    }

    @Override
    public Trigger getTrigger(final TriggerKey triggerKey) {
        return unchecked(() -> scheduler.getTrigger(triggerKey));
    }

    @Override
    public Trigger.TriggerState getTriggerState(final TriggerKey triggerKey) {
        return unchecked(() -> scheduler.getTriggerState(triggerKey));
    }

    @Override
    public void resetTriggerFromErrorState(final TriggerKey triggerKey) {
        unchecked(() -> scheduler.resetTriggerFromErrorState(triggerKey));
    }

    /**
     * Also declares SchedulerException and passes it on directly, forwarding replace and
     * updateTriggers unchanged.
     */
    @Override
    public void addCalendar(final String calName, final Calendar calendar, final boolean replace, final boolean updateTriggers)
            throws SchedulerException {
        scheduler.addCalendar(calName, calendar, replace, updateTriggers);
    }

    @Override
    public boolean deleteCalendar(final String calName) {
        return unchecked(() -> scheduler.deleteCalendar(calName));
    }

    @Override
    public Calendar getCalendar(final String calName) {
        return unchecked(() -> scheduler.getCalendar(calName));
    }

    @Override
    public List<String> getCalendarNames() {
        return unchecked(scheduler::getCalendarNames);
    }

    /**
     * UnableToInterruptJobException is a subclass of SchedulerException. It is still thrown
     * through unwrapped, because this method does not use the helper.
     */
    @Override
    public boolean interrupt(final JobKey jobKey) throws UnableToInterruptJobException {
        return scheduler.interrupt(jobKey);
    }

    /**
     * Same as the JobKey variant, except that the running execution is named by its fire instance
     * id.
     */
    @Override
    public boolean interrupt(final String fireInstanceId) throws UnableToInterruptJobException {
        return scheduler.interrupt(fireInstanceId);
    }

    /**
     * The checkExists overloads differ only in key type; each lambda's parameter type selects the
     * matching overload on the wrapped scheduler.
     */
    @Override
    public boolean checkExists(final JobKey jobKey) {
        return unchecked(() -> scheduler.checkExists(jobKey));
    }

    @Override
    public boolean checkExists(final TriggerKey triggerKey) {
        return unchecked(() -> scheduler.checkExists(triggerKey));
    }

    /**
     * Wrapped like the other void calls, so a failure while clearing surfaces as
     * QuartzSchedulerException.
     */
    @Override
    public void clear() {
        unchecked(scheduler::clear);
    }
}
