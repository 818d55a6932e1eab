/*
 * Checked exception that carries one integer error code, which the task classes turn into handler
 * messages.
 */
package com.pelsavio.safesync.datamanager;

public class ErrorException extends Exception {
	private static final long serialVersionUID = -3227568890889577079L;
	private int errno = 0;
	
	public ErrorException(int errno) {
		this.errno = errno;
	}
	
	int errno() {
		return errno;
	}
}
