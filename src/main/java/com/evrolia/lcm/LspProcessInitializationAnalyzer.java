/*
 * Watches a starting LSP server process. One gobbler feeds stdout lines to LspOutConsumer, which
 * completes the returned future when the startup line appears; another logs each stderr line as an
 * error.
 */
package com.evrolia.lcm;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

class LspProcessInitializationAnalyzer implements ProcessInitializationAnalyzer<LspServerStartupResult> {
	private static final Logger logger = Logger.getLogger(LspProcessInitializationAnalyzer.class);

	@Override
	public CompletableFuture<LspServerStartupResult> analyze(Executor executor, Process process) {
		CompletableFuture<LspServerStartupResult> future = new CompletableFuture<LspServerStartupResult>();

		StreamGobbler outGobbler = new StreamGobbler("OutputGobbler", process::getInputStream,
				new LspOutConsumer(future));
		StreamGobbler errGobbler = new StreamGobbler("ErrorGobbler", process::getErrorStream,
				(String s) -> logger.error("Process' std err: " + s));
		// Both streams are read, so neither output pipe is left unread.
		outGobbler.start();
		errGobbler.start();

		return future;
	}

}
