package com.evrolia.lcm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Reads a stream line by line on its own daemon thread.
 */
public final class StreamGobbler extends Thread {
	private static final Logger logger = Logger.getLogger(StreamGobbler.class);

	private Supplier<InputStream> inputStreamSupplier;
	private final CompletableFuture<Boolean> inputStreamEnded;
	private Consumer<String> inputLineConsumer;

	/**
	 * Create a daemon {@link Thread} which gets the InputStream from the
	 * {@code inputStreamSupplier}, reads all lines from it, passes these to the
	 * {@code inputLineConsumer} and completes the {@link CompletableFuture} you can
	 * obtain through {@link #getInputStreamEnded()}.
	 */
	public StreamGobbler(final String name, final Supplier<InputStream> inputStreamSupplier,
			final Consumer<String> inputLineConsumer) {
		setDaemon(true);
		setName(name);

		this.inputStreamSupplier = inputStreamSupplier;
		this.inputLineConsumer = inputLineConsumer;
		this.inputStreamEnded = new CompletableFuture<>();
	}

	public CompletableFuture<Boolean> getInputStreamEnded() {
		return inputStreamEnded;
	}

	@Override
	public void run() {
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(inputStreamSupplier.get(), StandardCharsets.UTF_8));) {
			// lines() reports read errors as UncheckedIOException, hence both exception types
			// below.
			br.lines().forEach(inputLineConsumer);
		} catch (UncheckedIOException | IOException e) {
			logger.info("StreamGobbler encountered an IOException", e);
		} finally {
			// Always completed, even after an error, so waiters never hang. The value is always
			// true and does not signal success.
			inputStreamEnded.complete(true);
		}
	}
}
