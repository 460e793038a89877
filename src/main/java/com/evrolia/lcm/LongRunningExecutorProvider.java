/*
 * Executor that runs each command on its own new daemon thread, with uncaught errors logged by
 * LcmUncaughtExceptionHandler.
 */
package com.evrolia.lcm;

import java.util.concurrent.Executor;

public final class LongRunningExecutorProvider {

	private LongRunningExecutorProvider() {
	}

	public static Executor get() {
		return (command) -> {
			Thread t = new Thread(command);
			t.setUncaughtExceptionHandler(LcmUncaughtExceptionHandler.get());
			t.setDaemon(true);
			t.start();
		};
	}

}
