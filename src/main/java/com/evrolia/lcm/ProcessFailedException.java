/*
 * Exception for a process that ended with a failing exit code. It stores the process name, the
 * code and the captured stdout and stderr lines, and builds its message from them when asked.
 */
package com.evrolia.lcm;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * Simple exception reporting (naively) a failed process, in particular when it
 * finished with an exit code different from 0.
 */
public class ProcessFailedException extends Exception {

	private static final long serialVersionUID = -8229365657907100670L;

	private final String process;
	private final int exitCode;
	private final List<String> output;
	private final List<String> error;

	public ProcessFailedException(String process, int exitCode, List<String> output, List<String> error) {
		super();
		this.process = process;
		this.exitCode = exitCode;
		// The lists are stored as given, not copied, so later changes to them appear in the
		// message.
		this.output = output;
		this.error = error;
	}

	@Override
	public String getMessage() {
		// Rebuilt on each call by joining each list with newlines.
		Joiner joiner = Joiner.on('\n');
		String outString = joiner.join(output);
		String errString = joiner.join(error);
		return "Process " + process + " failed with exitcode " + exitCode + "\n\nnstdout:\n" + outString
				+ "\n\nstderr:\n" + errString;
	}

}
