/*
 * Test helpers that create a database holding the Quartz tables and build Spring
 * SchedulerFactoryBean instances on it. Also provides a RecordingJob that lets tests observe and
 * hold job executions. h2 and postgres both run the matching tables script from the Quartz jar
 * before returning. schedulerBean then wires that data source into an initialised bean that has
 * not been started.
 */
package com.lordeTia.quartz;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Databases with the Quartz tables of the Quartz jar, and schedulers built as a Spring caller builds them.
 */
public final class QuartzTestSupport {

    /**
     * No instances; all helpers are static.
     */
    private QuartzTestSupport() { }

    /** H2 in memory, in the given compatibility mode (null for none). */
    public static DataSource h2(final String mode) {
        final JdbcDataSource dataSource = new JdbcDataSource();
        // A random database name gives each call its own empty in-memory database.
        // DB_CLOSE_DELAY=-1 keeps that database alive after the last connection closes, so the
        // tables survive between connections.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1" + (mode == null ? "" : ";MODE=" + mode));
        return withTables(dataSource, "h2");
    }

    /** The PostgreSQL server that .ci/run starts; the README names the settings. */
    public static DataSource postgres() {
        // Each connection setting comes from an environment variable and falls back to a local
        // default.
        final String host = System.getenv().getOrDefault("QUARTZ_TEST_PG_HOST", "localhost");
        final String port = System.getenv().getOrDefault("QUARTZ_TEST_PG_PORT", "5432");
        final String database = System.getenv().getOrDefault("QUARTZ_TEST_PG_DATABASE", "quartz_test");
        return withTables(new DriverManagerDataSource("jdbc:postgresql://" + host + ":" + port + "/" + database,
                System.getenv().getOrDefault("QUARTZ_TEST_PG_USER", "quartz"),
                System.getenv().getOrDefault("QUARTZ_TEST_PG_PASSWORD", "quartz")), "postgres");
    }

    private static DataSource withTables(final DataSource dataSource, final String database) {
        // The script path is built from the database argument; for example, h2 loads
        // tables_h2.sql.
        new ResourceDatabasePopulator(new ClassPathResource("org/quartz/impl/jdbcjobstore/tables_" + database + ".sql"))
                .execute(dataSource);
        return dataSource;
    }

    /** An initialised, not started scheduler bean; the properties come as name, value pairs. */
    public static SchedulerFactoryBean schedulerBean(final Class<? extends StdSchedulerFactory> factoryClass,
            final DataSource dataSource, final String delegateClass, final String... properties) throws Exception {
        final Properties quartzProperties = new Properties();
        quartzProperties.setProperty("org.quartz.jobStore.driverDelegateClass", delegateClass);
        // One worker thread makes jobs run one after another, which the ordering tests rely on.
        quartzProperties.setProperty("org.quartz.threadPool.threadCount", "1");
        // The varargs are read two at a time as name then value, so an odd count fails with
        // ArrayIndexOutOfBoundsException. Pairs set here override the two defaults above.
        for (int i = 0; i < properties.length; i += 2) {
            quartzProperties.setProperty(properties[i], properties[i + 1]);
        }
        final SchedulerFactoryBean bean = new SchedulerFactoryBean();
        bean.setSchedulerFactoryClass(factoryClass);
        bean.setDataSource(dataSource);
        // A random scheduler name keeps beans built in the same JVM apart.
        bean.setSchedulerName("test-" + UUID.randomUUID());
        bean.setQuartzProperties(quartzProperties);
        bean.setAutoStartup(false);
        bean.setWaitForJobsToCompleteOnShutdown(true);
        // afterPropertiesSet builds the scheduler now; with auto-startup off, the caller must
        // start it.
        bean.afterPropertiesSet();
        return bean;
    }

    /** Records each execution; waits for {@link #gate} while the job data holds "wait". */
    public static class RecordingJob implements Job {

        /**
         * Static and shared by every test in the JVM, so tests clear these queues before use.
         */
        public static final BlockingQueue<JobExecutionContext> EXECUTED = new LinkedBlockingQueue<>();
        public static final BlockingQueue<String> THREADS = new LinkedBlockingQueue<>();
        /**
         * Volatile so the worker thread sees a latch the test swaps in; the initial count of 0
         * lets await return at once.
         */
        public static volatile CountDownLatch gate = new CountDownLatch(0);

        @Override
        public void execute(final JobExecutionContext context) {
            EXECUTED.add(context);
            THREADS.add(Thread.currentThread().getName());
            if (context.getMergedJobDataMap().containsKey("wait")) {
                try {
                    gate.await();
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag so the worker can notice the interrupt after the
                    // job returns.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
