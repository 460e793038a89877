/*
 * Checks ProcessRestartStrategy with no process at all. A restart is allowed only after started
 * has been called and while within the maximum restart time, and the backoff grows with each start
 * until initialized resets it.
 */
package com.evrolia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ProcessRestartStrategyTest {
	private static final Duration BASE = Duration.ofMillis(100);

	@Test
	void restartsOnlyAfterAStartAndWithinTheMaxRestartTime() {
		ProcessRestartStrategy strategy = new ProcessRestartStrategy(Duration.ofMinutes(10), BASE);
		assertFalse(strategy.shouldRestart());
		strategy.started();
		assertTrue(strategy.shouldRestart());

		ProcessRestartStrategy expired = new ProcessRestartStrategy(Duration.ZERO, BASE);
		expired.started();
		assertFalse(expired.shouldRestart());
	}

	@Test
	void backoffDoublesWithEachStartUntilInitialized() {
		ProcessRestartStrategy strategy = new ProcessRestartStrategy(Duration.ofMinutes(10), BASE);
		assertEquals(BASE, strategy.backoffTimeOut());
		strategy.started();
		// With a 100 ms base, the backoff is 100 ms before any start, 200 ms after one start and
		// 400 ms after two, that is, the base times two to the number of starts.
		assertEquals(BASE.multipliedBy(2), strategy.backoffTimeOut());
		strategy.started();
		assertEquals(BASE.multipliedBy(4), strategy.backoffTimeOut());

		strategy.initialized();
		assertEquals(BASE, strategy.backoffTimeOut());
		assertFalse(strategy.shouldRestart());
	}
}
