package com.evrolia.lcm;

/**
 * Listener to a {@link JavaProcess}'s events
 */
public interface ProcessListener {

	/**
	 * it is up to the manager of the process to decide whether to create a new
	 * process in case of process "death" but a {@link ProcessListener} can be
	 * informed whenever such a death occurs
	 */
	void processDied();
	
	/**
	 * Watchdog handling thread died (cannot be restarted), can't have functioning process any longer, so cleanup is called
	 */
	void watchdogDied(InterruptedException e);
}
