package com.evrolia.lcm;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Runnables;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.log4j.Logger;

/**
 * Polls a process from a daemon thread and notifies the listener at most once, on process death or
 * interrupt.
 */
public final class ProcessWatchdog {
	private static final Logger logger = Logger.getLogger(ProcessWatchdog.class);

	private static final Duration ONE_MINUTE = Duration.of(1, ChronoUnit.MINUTES);

	private volatile boolean canceled = false;
	private final String processName;
	private final int pingsPerMinute;
	private ProcessListener listener;
	private Thread watchThread;

	/**
	 * Create a new watchdog which listens to a {@link Process} to see if it dies. If and
	 * when the process dies, we inform the {@link ProcessListener}.
	 *
	 * @param process
	 *            The process to watch.
	 * @param processName
	 *            The process name to watch
	 * @param pingsPerMinute
	 *            > 0, the number of times per minute the watchdog checks whether the
	 *            process is still alive.
	 * @param listener
	 *            The {@link ProcessListener} to notify of death or interrupts.
	 */
	public ProcessWatchdog(Process process, String processName, int pingsPerMinute, ProcessListener listener) {
		Preconditions.checkArgument(pingsPerMinute > 0,
				"The number of times we ping must be strictly positive but was " + pingsPerMinute);
		this.listener = Preconditions.checkNotNull(listener);
		this.processName = processName;
		this.pingsPerMinute = pingsPerMinute;
		watch(Preconditions.checkNotNull(process));
	}

	@SuppressWarnings("synthetic-access")
	private void watch(Process process) {
		watchThread = new Thread() {
			@SuppressWarnings("null")
			@Override
			public void run() {
				logger.info("Starting to watch \"" + processName + '"');
				while (true) {
					if (canceled) {
						return;
					}
					try {
						// For example, 4 pings per minute sleeps 15000 ms. The constructor check
						// keeps this from dividing by zero.
						sleep(ONE_MINUTE.dividedBy(pingsPerMinute).toMillis());
					} catch (InterruptedException e) {
						// cancel interrupts this thread again, so the check below then returns.
						cancel(() -> listener.watchdogDied(e));
					}
					if (isInterrupted()) {
						cancel(() -> listener.watchdogDied(new InterruptedException("External interrupt received")));
						return;
					}

					if (!process.isAlive()) {
						cancel(() -> listener.processDied());
						return;
					}
				}
			}
		};

		// Daemon, so the watchdog never keeps the JVM alive.
		watchThread.setDaemon(true);
		watchThread.setName("Watchdog Thread for " + processName);
		watchThread.start();
	}

	/**
	 * Cancel this watchdog thread. Ensures the registered listener will receive no more
	 * signals.
	 */
	public void cancel() {
		cancel(Runnables.doNothing());
	}

	/**
	 * The callback runs while the listener is still set. Clearing the listener afterwards stops
	 * any later notification, and repeated calls do nothing.
	 */
	private void cancel(Runnable workBeforeListenerFree) {
		if (canceled) {
			return;
		}
		logger.info("Watchdog for \"" + processName + "\" canceled");
		canceled = true;
		workBeforeListenerFree.run();
		listener = null;
		// Wakes the watch thread from its sleep so it exits without waiting out the interval.
		watchThread.interrupt();
	}
}
