package com.evrolia.lcm;

/**
 * Defines the interface for a process manager which manages one process.
 * Only the most absolutely necessary methods that every version of the
 * process manager should have are defined here.
 *
 */
public interface IProcessManager {

	/**
	 * Destroy the watched process.
	 * Does not do anything when the process has not started or when it's already dead.
	 */
	public void destroy();

	/**
	 * Get the current {@link ObservedProcessState} of the watched {@link Process}.
	 * 
	 * @return the current state of the watched Process
	 */
	public ObservedProcessState getStatus();

	/**
	 * Tell the management that process is not to be restarted.
	 */
	public void announceExit();
	

}
