package com.lordeTia.quartz.state;

import com.lordeTia.quartz.QuartzSchedulerException;
import com.lordeTia.quartz.priority.PriorityAwareLocalDataSourceJobStore;

import java.sql.Connection;
import java.util.List;

import org.quartz.impl.jdbcjobstore.SchedulerStateRecord;

public class JobStoreAndPriorityAwareLocalDataSourceJobStore extends PriorityAwareLocalDataSourceJobStore {

    /**
     * @return Description of all instances in cluster. Describe each Quartz instance of scheduler in cluster.
     * - <code>org.quartz.impl.jdbcjobstore.SchedulerStateRecord#getLastCheckinTime</code> - last checkin time of each scheduler instance.
     * - <code>org.quartz.impl.jdbcjobstore.SchedulerStateRecord#getCheckinInterval</code> - checkin interval of each scheduler instance.
     */
    public List<SchedulerStateRecord> getStateRecordsOfAllSchedulers(){
        Connection conn = null;
        try {
            conn = getConnection();
            // A null instance name makes the delegate return records for every scheduler instance.
            return getDelegate().selectSchedulerStateRecords(conn, null);
        } catch (Exception ex) {
            // Any failure, including getting the connection, is rethrown as an unchecked
            // exception.
            throw new QuartzSchedulerException("Failed to load states of schedulers.", ex);
        } finally {
            cleanupConnection(conn);
        }
    }

}
