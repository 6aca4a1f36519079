// Stand-in for Predix Machine's SDK, written from what src/ calls; not GE's code.
package com.ge.dspmicro.commandhandler.machine.api;

public class CommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandException(String reason) {
		super(reason);
	}

	public CommandException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public String getReason() {
		return getMessage();
	}
}
