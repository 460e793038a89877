package com.evrolia.lcm;

/**
 * Receives failures from an IProcessManager that it cannot recover from itself.
 */
public interface IProcessManagerListener {
	/**
	 * Invoked when some kind of error occurred that cannot be fixed automatically.
	 * The implementing class must decide whether to kill the related
	 * process or not.
	 * 
	 * @param problemSource
	 *            the process that has error
	 * @param t
	 *            the error that occurred
	 */
	void unrecoverableErrorOccurred(IProcessManager problemSource, Throwable t);
}
