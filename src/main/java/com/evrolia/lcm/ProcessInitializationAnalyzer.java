package com.evrolia.lcm;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Interface whose implementing class should contain logic to decide whether a
 * Process has been or is initialized successfully.
 */
public interface ProcessInitializationAnalyzer<T> {

	/**
	 * @param executor
	 *            An {@link Executor} service that can be used by the analyzer
	 *            to perform the actual analyzes
	 * @param process
	 *            reference to the child {@link Process}
	 * @return A {@link CompletableFuture} that gives access to T in case the
	 *         analysis was successful the completed future should be cancelled
	 *         when the analysis failed (see
	 *         {@link CompletableFuture#cancel(boolean)})
	 */
	CompletableFuture<T> analyze(Executor executor, Process process);

}
