package com.evrolia.lcm;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

final class Timeouts {
	private static final Logger logger = Logger.getLogger(Timeouts.class);

	/**
	 * The maximum number of milliseconds we sleep between interrupt checks.
	 */
	private static final long MAXIMUM_SLEEP = 10;

	private Timeouts() {}

	/**
	 * Run the work in a new thread and block until it is done, interrupting the work if
	 * it is not yet done within the given time limit.
	 *
	 * @param timeout
	 *            The duration after which we abort
	 * @param threadName
	 *            The thread name (for debugging and logging purposes)
	 * @param work
	 *            A {@link Runnable} which will be run in a thread.
	 * @param timeoutCallback
	 *            The method that will be run after a timeout is reached.
	 */
	public static void withBlockingTimeout(Duration timeout, String threadName, Runnable work,
			Runnable timeoutCallback) {
		withTimeout(timeout, threadName, work, timeoutCallback, false);
	}

	/**
	 * Run the work in an asynchronous thread. The timeout can also be configured.
	 *
	 * @param timeout
	 *            The {@link Duration} to wait for the {@link CompletableFuture} to be
	 *            completed before giving up.
	 * @param threadName
	 *            The name of the thread which, if possible, best describes the task at
	 *            hand.
	 * @param work
	 *            The {@link CompletableFuture} you want to timeout after a specified time
	 * @param timeoutCallback
	 *            The callback run asynchronously after the timeout occurred
	 */
	public static void withAsyncTimeout(Duration timeout, String threadName, CompletableFuture<?> work,
			Runnable timeoutCallback) {
		Runnable workRunnable = () -> {
			try {
				// A timeout interrupts this thread; the future is then cancelled.
				work.get();
			} catch (InterruptedException | ExecutionException | CancellationException e) {
				logger.debug(threadName + " interrupted", e);
				work.cancel(true);
			}
		};
		withAsyncTimeout(timeout, threadName, workRunnable, timeoutCallback);
	}

	/**
	 * Run the work in an asynchronous thread. The timeout can also be configured.
	 *
	 * @param timeout
	 *            The {@link Duration} to wait for the {@link Runnable} to be completed
	 *            before giving up.
	 * @param threadName
	 *            The name of the thread which, if possible, best describes the task at
	 *            hand.
	 * @param work
	 *            The {@link Runnable} you want to timeout after a specified time.
	 * @param timeoutCallback
	 *            The callback run asynchronously after the timeout occurred
	 */
	private static void withAsyncTimeout(Duration timeout, String threadName, Runnable work, Runnable timeoutCallback) {
		Runnable timeoutRunnable = () -> withTimeout(timeout, threadName, work, timeoutCallback, true);
		Thread asyncThread = new Thread(timeoutRunnable);
		asyncThread.setUncaughtExceptionHandler(LcmUncaughtExceptionHandler.get());
		asyncThread.setDaemon(true);
		asyncThread.setName("Async " + threadName);
		asyncThread.start();
	}

	private static void withTimeout(final Duration maxTimeout, String threadName, Runnable work,
			Runnable timeoutCallback, boolean checkForInterrupts) {
		// A zero or negative timeout runs the callback at once and never starts the work.
		if (maxTimeout.isZero() || maxTimeout.isNegative()) {
			timeoutCallback.run();
			return;
		}

		// The maximum time between two calls to Thread.interrupted(), expressed as a
		// number of milliseconds
		long timeoutIncrementMillis = Math.max(1, Math.min(MAXIMUM_SLEEP, maxTimeout.dividedBy(10).toMillis()));
		Duration timeoutIncrement = Duration.ofMillis(timeoutIncrementMillis);
		boolean done = false;
		Duration totalWaitTime = Duration.ofMillis(0);

		Thread workThread = new Thread(work);
		workThread.setDaemon(true);
		workThread.setName(threadName);
		workThread.start();
		while (!done) {
			// Thread.interrupted clears the flag. In the blocking variant a caller interrupt is
			// still seen through the sleep below.
			if (checkForInterrupts && Thread.interrupted()) {
				logger.info("Interrupt received on " + threadName);
				workThread.interrupt();
				done = true;
				break;
			}
			// An interrupted work thread ends the wait without running the callback.
			if (workThread.isInterrupted()) {
				logger.info("Interrupt received on " + threadName);
				done = true;
				break;
			}
			// The work finished in time, so the callback is not run.
			if (!workThread.isAlive()) {
				done = true;
				continue;
			}
			if (totalWaitTime.compareTo(maxTimeout) >= 0) {
				done = true;
				// The callback runs before the work is interrupted.
				timeoutCallback.run();
				workThread.interrupt();
				continue;
			}
			Duration timeout = timeoutIncrement;
			// The last step is shortened. For example, with a 100 ms limit and 95 ms waited, sleep
			// 5 ms.
			if (totalWaitTime.plus(timeout).compareTo(maxTimeout) > 0) {
				timeout = maxTimeout.minus(totalWaitTime);
			}
			try {
				// The measured time is added, since a sleep can overrun its requested length.
				long start = System.currentTimeMillis();
				Thread.sleep(timeout.toMillis());
				long end = System.currentTimeMillis();
				Duration actualSleepTime = Duration.ofMillis(end - start);
				totalWaitTime = totalWaitTime.plus(actualSleepTime);
			} catch (@SuppressWarnings("unused") InterruptedException e) {
				workThread.interrupt();
				done = true;
			}
		}
	}
}
