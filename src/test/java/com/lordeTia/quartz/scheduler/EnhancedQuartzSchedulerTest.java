/*
 * Runs the scheduler wrapper against one clustered, H2-backed Quartz store that is built once
 * before all tests and destroyed after them, so every test shares the same scheduler and its
 * stored jobs. Each test uses its own job group so jobs left by other tests don't clash. Tests
 * that fire jobs call start and watch RecordingJob, either through its EXECUTED queue or by
 * holding a fresh gate latch. The waiting test calls standby first so its triggers stay stored. A
 * refused delegated call is expected to surface as the unchecked QuartzSchedulerException.
 */
package com.lordeTia.quartz.scheduler;

import static com.lordeTia.quartz.QuartzTestSupport.h2;
import static com.lordeTia.quartz.QuartzTestSupport.schedulerBean;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.quartz.QuartzSchedulerException;
import com.lordeTia.quartz.QuartzTestSupport.RecordingJob;
import com.lordeTia.quartz.priority.PriorityJdbcDelegate;
import com.lordeTia.quartz.state.JobStoreAndPriorityAwareStdSchedulerFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.jdbcjobstore.SchedulerStateRecord;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

class EnhancedQuartzSchedulerTest {

    /** Holds fewer connections than the state records test asks for, so a connection that isn't returned shows. */
    private static JdbcConnectionPool pool;
    /**
     * Owns the scheduler's lifecycle, so destroy in the shutdown method stops the scheduler that
     * all tests share.
     */
    private static SchedulerFactoryBean bean;
    private static EnhancedQuartzScheduler scheduler;

    @BeforeAll
    static void createScheduler() throws Exception {
        // The four-connection cap keeps a connection that a call never returns from going
        // unnoticed.
        pool = JdbcConnectionPool.create((JdbcDataSource) h2(null));
        pool.setMaxConnections(4);
        // Clustering with an AUTO instance id is what makes the store keep a state record under a
        // generated id, which the state records test compares with the scheduler's own id.
        bean = schedulerBean(JobStoreAndPriorityAwareStdSchedulerFactory.class, pool, PriorityJdbcDelegate.class.getName(),
                "org.quartz.jobStore.isClustered", "true", "org.quartz.scheduler.instanceId", "AUTO");
        // The casting factory hands back the bean's own object, and
        // schedulerBeanIsAnEnhancedQuartzScheduler checks it is the same instance rather than a
        // wrapper.
        scheduler = new EnhancedQuartzSchedulerCastingFactoryBean(bean.getObject()).getObject();
    }

    @AfterAll
    static void shutdown() throws Exception {
        // A latch with count zero never blocks an await, so any job that awaits the gate can
        // finish before destroy stops the scheduler.
        RecordingJob.gate = new CountDownLatch(0);
        bean.destroy();
        pool.dispose();
    }

    @Test
    void schedulerBeanIsAnEnhancedQuartzScheduler() throws Exception {
        assertInstanceOf(EnhancedQuartzScheduler.class, bean.getObject());
        assertSame(bean.getObject(), scheduler);
    }

    @Test
    void triggerJobFiresStoredJobAtOnceWithDataAndPriority() throws Exception {
        final JobKey jobKey = addDurableJob("triggered", "trigger");
        // Clearing first makes the poll below return this test's execution, not one queued by an
        // earlier test.
        RecordingJob.EXECUTED.clear();
        scheduler.start();
        scheduler.triggerJob(jobKey, new JobDataMap(Map.of("answer", "42")), "now", 8);

        // poll returns null after 20 seconds without an execution, and the next line then fails
        // the test with a NullPointerException.
        final JobExecutionContext context = RecordingJob.EXECUTED.poll(20, SECONDS);
        assertEquals(jobKey, context.getJobDetail().getKey());
        assertEquals("42", context.getMergedJobDataMap().getString("answer"));
        // Shows that the priority argument of 8 ends up on the trigger that fired.
        assertEquals(8, context.getTrigger().getPriority());
    }

