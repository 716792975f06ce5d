/*
 * Outcome of running an excess-thread task: a response code plus any exception it threw. isSuccess
 * compares against SUCCESS, so a null code counts as failure.
 */
package com.lordeTia.quartz.excess_thread;

public class ExcessThreadResult {

	private ResponseCode responseCode;
	private Exception exception;

	public ExcessThreadResult(ResponseCode responseCode, Exception exception) {
		this.responseCode = responseCode;
		this.exception = exception;
  }

	public ResponseCode getResponseCode() {
		return responseCode;
	}

	public boolean isSuccess() {
		return responseCode == ResponseCode.SUCCESS;
	}

	public Exception getException() {
		return exception;
	}
}
