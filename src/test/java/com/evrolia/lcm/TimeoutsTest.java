/*
 * Checks Timeouts. withBlockingTimeout must return once the work finishes or the time-out passes,
 * calling back only in the second case, and at once without running the work for a zero time-out.
 * withAsyncTimeout must call back while the future is still pending.
 */
package com.evrolia.lcm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class TimeoutsTest {
	private final CompletableFuture<Boolean> callback = new CompletableFuture<>();
	private final CompletableFuture<Boolean> workDone = new CompletableFuture<>();

	@Test
	void blockingTimeoutCallsBackOnlyWhenTheWorkOverruns() {
		Timeouts.withBlockingTimeout(Duration.ofMillis(100), "overrun", () -> {
			try {
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
				// interrupted after the time-out
			}
		}, () -> callback.complete(true));
		// isDone is checked with no wait, so the callback must have run before withBlockingTimeout
		// returned.
		assertTrue(callback.isDone());

		CompletableFuture<Boolean> inTime = new CompletableFuture<>();
		Timeouts.withBlockingTimeout(Duration.ofSeconds(30), "in time", () -> {},
				() -> inTime.complete(true));
		// Work that finishes well within 30 seconds must never trigger the callback.
		assertFalse(inTime.isDone());
	}

	@Test
	void zeroTimeoutCallsBackAtOnceWithoutTheWork() {
		Timeouts.withBlockingTimeout(Duration.ZERO, "zero", () -> workDone.complete(true), () -> callback.complete(true));
		assertTrue(callback.isDone());
		assertFalse(workDone.isDone());
	}

	@Test
	void asyncTimeoutCallsBackBeforeTheWorkIsInterrupted() throws Exception {
		CompletableFuture<Void> work = new CompletableFuture<>();
		Timeouts.withAsyncTimeout(Duration.ofMillis(100), "async", work, () -> {
			try {
				work.get(2, TimeUnit.SECONDS);
			} catch (Exception e) {
				// interrupting the work first would have cancelled it
				callback.complete(e instanceof TimeoutException);
			}
		});
		// The callback yields true only if work.get timed out, which means the future was still
		// pending when the callback ran.
		assertTrue(callback.get(30, TimeUnit.SECONDS));
	}
}