    @Test
    void isJobRunningWhileTheJobExecutes() throws Exception {
        final JobKey jobKey = addDurableJob("running", "running");
        RecordingJob.gate = new CountDownLatch(1);
        scheduler.start();
        // A null priority is accepted.
        scheduler.triggerJob(jobKey, new JobDataMap(Map.of("wait", "yes")), "now", null);
        // isJobRunning takes only the job name, so no other test may use the name "running".
        awaitTrue(() -> scheduler.isJobRunning("running"));
        RecordingJob.gate.countDown();
        awaitTrue(() -> !scheduler.isJobRunning("running"));
    }

    @Test
    void isJobWaitingForOverdueTriggerOnly() {
        // In standby no trigger fires, so the overdue trigger stays in the store and is counted as
        // waiting.
        scheduler.standby();
        final JobKey overdue = JobKey.jobKey("overdue", "waiting");
        final JobKey future = JobKey.jobKey("future", "waiting");
        // Starts one second in the past, so it is already due. The next trigger starts 3,600,000
        // ms, one hour, ahead.
        scheduler.scheduleJob(JobBuilder.newJob(RecordingJob.class).withIdentity(overdue).build(),
                TriggerBuilder.newTrigger().startAt(new Date(System.currentTimeMillis() - 1000)).build());
        scheduler.scheduleJob(JobBuilder.newJob(RecordingJob.class).withIdentity(future).build(),
                TriggerBuilder.newTrigger().startAt(new Date(System.currentTimeMillis() + 3_600_000)).build());

        assertTrue(scheduler.isJobWaiting(overdue));
        assertFalse(scheduler.isJobWaiting(future));
    }

    @Test
    void deleteJobSafelyRemovesExistingJobAndPassesOverMissingOne() {
        final JobKey jobKey = addDurableJob("deleted", "delete");
        scheduler.deleteJobSafely(jobKey);
        assertFalse(scheduler.checkExists(jobKey));
        // A key that was never stored must pass without an exception.
        scheduler.deleteJobSafely(JobKey.jobKey("missing", "delete"));
    }

    @Test
    void getAllJobKeysListsJobsOfAllGroups() {
        // Same job name in two groups, so the listing must walk every group, not one default
        // group.
        final JobKey first = addDurableJob("listed", "list-a");
        final JobKey second = addDurableJob("listed", "list-b");
        // containsAll, not equals, because jobs added by other tests are also in the shared store.
        assertTrue(scheduler.getAllJobKeys().containsAll(List.of(first, second)));
    }

    @Test
    void getStateRecordsOfAllSchedulersListsThisInstance() {
        scheduler.start();
        // Five calls plus the asserted one make six, more than the pool's four connections, so the
        // last call only returns if each earlier call gave its connection back.
        for (int call = 0; call < 5; call++) {
            scheduler.getStateRecordsOfAllSchedulers();
        }
        final List<SchedulerStateRecord> records = scheduler.getStateRecordsOfAllSchedulers();
        assertEquals(1, records.size());
        assertEquals(scheduler.getSchedulerInstanceId(), records.get(0).getSchedulerInstanceId());
        // 7500 ms is Quartz's default cluster check-in interval.
        assertEquals(7500L, records.get(0).getCheckinInterval());
    }

    @Test
    void refusedDelegatedCallThrowsUncheckedWithTheSchedulerExceptionAsCause() {
        final QuartzSchedulerException e = assertThrows(QuartzSchedulerException.class,
                () -> scheduler.scheduleJob(TriggerBuilder.newTrigger().forJob("absent", "refused").build()));
        assertInstanceOf(SchedulerException.class, e.getCause());
    }

    private static JobKey addDurableJob(final String name, final String group) {
        final JobKey jobKey = JobKey.jobKey(name, group);
        // storeDurably is needed because Quartz rejects adding a non-durable job that has no
        // trigger. Passing true replaces a job with the same key instead of failing.
        scheduler.addJob(JobBuilder.newJob(RecordingJob.class).withIdentity(jobKey).storeDurably().build(), true);
        return jobKey;
    }

    /**
     * Checks the condition every 50 ms and fails the test with "timed out" once 20 seconds have
     * passed.
     */
    private static void awaitTrue(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
