/*
 * Tests the priority-aware JDBC delegates in two ways. One starts real schedulers and records the
 * order in which RecordingJob runs. The other inserts Quartz rows by hand and calls
 * selectTriggerToAcquire on a delegate directly. Both use the same five jobs, which must come out
 * in EXPECTED_ORDER, and the direct tests also check which triggers of non-concurrent jobs get
 * blocked. The MSSQL and Oracle cases run on H2 in the matching compatibility mode, while the
 * PostgreSQL cases need a running server.
 */
package com.lordeTia.quartz.priority;

import static com.lordeTia.quartz.QuartzTestSupport.h2;
import static com.lordeTia.quartz.QuartzTestSupport.postgres;
import static com.lordeTia.quartz.QuartzTestSupport.schedulerBean;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.quartz.QuartzTestSupport.RecordingJob;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.jdbcjobstore.JobStoreSupport;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.quartz.simpl.RAMJobStore;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

class PriorityDelegatesTest {

    /** Priority first, then fire time, then the number after SyncId_, where text there counts as 0. */
    private static final List<String> EXPECTED_ORDER = List.of("high", "early", "SyncId_x", "SyncId_2", "SyncId_10");

    @Test
    void standardDelegateRunsJobsInPriorityOrderInThePriorityAwareStore() throws Exception {
        // jobStore.class names RAMJobStore, yet the check below expects the built scheduler to
        // report PriorityAwareLocalDataSourceJobStore as its store class.
        final SchedulerFactoryBean bean = schedulerBean(PriorityAwareStdSchedulerFactory.class, h2(null),
                PriorityJdbcDelegate.class.getName(), "org.quartz.jobStore.class", RAMJobStore.class.getName());
        assertEquals(PriorityAwareLocalDataSourceJobStore.class, bean.getObject().getMetaData().getJobStoreClass());
        assertRunOrder(bean);
    }

    @Test
    void postgreSqlDelegateRunsJobsInPriorityOrder() throws Exception {
        // Needs the PostgreSQL server that QuartzTestSupport.postgres connects to; the bean uses
        // the default store settings.
        assertRunOrder(schedulerBean(PriorityAwareStdSchedulerFactory.class, postgres(),
                PostgreSQLPriorityJdbcDelegate.class.getName()));
    }

    @Test
    void msSqlDelegateRunsJobsInPriorityOrderWithUpdateRowLocks() throws Exception {
        // Name, value pairs that make the bean clustered with an AUTO instance id; they are reused
        // for the second bean below.
        final String[] clustered = {"org.quartz.jobStore.isClustered", "true", "org.quartz.scheduler.instanceId", "AUTO"};
        final SchedulerFactoryBean bean = schedulerBean(PriorityAwareStdSchedulerFactory.class, h2("MSSQLServer"),
                MSSQLPriorityJdbcDelegate.class.getName(), clustered);
        // With nothing configured, the MSSQL delegate's store uses a lock query with UPDLOCK and
        // ROWLOCK hints instead of FOR UPDATE.
        assertEquals("SELECT * FROM {0}LOCKS WITH (UPDLOCK,ROWLOCK) WHERE SCHED_NAME = {1} AND LOCK_NAME = ?",
                jobStore(bean.getObject()).getSelectWithLockSQL());
        assertRunOrder(bean);

        final String configured = "SELECT * FROM {0}LOCKS WHERE SCHED_NAME = {1} AND LOCK_NAME = ? FOR UPDATE";
        // A selectWithLockSQL given in the properties must be kept as is. The clustered pairs
        // follow it because the varargs take name, value pairs.
        final SchedulerFactoryBean configuredBean = schedulerBean(PriorityAwareStdSchedulerFactory.class, h2("MSSQLServer"),
                MSSQLPriorityJdbcDelegate.class.getName(), "org.quartz.jobStore.selectWithLockSQL", configured,
                clustered[0], clustered[1], clustered[2], clustered[3]);
        try {
            assertEquals(configured, jobStore(configuredBean.getObject()).getSelectWithLockSQL());
        } finally {
            // assertRunOrder already destroyed the first bean; this one is never started but is
            // destroyed so its scheduler does not linger.
            configuredBean.destroy();
        }
    }

