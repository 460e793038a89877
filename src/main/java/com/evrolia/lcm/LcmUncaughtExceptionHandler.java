/*
 * Process-wide singleton that logs any uncaught throwable, together with the name of the thread
 * that threw it, at error level; the private constructor makes get() the only way to obtain it.
 */
package com.evrolia.lcm;

import org.apache.log4j.Logger;

public final class LcmUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger logger = Logger.getLogger(LcmUncaughtExceptionHandler.class);
	private static final LcmUncaughtExceptionHandler INSTANCE = new LcmUncaughtExceptionHandler();

	private LcmUncaughtExceptionHandler() {
	}

	public static LcmUncaughtExceptionHandler get() {
		return INSTANCE;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("Uncaught exception in " + t.getName(), e);
	}

}
