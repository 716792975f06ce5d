/*
 * Quartz JDBC delegate for PostgreSQL that replaces trigger acquisition with a priority-aware
 * query. initialize lets the parent store the table prefix and scheduler name. It then builds a
 * SelectTriggersToAcquire from the prefixed select, an update that blocks a job's other triggers,
 * and the parent's static close helpers. selectTriggerToAcquire forwards every call to that
 * object.
 */
package com.lordeTia.quartz.priority;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.NoSuchDelegateException;
import org.quartz.impl.jdbcjobstore.PostgreSQLDelegate;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.quartz.spi.ClassLoadHelper;
import org.slf4j.Logger;

public class PostgreSQLPriorityJdbcDelegate extends PostgreSQLDelegate implements PriorityStdJDBCConstants {

	private SelectTriggersToAcquire selectTriggersToAcquire;

	@Override
	public void initialize(Logger logger, String tablePrefix, String schedName, String instanceId,
						   ClassLoadHelper classLoadHelper, boolean useProperties, String initString)
			throws NoSuchDelegateException {
		super.initialize(logger, tablePrefix, schedName, instanceId, classLoadHelper, useProperties, initString);
		// The ~ operator matches only 'SyncId_' followed by digits, so the CAST cannot fail.
		// SUBSTRING from 8 drops the prefix, so SyncId_15 sorts as 15 and any other name as 0.
		// SYNC_ID ranks after overdue priority, fire time and priority.
		this.selectTriggersToAcquire = new SelectTriggersToAcquire(
				schedName,
				StdJDBCDelegate::closeStatement, StdJDBCDelegate::closeResultSet,
				rtp("SELECT T.TRIGGER_NAME, T.TRIGGER_GROUP, T.NEXT_FIRE_TIME, T.PRIORITY, T.JOB_NAME, T.JOB_GROUP, " +
						"J.IS_NONCONCURRENT, " +
						"CASE WHEN T.NEXT_FIRE_TIME < ? THEN T.PRIORITY ELSE 0 END as PAST_PRIORITY, " +
						//    Extract the synchronization ID from the job name text
						"CASE WHEN T.JOB_NAME ~ ''^SyncId_[0-9]+$'' THEN CAST(SUBSTRING(T.JOB_NAME, 8, LENGTH(T.JOB_NAME)) AS DECIMAL) " +
						"ELSE 0 END as SYNC_ID " +
						"FROM {0}TRIGGERS T, {0}JOB_DETAILS J " +
						"WHERE T.SCHED_NAME = {1} AND J.SCHED_NAME = {1} " +
						"AND T.JOB_NAME = J.JOB_NAME AND T.JOB_GROUP = J.JOB_GROUP " +
						"AND T.TRIGGER_STATE = ''WAITING'' " +
						"AND T.NEXT_FIRE_TIME <= ? AND (T.MISFIRE_INSTR = -1 OR (T.MISFIRE_INSTR != -1 AND T.NEXT_FIRE_TIME >= ?)) " +
						"ORDER BY PAST_PRIORITY DESC, T.NEXT_FIRE_TIME ASC, T.PRIORITY DESC, SYNC_ID ASC"),
				rtp("UPDATE {0}TRIGGERS SET " +
						"TRIGGER_STATE = CASE WHEN TRIGGER_STATE = ''PAUSED'' THEN ''PAUSED_BLOCKED'' ELSE ''BLOCKED'' END " +
						"WHERE SCHED_NAME = {1} AND JOB_NAME = ? AND JOB_GROUP = ? AND TRIGGER_STATE IN (''WAITING'', ''ACQUIRED'', ''PAUSED'') " +
						"AND (TRIGGER_GROUP != ? OR TRIGGER_NAME != ?)")
		);
	}

	public List<TriggerKey> selectTriggerToAcquire(Connection conn, long noLaterThan, long noEarlierThan, int maxCount)
			throws SQLException {
		return selectTriggersToAcquire.selectTriggerToAcquire(conn, noLaterThan, noEarlierThan, maxCount);
	}

}
