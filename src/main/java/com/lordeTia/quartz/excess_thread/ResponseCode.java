/*
 * Outcome codes for a task run: success, or failure to execute.
 */
package com.lordeTia.quartz.excess_thread;

public enum ResponseCode {
	SUCCESS,
	FAILED_TO_EXECUTE_A_TASK_IN_A_NEW_THREAD,
}
