/*
 * Spring data-source job store that fills in a default lock query for the MSSQL priority delegate,
 * and only during its own initialize. When DB locks are on, that delegate is configured and no
 * lock-selection query is set, it installs an SQL Server UPDLOCK/ROWLOCK statement.
 */
package com.lordeTia.quartz.priority;

import org.quartz.SchedulerConfigException;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.SchedulerSignaler;
import org.springframework.scheduling.quartz.LocalDataSourceJobStore;

public class PriorityAwareLocalDataSourceJobStore extends LocalDataSourceJobStore {

	private boolean initializing = false;

	@Override
	public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler signaler) throws SchedulerConfigException {
		// The finally resets the flag even when initialization throws, so later getUseDBLocks
		// calls simply pass through.
		initializing = true;
		try {
			super.initialize(loadHelper, signaler);
		} finally {
			initializing = false;
		}
	}

	@Override
	public boolean getUseDBLocks() {
		if (!initializing) {
			return super.getUseDBLocks();
		}
		if (!super.getUseDBLocks()) {
			return false;
		}

		if (getDriverDelegateClass() != null &&
				getDriverDelegateClass().equals(MSSQLPriorityJdbcDelegate.class.getName()) &&
				getSelectWithLockSQL() == null) {
			String msSqlDflt =
					"SELECT * FROM {0}LOCKS WITH (UPDLOCK,ROWLOCK) WHERE SCHED_NAME = {1} AND LOCK_NAME = ?";
			getLog().info("Detected usage of MSSQLDelegate class - defaulting 'selectWithLockSQL' to '{}'.", msSqlDflt);
			setSelectWithLockSQL(msSqlDflt);
		}

		return true;
	}

}
