/*
 * Checks the JavaProcessConfiguration builder. A build given only the Java command and main class
 * must take the public default constants and empty argument lists, and invalid values must be
 * refused.
 */
package com.evrolia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JavaProcessConfigurationTest {

	@Test
	void buildFillsInTheDefaults() {
		JavaProcessConfiguration config = new JavaProcessConfiguration.Builder().javaCommand("java")
				.mainClassName("Main").build();
		assertEquals(JavaProcessConfiguration.INITIALIZATION_TIME_OUT_DEFAULT, config.initializationTimeOut());
		assertEquals(JavaProcessConfiguration.WATCHDOG_PINGS_PER_MINUTE_DEFAULT, config.watchdogPingsPerMinute());
		assertEquals(JavaProcessConfiguration.MAX_RESTART_TIME_DEFAULT, config.maxRestartTime());
		assertEquals(JavaProcessConfiguration.RESTART_BASE_TIME_OUT_DEFAULT, config.restartBaseTimeOut());
		assertTrue(config.vmArgs().isEmpty());
		assertTrue(config.mainArgs().isEmpty());
	}

	@Test
	void builderRefusesInvalidValues() {
		JavaProcessConfiguration.Builder builder = new JavaProcessConfiguration.Builder();
		// Empty strings and a zero ping rate are rejected as soon as the setter is called.
		assertThrows(IllegalArgumentException.class, () -> builder.javaCommand(""));
		assertThrows(IllegalArgumentException.class, () -> builder.mainClassName(""));
		assertThrows(IllegalArgumentException.class, () -> builder.watchdogPingsPerMinute(0));
		// The builder is reused from above, where every setter call failed, so javaCommand was
		// never set. mainClassName("Main") succeeds, and only build notices the missing command,
		// throwing NullPointerException.
		assertThrows(NullPointerException.class, () -> builder.mainClassName("Main").build());
	}
}
