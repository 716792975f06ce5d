package com.lordeTia.quartz.priority;

import org.quartz.impl.jdbcjobstore.StdJDBCConstants;

/**
 * SQL statement templates used for priority-aware trigger acquisition.
 */
public interface PriorityStdJDBCConstants extends StdJDBCConstants {

    /**
     * Parameters are: 1 the cutoff below which PAST_PRIORITY takes the priority, 2 the latest fire
     * time, 3 the earliest fire time. Triggers with MISFIRE_INSTR -1 pass at any age. SYNC_ID
     * reads the job name from its eighth character, e.g. SyncId_42 gives 42.
     */
    String SELECT_NEXT_TRIGGER_TO_ACQUIRE_PRIORITY
            = "SELECT "
            +   "T.TRIGGER_NAME, T.TRIGGER_GROUP, T.NEXT_FIRE_TIME, T.PRIORITY, T.JOB_NAME, T.JOB_GROUP, J.IS_NONCONCURRENT, "
            // Fetch PAST_PRIORITY so that we can order by it later
            +   "CASE WHEN T.NEXT_FIRE_TIME < ? THEN T.PRIORITY ELSE 0 END as PAST_PRIORITY, "
            // Fetch synchronization ID so that we can order by it later
            +   "CASE WHEN T.JOB_NAME LIKE ''SyncId!_%'' ESCAPE ''!'' AND LENGTH(T.JOB_NAME) > 7 AND "
            // Only digits follow the prefix when nothing is left once they are removed
            +   "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(SUBSTRING(T.JOB_NAME, 8, LENGTH(T.JOB_NAME)), "
            +   "''0'', ''''), ''1'', ''''), ''2'', ''''), ''3'', ''''), ''4'', ''''), ''5'', ''''), ''6'', ''''), ''7'', ''''), ''8'', ''''), ''9'', '''') = '''' "
            +   "THEN CAST(SUBSTRING(T.JOB_NAME, 8, LENGTH(T.JOB_NAME)) AS DECIMAL) ELSE 0 END as SYNC_ID "
            + "FROM {0}TRIGGERS T, {0}JOB_DETAILS J "
            + "WHERE T.SCHED_NAME = {1} AND J.SCHED_NAME = {1} "
            + "AND T.JOB_NAME = J.JOB_NAME "
            + "AND T.JOB_GROUP = J.JOB_GROUP "
            + "AND T.TRIGGER_STATE = ''WAITING'' AND T.NEXT_FIRE_TIME <= ? "
            + "AND (T.MISFIRE_INSTR = -1 OR (T.MISFIRE_INSTR != -1 AND T.NEXT_FIRE_TIME >= ?)) "
            + "ORDER BY PAST_PRIORITY DESC, T.NEXT_FIRE_TIME ASC, T.PRIORITY DESC, SYNC_ID ASC";

    /**
     * Parameters are the job name and group, then the group and name of the kept trigger, which is
     * excluded from the update.
     */
    String BLOCK_MULTIPLE_JOB_TRIGGERS
            = "UPDATE {0}TRIGGERS "
            + "SET TRIGGER_STATE = CASE WHEN TRIGGER_STATE = ''PAUSED'' THEN ''PAUSED_BLOCKED'' ELSE ''BLOCKED'' END "
            + "WHERE SCHED_NAME = {1} AND JOB_NAME = ? AND JOB_GROUP = ? "
            + "AND TRIGGER_STATE IN (''WAITING'', ''ACQUIRED'', ''PAUSED'') "
            + "AND (TRIGGER_GROUP != ? OR TRIGGER_NAME != ?)";
}
