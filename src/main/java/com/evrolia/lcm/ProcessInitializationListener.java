package com.evrolia.lcm;

/**
 * Listener that reports whether a given process has been or is initialized
 * successfully or not.
 * 
 * @param <T>
 *            see {@link ProcessInitializationAnalyzer}
 */
public interface ProcessInitializationListener<T> {
	/**
	 * Called when the corresponding process's initialization was performed
	 * successfully
	 * 
	 * @param result
	 *            value obtained through the
	 *            {@link ProcessInitializationAnalyzer} implementation
	 */
	void initializationPerformed(T result);

	/**
	 * Called every time the initialization of a corresponding process has timed
	 * out.
	 */
	void initializationTimedout();

	/**
	 * Called when the initialization process monitoring is interrupted
	 * 
	 */
	void initializationInterrupted(InterruptedException e);
}
