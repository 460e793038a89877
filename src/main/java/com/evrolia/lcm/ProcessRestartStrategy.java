package com.evrolia.lcm;

import java.time.Duration;

/**
 * Decides whether a Process should restart or not depending on the time it has
 * been already started and how often it has been started. It allows to
 * configure:
 * <ul>
 * <li>The maximum time a Process can be started within (counting repeated
 * restart calls)</li>
 * <li>The base time out to use for deciding how long it should wait before the
 * next restart. (which is a power of two based on the amount of times the
 * process has been started)</li>
 * </ul>
 */
final class ProcessRestartStrategy {

	private final Duration baseTimeOut;

	private final Duration maxRestartTime;

	/**
	 * Wall-clock time since the epoch. Null means nothing has started since the last reset.
	 */
	private Duration start;
	private int starts;

	public ProcessRestartStrategy(Duration maxRestartTime, Duration baseTimeOut) {
		super();
		this.maxRestartTime = maxRestartTime;
		this.baseTimeOut = baseTimeOut;
		reset();
	}

	/**
	 * @return true when the process should be restarted at this time, false
	 *         otherwise
	 */
	public boolean shouldRestart() {
		// Before any start, no restart is granted.
		if (start == null) {
			return false;
		}
		Duration now = Duration.ofMillis(System.currentTimeMillis());
		// With a 60s maxRestartTime, a call 59s after the first start returns true, and one at 60s
		// returns false.
		if (now.minus(start).compareTo(maxRestartTime) < 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return the timeout (a power of 2 multiple of the base time out) that
	 *         should be used to decide when to restart.
	 * 
	 * @see #started()
	 */
	public Duration backoffTimeOut() {
		// starts is at least 1 after a start. With a 500ms base, 1 start gives 1s, 2 give 2s, 3
		// give 4s.
		long exp = 1L << starts;
		return baseTimeOut.multipliedBy(exp);
	}

	/**
	 * Indicates the process has been started
	 */
	public void started() {
		// Only the first start after a reset records the time, so the window runs from the first
		// attempt.
		if (start == null) {
			start = Duration.ofMillis(System.currentTimeMillis());
		}
		++starts;
	}

	/**
	 * Indicates the process has been initialized
	 */
	public void initialized() {
		reset();
	}

	private void reset() {
		start = null;
		starts = 0;
	}

}
