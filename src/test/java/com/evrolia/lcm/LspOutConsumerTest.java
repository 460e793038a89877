/*
 * Checks that LspOutConsumer reads back the line written by lspServerStartupResultToString and
 * completes its future with both ports, with or without a deadman's port. Unrelated output lines
 * must leave the future incomplete.
 */
package com.evrolia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class LspOutConsumerTest {

	private static LspServerStartupResult parse(LspServerStartupResult written) {
		CompletableFuture<LspServerStartupResult> future = new CompletableFuture<>();
		new LspOutConsumer(future).accept(LspOutConsumer.lspServerStartupResultToString(written));
		// getNow(null) returns null instead of blocking when accept did not complete the future,
		// so a line that fails to parse shows up as a null result.
		return future.getNow(null);
	}

	@Test
	void readsTheStartupLineWithAndWithoutTheDeadmansPort() {
		LspServerStartupResult withDeadman = parse(new LspServerStartupResult(4711, OptionalInt.of(4712)));
		assertEquals(4711, withDeadman.getMainPort());
		assertEquals(OptionalInt.of(4712), withDeadman.getDeadmansPort());

		LspServerStartupResult withoutDeadman = parse(new LspServerStartupResult(4711, OptionalInt.empty()));
		assertEquals(4711, withoutDeadman.getMainPort());
		assertEquals(OptionalInt.empty(), withoutDeadman.getDeadmansPort());
	}

	@Test
	void ignoresOtherLines() {
		CompletableFuture<LspServerStartupResult> future = new CompletableFuture<>();
		LspOutConsumer consumer = new LspOutConsumer(future);
		consumer.accept("Starting language server");
		// A line that has no port number after the word port must not complete the future either.
		consumer.accept("Started language server listening on port ");
		assertFalse(future.isDone());
	}
}