    @Test
    void oracleDelegateSelectsTriggersInPriorityOrder() throws Exception {
        try (Connection conn = h2("Oracle").getConnection()) {
            // All fire times lie between now - 60 s and now + 30 s, the window passed to
            // selectTriggerToAcquire, and the limit of 10 exceeds the five candidates.
            final long now = System.currentTimeMillis();
            insertJobWithTriggers(conn, "SyncId_10", false, 5, now - 5000);
            insertJobWithTriggers(conn, "SyncId_2", false, 5, now - 5000);
            insertJobWithTriggers(conn, "SyncId_x", false, 5, now - 5000);
            insertJobWithTriggers(conn, "early", false, 5, now - 8000);
            insertJobWithTriggers(conn, "high", false, 9, now - 3000);
            final List<TriggerKey> expected = new ArrayList<>();
            // Each job has one trigger, named after the job with 0 appended, in group G.
            EXPECTED_ORDER.forEach(jobName -> expected.add(TriggerKey.triggerKey(jobName + "0", "G")));
            // Traced order: high has priority 9 and comes first. The rest have priority 5, and
            // early fires at now - 8000, before the three at now - 5000. Those three are ordered
            // by the number after SyncId_, with x counting as 0, giving x, 2, 10; text order would
            // instead put 10 before 2.
            assertEquals(expected, initialized(new OraclePriorityJdbcDelegate())
                    .selectTriggerToAcquire(conn, now + 30_000, now - 60_000, 10));
        }
    }

    @Test
    void delegateSelectsOneTriggerPerJobAndBlocksTheOtherTriggersOfNonConcurrentJobs() throws Exception {
        assertBlocking(h2(null), new PriorityJdbcDelegate());
        assertBlocking(postgres(), new PostgreSQLPriorityJdbcDelegate());
    }

    /** A paused trigger of a non-concurrent job becomes PAUSED_BLOCKED, so it stays paused once the job ends. */
    private static void assertBlocking(final DataSource dataSource, final StdJDBCDelegate delegate) throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            final long now = System.currentTimeMillis();
            // serial is non-concurrent with three triggers and parallel is concurrent with two;
            // serial2 is then paused.
            insertJobWithTriggers(conn, "serial", true, 5, now - 4000, now - 2000, now - 1000);
            insertJobWithTriggers(conn, "parallel", false, 5, now - 3000, now - 1000);
            conn.createStatement().executeUpdate("UPDATE QRTZ_TRIGGERS SET TRIGGER_STATE = 'PAUSED' WHERE TRIGGER_NAME = 'serial2'");

            // Only the first-due trigger of each job is returned, even for the concurrent job. At
            // equal priority, serial0 at now - 4000 precedes parallel0 at now - 3000.
            assertEquals(List.of(TriggerKey.triggerKey("serial0", "G"), TriggerKey.triggerKey("parallel0", "G")),
                    initialized(delegate).selectTriggerToAcquire(conn, now + 30_000, now - 60_000, 10));

