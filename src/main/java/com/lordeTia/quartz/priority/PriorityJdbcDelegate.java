package com.lordeTia.quartz.priority;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.NoSuchDelegateException;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.quartz.spi.ClassLoadHelper;
import org.slf4j.Logger;

/**
 * Delegate for a table-based store. It finds the triggers to run by sorting them depending on their priority.
 */
public class PriorityJdbcDelegate extends StdJDBCDelegate implements PriorityStdJDBCConstants {

    /**
     * Built in initialize, so selectTriggerToAcquire can only be used after initialize has run.
     */
    private SelectTriggersToAcquire selectTriggersToAcquire;

    @Override
    public void initialize(
            final Logger logger, final String tablePrefix, final String schedName, final String instanceId,
            final ClassLoadHelper classLoadHelper, final boolean useProperties, final String initString
    ) throws NoSuchDelegateException {

        // The parent must initialize first, because rtp fills the templates from the table prefix
        // and scheduler name it stores.
        super.initialize(logger, tablePrefix, schedName, instanceId, classLoadHelper, useProperties, initString);

        // rtp resolves {0} to the table prefix and {1} to the scheduler name once, so later calls
        // only bind parameters.
        selectTriggersToAcquire = new SelectTriggersToAcquire(
                schedName, StdJDBCDelegate::closeStatement, StdJDBCDelegate::closeResultSet,
                rtp(SELECT_NEXT_TRIGGER_TO_ACQUIRE_PRIORITY), rtp(BLOCK_MULTIPLE_JOB_TRIGGERS)
        );
    }

    /**
     * Retrieves {@link org.quartz.TriggerKey}s in WAITING state with nextFireTime <= noLaterThan, at most one per job.
     * The other triggers of the returned non-concurrent jobs are blocked.
     */
    public List<TriggerKey> selectTriggerToAcquire(
            final Connection conn, final long noLaterThan, final long noEarlierThan, final int maxCount
    ) throws SQLException {
        return selectTriggersToAcquire.selectTriggerToAcquire(conn, noLaterThan, noEarlierThan, maxCount);
    }
}
