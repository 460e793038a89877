package com.evrolia.lcm;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * Simple exception reporting the fact we were unable to find a given process
 */
public class ProcessMissingException extends Exception {

	private static final long serialVersionUID = -8229365657907100670L;

	private final String process;
	private final List<String> searchedPaths;

	public ProcessMissingException(String process, List<String> searchedPaths) {
		super();
		this.process = process;
		this.searchedPaths = searchedPaths;
	}

	@Override
	public String getMessage() {
		// Paths ["x","y"] give "Process p not found in\n\tx\n\tnor y".
		return "Process " + process + " not found in\n\t"
				+ Joiner.on("\n\tnor ").join(searchedPaths);
	}

}
