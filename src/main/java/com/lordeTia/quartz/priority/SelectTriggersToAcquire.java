package com.lordeTia.quartz.priority;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the SELECT_NEXT_TRIGGER_TO_ACQUIRE SQL statement and all the processing around it within a single class.
 * <p>
 * This statement selects triggers in WAITING state according to several conditions, orders them by PAST_PRIORITY, NEXT_FIRE_TIME, PRIORITY, and SYNC_ID and
 * returns them. Only one trigger per job is returned.
 * <p>
 * Skips further triggers of an already selected job and blocks the other triggers of non-concurrent jobs.
 */
public class SelectTriggersToAcquire {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String schedulerName;
    private final Consumer<PreparedStatement> closeStatementCallback;
    private final Consumer<ResultSet> closeResultSetCallback;
    private final String sqlBlockMultipleJobTriggers;
    private final String sqlSelectNextTriggerToAcquire;

    @SuppressWarnings("checkstyle:HiddenField")
    public SelectTriggersToAcquire(
            final String schedulerName, final Consumer<PreparedStatement> closeStatementCallback, final Consumer<ResultSet> closeResultSetCallback,
            final String sqlSelectNextTriggerToAcquire, final String sqlBlockMultipleJobTriggers
    ) {
        this.schedulerName = tweakSchedulerName(schedulerName);
        this.closeStatementCallback = closeStatementCallback;
        this.closeResultSetCallback = closeResultSetCallback;
        this.sqlSelectNextTriggerToAcquire = sqlSelectNextTriggerToAcquire;
        this.sqlBlockMultipleJobTriggers = sqlBlockMultipleJobTriggers;
    }

    /**
     * Keeps only the text after the last dot as the log label, e.g. "a.b.Sched" gives "Sched".
     * Null gets a placeholder, and a name ending in a dot is kept whole.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private String tweakSchedulerName(final String schedulerName) {
        if (schedulerName == null) {
            return "Unknown scheduler";
        }
        final int lastDotIdx = schedulerName.lastIndexOf('.');
        if (lastDotIdx == -1 || (schedulerName.length() - 1) == lastDotIdx) {
            return schedulerName;
        }
        return schedulerName.substring(lastDotIdx + 1);
    }

    /**
     * Selects up to maxCount waiting triggers, one per job, and blocks the other triggers of the selected
     * non-concurrent jobs.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public List<TriggerKey> selectTriggerToAcquire(
            final Connection conn, final long noLaterThan, final long noEarlierThan, int maxCount
    ) throws SQLException {

        // Zero or negative batch sizes become one, so at least one row is always requested.
        if (maxCount < 1) {
            maxCount = 1;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        final List<TriggerKey> nextTriggers = new ArrayList<>(maxCount);
        // Insertion order matters: the i-th job here pairs with the i-th key in nextTriggers.
        final LinkedHashSet<JobOfTrigger> jobOfTriggers = new LinkedHashSet<>();
        try {

            ps = conn.prepareStatement(sqlSelectNextTriggerToAcquire);
            // Set max rows to retrieve
            ps.setMaxRows(maxCount);
            // Matches the fetch size to the row cap so the batch can arrive in one round trip.
            ps.setFetchSize(maxCount);

            // Triggers due more than 30 seconds ago are ordered by their priority first (PAST_PRIORITY).
            ps.setBigDecimal(1, new BigDecimal(String.valueOf(noLaterThan - 30_000L)));
            // Upper bound on NEXT_FIRE_TIME.
            ps.setBigDecimal(2, new BigDecimal(String.valueOf(noLaterThan)));
            // Lower bound, applied only to triggers that take misfire handling.
            ps.setBigDecimal(3, new BigDecimal(String.valueOf(noEarlierThan)));

            rs = ps.executeQuery();

            // Counts every row read, including skipped duplicates of a job. It is used only for
            // the log.
            int rsSize = 0;
            // Iterate through all results and build a list of unique jobs
            while (rs.next() && nextTriggers.size() <= maxCount) {
                rsSize++;

                final JobOfTrigger jobOfTrigger = new JobOfTrigger(rs.getString("JOB_NAME"), rs.getString("JOB_GROUP"),
                        rs.getBoolean("IS_NONCONCURRENT")
                );

                // Rows come in query order, so the first row of a job is its best-ranked trigger.
                // Later rows of that job are skipped.
                if (jobOfTriggers.contains(jobOfTrigger)) {
                    continue;
                }

                // Both collections grow together, which keeps the list index and set position
                // aligned.
                nextTriggers.add(TriggerKey.triggerKey(rs.getString("TRIGGER_NAME"), rs.getString("TRIGGER_GROUP")));
                jobOfTriggers.add(jobOfTrigger);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("{}: Selected {} triggers from DB. Max. batch size: {}. After filtering concurrent jobs: {}",
                        schedulerName, rsSize, maxCount, nextTriggers.size()
                );

                int i = 0;
                for (final JobOfTrigger jobOfTrigger : jobOfTriggers) {
                    final TriggerKey nextTrigger = nextTriggers.get(i);
                    logger.debug("{}: {}.{} - {}.{}", schedulerName, nextTrigger.getGroup(), nextTrigger.getName(),
                            jobOfTrigger.getGroup(), jobOfTrigger.getName()
                    );
                    i++;
                }
            }

            // Blocks on the caller's connection before the keys are handed back.
            blockAllOtherTriggers(conn, nextTriggers, jobOfTriggers);

            return nextTriggers;

        } finally {
            // Either may still be null if preparing or executing failed.
            closeResultSetCallback.accept(rs);
            closeStatementCallback.accept(ps);
        }
    }

    /**
     * Sets the other triggers of each selected non-concurrent job to BLOCKED, or PAUSED_BLOCKED when
     * paused, leaving the selected trigger as it is.
     */
    private void blockAllOtherTriggers(
            final Connection conn, final List<TriggerKey> triggers, final LinkedHashSet<JobOfTrigger> jobOfTriggers
    ) throws SQLException {
        int i = 0;
        for (final JobOfTrigger jobOfTrigger : jobOfTriggers) {

            final TriggerKey trigger = triggers.get(i);
            // Advanced before the concurrency check so the index stays paired with the set even
            // for skipped jobs.
            i++;

            // Concurrent jobs keep their other triggers runnable.
            if (jobOfTrigger.isConcurrencyAllowed()) {
                continue;
            }

            PreparedStatement ps = null;
            try {
                ps = conn.prepareStatement(sqlBlockMultipleJobTriggers);
                ps.setString(1, jobOfTrigger.getName());
                ps.setString(2, jobOfTrigger.getGroup());
                ps.setString(3, trigger.getGroup());
                ps.setString(4, trigger.getName());
                ps.executeUpdate();
            } finally {
                closeStatementCallback.accept(ps);
            }
        }
    }
}
