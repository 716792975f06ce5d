/*
 * Scheduler factory that forces the priority-aware job store. It overwrites any configured
 * org.quartz.jobStore.class in the caller's Properties before standard initialization.
 */
package com.lordeTia.quartz.priority;

import java.util.Properties;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class PriorityAwareStdSchedulerFactory extends StdSchedulerFactory {

	@Override
	public void initialize(Properties props) throws SchedulerException {
		props.setProperty("org.quartz.jobStore.class", getJobStoreClass());
		super.initialize(props);
	}

	protected String getJobStoreClass() {
		return PriorityAwareLocalDataSourceJobStore.class.getName();
	}

}
