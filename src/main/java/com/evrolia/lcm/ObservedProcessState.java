package com.evrolia.lcm;

/**
 * Different (observed) states a process can be in at a given time
 */
public enum ObservedProcessState {

	/**
	 * Process has been created but not started yet
	 */
	UNINITIALIZED,

	/**
	 * Process has been started, and possibly initialized
	 */
	STARTED,

	/**
	 * Process has died
	 */
	DEAD;

}
