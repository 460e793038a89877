/*
 * Pairs a process's stdout and stderr lines as immutable copies, unaffected by later changes to
 * the caller's lists.
 */
package com.evrolia.lcm;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class ProcessOutput {

	private final ImmutableList<String> out;
	private final ImmutableList<String> err;

	/**
	 * copyOf throws NullPointerException for a null list or a null element.
	 */
	public ProcessOutput(List<String> out, List<String> err) {
		this.out = ImmutableList.copyOf(out);
		this.err = ImmutableList.copyOf(err);
	}

	public ImmutableList<String> out() {
		return out;
	}

	public ImmutableList<String> err() {
		return err;
	}

}
