/*
 * Finds the Java launcher, lists and kills operating-system processes, and runs an external
 * command under a timeout while collecting its output. runProcess starts the command and drains
 * stdout and stderr on two StreamGobbler threads into synchronized lists. It waits up to the
 * timeout for the process to exit, then up to the same timeout for each stream to end, before
 * returning or throwing. getRunningProcesses filters the process table with hasName, which calls
 * getName, and then calls getName again for each map value.
 */
package com.evrolia.lcm;

import com.google.common.base.Joiner;
import com.evrolia.hdt.shared.utils.OperatingSystemUtils;
import com.evrolia.hdt.shared.utils.EvroliaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;

public final class ProcessUtils implements EvroliaUtils {
	private static final Logger logger = Logger.getLogger(ProcessUtils.class);

	private ProcessUtils() {}

	/**
	 * Returns the path of the java executable in {@code JAVA_HOME}, or {@code "java"}
	 * if {@code JAVA_HOME} is not set.
	 */
	public static String getPreferredJavaPath() {
		String javaHome = System.getenv("JAVA_HOME");
		if (javaHome == null || javaHome.isBlank()) {
			return "java";
		}
		javaHome = javaHome.trim();
		char sepChar = File.separatorChar;
		// Adds a separator only when JAVA_HOME lacks a trailing one, so "/opt/jdk" and "/opt/jdk/"
		// both give "/opt/jdk/bin/java"; on Windows ".exe" is appended.
		String firstSeparator = javaHome.charAt(javaHome.length() - 1) == sepChar ? "" : String.valueOf(sepChar);
		String extension = OperatingSystemUtils.isWindows() ? ".exe" : "";
		return javaHome + firstSeparator + "bin" + sepChar + "java" + extension;
	}

	/**
	 * Returns the pids of the running processes that have a name (keys), mapped to
	 * the file name of their executable (values).
	 */
	public static LinkedHashMap<Long, String> getRunningProcesses() {
		return new LinkedHashMap<>(ProcessHandle.allProcesses().filter(ProcessHandle::isAlive)
				.filter(ProcessUtils::hasName).collect(Collectors.toMap(ProcessHandle::pid, ProcessUtils::getName)));
	}

	private static boolean hasName(ProcessHandle ph) {
		return getName(ph) != null;
	}

	/**
	 * Returns the file name of the executable of the given process, or {@code null}
	 * if it is unknown.
	 */
	private static String getName(ProcessHandle ph) {
		// command() is empty when the operating system does not report it; otherwise the last path
		// segment is kept, so "/usr/bin/java" gives "java".
		return ph.info().command().map(c -> URI.createFileURI(c).lastSegment()).orElse(null);
	}

	public static ProcessOutput runProcess(long timeout, List<String> command)
			throws InterruptedException, IOException, TimeoutException, ProcessFailedException {
		ProcessBuilder builder = new ProcessBuilder();
		builder.command(command);
		Process process = builder.start();
		// Synchronized because each gobbler thread appends lines from its own thread.
		List<String> out = Collections.synchronizedList(new ArrayList<>());
		List<String> err = Collections.synchronizedList(new ArrayList<>());
		StreamGobbler outputGobbler = new StreamGobbler(command + " output gobbler", () -> process.getInputStream(),
				out::add);
		outputGobbler.start();
		StreamGobbler errorGobbler = new StreamGobbler(command + " error gobbler", () -> process.getErrorStream(),
				err::add);
		errorGobbler.start();

		// On timeout the process is killed before throwing, so no child is left running.
		boolean successful = process.waitFor(timeout, TimeUnit.MILLISECONDS);
		if (!successful) {
			process.destroyForcibly();
			throw new TimeoutException("Getting running processes timed out...");
		}
		int exitCode = process.exitValue();
		// Process exit does not mean the gobblers have read every line; waiting on both futures
		// makes out and err complete, so the worst case is three times the timeout.
		try {
			outputGobbler.getInputStreamEnded().get(timeout, TimeUnit.MILLISECONDS);
			errorGobbler.getInputStreamEnded().get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new TimeoutException("Could not process the output in time");
		}

		ProcessOutput output = new ProcessOutput(out, err);
		final String commandString = Joiner.on(' ').join(command);
		// A nonzero exit always throws; stderr output with exit code zero only logs a warning.
		if (exitCode != 0)
			throw new ProcessFailedException(commandString, exitCode, out, err);
		if (!err.isEmpty()) {
			logger.warn("Process " + commandString + " printed error messages:");
		}
		return output;
	}

	public static void killProcess(long pid) {
		ProcessHandle.of(pid).ifPresent(ph -> {
			// destroy() returns false when graceful termination is unsupported, so a forcible kill
			// follows; an unknown pid does nothing.
			if (!ph.destroy()) {
				ph.destroyForcibly();
			}
		});
	}
}
