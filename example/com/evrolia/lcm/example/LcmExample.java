/*
 * Starts a Java server process from the current classpath, waits for it to report startup,
 * connects life support to the port it reports, then ends the process. A future links the
 * manager's listener callbacks to the main thread: a reported result completes it, while a timeout
 * or an interruption completes it with an exception, which the blocking get then rethrows as an
 * ExecutionException.
 */
package com.evrolia.lcm.example;

import com.evrolia.lcm.JavaProcessConfiguration;
import com.evrolia.lcm.LifeSupport;
import com.evrolia.lcm.LspServerJavaProcessManager;
import com.evrolia.lcm.LspServerStartupResult;
import com.evrolia.lcm.ProcessInitializationListener;
import com.evrolia.lcm.ProcessUtils;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Launches the stand-in language server under a {@link LspServerJavaProcessManager},
 * keeps it alive through its deadman's trigger, then stops it.
 */
public final class LcmExample {

	public static void main(String[] args) throws Exception {
		JavaProcessConfiguration config = new JavaProcessConfiguration.Builder()
				.javaCommand(ProcessUtils.getPreferredJavaPath())
				.classpath(System.getProperty("java.class.path"))
				.mainClassName("com.evrolia.lcm.stubs.StandInLanguageServer")
				.initializationTimeOut(Duration.ofSeconds(30))
				.build();
		CompletableFuture<LspServerStartupResult> started = new CompletableFuture<>();
		LspServerJavaProcessManager manager = new LspServerJavaProcessManager(
				(source, t) -> System.out.println("Unrecoverable error: " + t),
				new ProcessInitializationListener<LspServerStartupResult>() {
					@Override
					public void initializationPerformed(LspServerStartupResult result) {
						started.complete(result);
					}

					@Override
					public void initializationTimedout() {
						started.completeExceptionally(new IllegalStateException("initialization timed out"));
					}

					@Override
					public void initializationInterrupted(InterruptedException e) {
						started.completeExceptionally(e);
					}
				}, config);

		// The 60-second wait is longer than the 30-second initialization timeout, so a slow start
		// normally reaches the listener as a timeout before this get gives up.
		LspServerStartupResult result = started.get(60, TimeUnit.SECONDS);
		System.out.println("Started: " + result);

		LifeSupport lifeSupport = new LifeSupport(result.getDeadmansPort().getAsInt());
		System.out.println("Life support connected: " + lifeSupport.startLifeSupport().get(10, TimeUnit.SECONDS));

		manager.announceExit();
		manager.destroy();
		// Printed after destroy, so it shows the state the manager is left in once the process has
		// been ended.
		System.out.println("Status: " + manager.getStatus());
	}
}
