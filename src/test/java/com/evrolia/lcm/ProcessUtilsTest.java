/*
 * Checks ProcessUtils against real commands. runProcess must split stdout and stderr into lines,
 * and must throw ProcessFailedException on a non-zero exit and TimeoutException when the limit
 * runs out. killProcess must end a process that getRunningProcesses lists. The commands used are
 * sh and sleep from the system path.
 */
package com.evrolia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class ProcessUtilsTest {
	private static final long GENEROUS_MS = 30_000;

	@Test
	void runProcessReturnsStdoutAndStderr() throws Exception {
		ProcessOutput output = ProcessUtils.runProcess(GENEROUS_MS, List.of("sh", "-c", "echo out; echo err >&2"));
		assertEquals(List.of("out"), output.out());
		assertEquals(List.of("err"), output.err());
	}

	@Test
	void runProcessThrowsOnNonZeroExitAndOnTimeout() throws Exception {
		ProcessFailedException failed = assertThrows(ProcessFailedException.class,
				() -> ProcessUtils.runProcess(GENEROUS_MS, List.of("sh", "-c", "echo oops; exit 3")));
		assertTrue(failed.getMessage().contains("exitcode 3"));
		// The failure message must carry both the exit code and the captured output.
		assertTrue(failed.getMessage().contains("oops"));

		assertThrows(TimeoutException.class, () -> ProcessUtils.runProcess(200, List.of("sleep", "61")));
		// Waiting on every child with argument 61 checks that the 200 ms time-out also ended the
		// sleep process. If one were left running, get would fail after 30 seconds. The argument
		// 61 keeps it apart from the sleep 60 in listsAndKillsAProcess.
		for (ProcessHandle sleep : ProcessHandle.current().children()
				.filter(ph -> ph.info().arguments().map(a -> Arrays.asList(a).contains("61")).orElse(false)).toList()) {
			sleep.onExit().get(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void listsAndKillsAProcess() throws Exception {
		Process sleep = new ProcessBuilder("sleep", "60").start();
		assertEquals("sleep", ProcessUtils.getRunningProcesses().get(sleep.pid()));

		ProcessUtils.killProcess(sleep.pid());
		assertTrue(sleep.waitFor(GENEROUS_MS, TimeUnit.MILLISECONDS));
		assertFalse(ProcessUtils.getRunningProcesses().containsKey(sleep.pid()));
	}

	@Test
	void preferredJavaRuns() throws Exception {
		ProcessUtils.runProcess(GENEROUS_MS, List.of(ProcessUtils.getPreferredJavaPath(), "-version"));
	}
}