            final Map<String, String> states = new HashMap<>();
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT TRIGGER_NAME, TRIGGER_STATE FROM QRTZ_TRIGGERS")) {
                while (rs.next()) {
                    states.put(rs.getString(1), rs.getString(2));
                }
            }
            // Selecting serial0 blocks the other triggers of the non-concurrent job: the waiting
            // serial1 becomes BLOCKED and the paused serial2 PAUSED_BLOCKED. Both parallel
            // triggers stay WAITING.
            assertEquals(Map.of("serial0", "WAITING", "serial1", "BLOCKED", "serial2", "PAUSED_BLOCKED",
                    "parallel0", "WAITING", "parallel1", "WAITING"), states);
        }
    }

    private static void assertRunOrder(final SchedulerFactoryBean bean) throws Exception {
        final Scheduler scheduler = bean.getObject();
        // All five triggers are due before start, and the single worker thread runs them one at a
        // time, so the order in EXECUTED reflects the store's choice of the next trigger.
        final long now = System.currentTimeMillis();
        schedule(scheduler, "SyncId_10", 5, now - 5000);
        schedule(scheduler, "SyncId_2", 5, now - 5000);
        schedule(scheduler, "SyncId_x", 5, now - 5000);
        schedule(scheduler, "early", 5, now - 8000);
        schedule(scheduler, "high", 9, now - 3000);
        RecordingJob.EXECUTED.clear();
        try {
            scheduler.start();
            final List<String> order = new ArrayList<>();
            for (int i = 0; i < EXPECTED_ORDER.size(); i++) {
                // poll returns null after 20 seconds without a run, which fails the test with a
                // NullPointerException.
                order.add(RecordingJob.EXECUTED.poll(20, SECONDS).getJobDetail().getKey().getName());
            }
            assertEquals(EXPECTED_ORDER, order);
        } finally {
            // destroy shuts the scheduler down even when the order check fails.
            bean.destroy();
        }
    }

    private static void schedule(final Scheduler scheduler, final String jobName, final int priority, final long startTime)
            throws Exception {
        scheduler.scheduleJob(JobBuilder.newJob(RecordingJob.class).withIdentity(jobName).build(),
                TriggerBuilder.newTrigger().withPriority(priority).startAt(new Date(startTime)).build());
    }

    private static JobStoreSupport jobStore(final Scheduler scheduler) throws Exception {
        // The Scheduler interface does not expose the job store, so reflection reads the private
        // sched field of StdScheduler and then the resources field of QuartzScheduler. This
        // assumes the bean returns a StdScheduler whose store is a JobStoreSupport.
        final Field sched = StdScheduler.class.getDeclaredField("sched");
        sched.setAccessible(true);
        final Field resources = QuartzScheduler.class.getDeclaredField("resources");
        resources.setAccessible(true);
        return (JobStoreSupport) ((QuartzSchedulerResources) resources.get(sched.get(scheduler))).getJobStore();
    }

    private static <D extends StdJDBCDelegate> D initialized(final D delegate) throws Exception {
        // The scheduler name direct and table prefix QRTZ_ match the rows that
        // insertJobWithTriggers writes, so the delegate's queries find them.
        delegate.initialize(LoggerFactory.getLogger(delegate.getClass()), "QRTZ_", "direct", "instance", null, false, null);
        return delegate;
    }

    /** Rows as the store writes them: the triggers are named jobName0, jobName1, ... */
    private static void insertJobWithTriggers(final Connection conn, final String jobName, final boolean nonConcurrent,
            final int priority, final long... fireTimes) throws Exception {
        // IS_NONCONCURRENT is the column the blocking test relies on to mark a job non-concurrent.
        insert(conn, "INSERT INTO QRTZ_JOB_DETAILS (SCHED_NAME, JOB_NAME, JOB_GROUP, JOB_CLASS_NAME, IS_DURABLE, "
                + "IS_NONCONCURRENT, IS_UPDATE_DATA, REQUESTS_RECOVERY) VALUES ('direct', ?, 'G', ?, ?, ?, ?, ?)",
                jobName, RecordingJob.class.getName(), false, nonConcurrent, false, false);
        for (int i = 0; i < fireTimes.length; i++) {
            // Each trigger gets its fire time as both NEXT_FIRE_TIME and START_TIME, plus the
            // job's priority and state WAITING.
            insert(conn, "INSERT INTO QRTZ_TRIGGERS (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP, JOB_NAME, JOB_GROUP, "
                    + "NEXT_FIRE_TIME, PRIORITY, TRIGGER_STATE, TRIGGER_TYPE, START_TIME, MISFIRE_INSTR) "
                    + "VALUES ('direct', ?, 'G', ?, 'G', ?, ?, 'WAITING', 'SIMPLE', ?, 0)",
                    jobName + i, jobName, fireTimes[i], priority, fireTimes[i]);
        }
    }

    private static void insert(final Connection conn, final String sql, final Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds to the first placeholder.
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
