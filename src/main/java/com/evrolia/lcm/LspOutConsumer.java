/*
 * Receives the child's standard output one line at a time and logs every line. When a line matches
 * the server's startup announcement, it completes the given future with the ports from that line;
 * a CompletableFuture keeps only the first completion. The static helpers print the same
 * announcement format, so printing and parsing agree.
 */
package com.evrolia.lcm;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public final class LspOutConsumer implements Consumer<String> {

	private static final Logger logger = Logger.getLogger(LspOutConsumer.class);

	public static final String PORT_GROUP = "port";
	public static final String DEADMANS_TRIGGER_PORT_GROUP = "deadmanstriggerport";
	/**
	 * The main port group is required and the deadman's part is optional. For example "x Started
	 * language server listening on port 5007 with deadman's trigger port on 5008" yields 5007 and
	 * 5008; without the suffix the deadman's group is null.
	 */
	public static final String LSP_SERVER_STARTUP_RESULT_REGEX = ".*Started language server listening on port (?<port>[0-9]+)( with deadman's trigger port on (?<deadmanstriggerport>[0-9]+))?";
	/**
	 * The ^ and $ anchors plus matches() require the whole line to match, while the leading ".*"
	 * allows any log prefix.
	 */
	public static final Pattern LSP_SERVER_STARTUP_RESULT_PATTERN = Pattern.compile("^" + LSP_SERVER_STARTUP_RESULT_REGEX + "$");
	private CompletableFuture<LspServerStartupResult> future;

	public LspOutConsumer(CompletableFuture<LspServerStartupResult> future) {
		this.future = future;
	}

	@Override
	public void accept(String s) {
		logger.debug("Process' std out: " + s);
		Matcher portMatcher = LSP_SERVER_STARTUP_RESULT_PATTERN.matcher(s);
		// Lines that do not match are only logged.
		if (portMatcher.matches()) {
			logger.info("Intercepted server's configuration: " + s);
			String portAsString = portMatcher.group(PORT_GROUP);
			String deadmansTriggerPortAsString = portMatcher.group(DEADMANS_TRIGGER_PORT_GROUP);
			try {
				int port = Integer.parseInt(portAsString);
				// A null group is filtered out and gives an empty OptionalInt; otherwise the
				// single value is parsed.
				final OptionalInt deadmansTriggerPortOpt = Stream.of(deadmansTriggerPortAsString)
						.filter(Objects::nonNull)
						.mapToInt(Integer::parseInt)
						.findAny();
				LspServerStartupResult lspServerStartupResult = new LspServerStartupResult(port, deadmansTriggerPortOpt);
				logger.debug("LSP server startup results: " + lspServerStartupResult);
				future.complete(lspServerStartupResult);
			} catch (NumberFormatException e) {
				String errorMsg = "Couldn't parse port number or deadman's trigger port from the LspServer." +
						"  Got input: " + s;
				logger.error(errorMsg, e);
				throw new IllegalStateException(errorMsg, e);
			}
		}
	}

	public static void lspServerStartupResultToStdout(LspServerStartupResult lspServerStartupResult) {
		String msg = lspServerStartupResultToString(lspServerStartupResult);
		System.out.println(msg);
	}

	/**
	 * Builds the line the pattern accepts, adding the deadman's suffix only when that port is
	 * present.
	 */
	public static String lspServerStartupResultToString(LspServerStartupResult lspServerStartupResult) {
		String msg = "Started language server listening on port " + lspServerStartupResult.getMainPort();
		if (lspServerStartupResult.getDeadmansPort()
				.isPresent()) {
			msg += " with deadman's trigger port on " + lspServerStartupResult.getDeadmansPort()
					.getAsInt();
		}
		return msg;
	}
}
