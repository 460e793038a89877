/*
 * Checks that a DeadmansTrigger runs its callback after the LifeSupport connected to its port goes
 * away, either by ending or by falling silent. connectedLifeSupport builds that connection for
 * each test and asserts that the callback has not fired yet.
 */
package com.evrolia.lcm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DeadmansTriggerTest {
	private final CompletableFuture<Boolean> fired = new CompletableFuture<>();

	private LifeSupport connectedLifeSupport() throws Exception {
		DeadmansTrigger trigger = new DeadmansTrigger(() -> fired.complete(true));
		LifeSupport lifeSupport = new LifeSupport(trigger.startListening());
		assertTrue(lifeSupport.startLifeSupport().get(30, TimeUnit.SECONDS));
		assertTrue(trigger.deadmanPrimed().get(30, TimeUnit.SECONDS));
		assertFalse(fired.isDone());
		return lifeSupport;
	}

	@Test
	void firesWhenLifeSupportEnds() throws Exception {
		connectedLifeSupport().end();
		assertTrue(fired.get(30, TimeUnit.SECONDS));
	}

	@Test
	void firesWhenTheHeartbeatStopsWithoutDisconnecting() throws Exception {
		connectedLifeSupport().hang();
		// A hang sends no disconnect, so this wait allows the full PATIENCE_MS plus 30 seconds of
		// slack.
		assertTrue(fired.get(DeadmansTrigger.PATIENCE_MS + 30_000, TimeUnit.MILLISECONDS));
	}
}
