// Stand-in for the SSH library's exception: a message and a reason code.
package com.maverick.ssh;

public class SshException extends Exception {
	private final int reason;

	public SshException(String msg, int reason) {
		this(msg, reason, null);
	}

	public SshException(String msg, int reason, Throwable cause) {
		super(msg, cause);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
