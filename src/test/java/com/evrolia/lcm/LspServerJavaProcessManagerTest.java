/*
 * Runs real child JVMs through LspServerJavaProcessManager and checks launch, restart after death,
 * giving up on a child that never initializes, no restart after announceExit, failure reporting
 * and an unusable Java command. Listener results, the time-out marker and handler errors all go
 * into one events queue, so each test reads outcomes in order. Children are found among this JVM's
 * live child processes by their main class argument. destroy ends any manager that a test started.
 */
package com.evrolia.lcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LspServerJavaProcessManagerTest {
	private static final String STAND_IN = "com.evrolia.lcm.stubs.StandInLanguageServer";
	private static final String SILENT = SilentChild.class.getName();

	/** A child that never prints the startup line; it notes each start in the file it is given. */
	public static final class SilentChild {
		public static void main(String[] args) throws Exception {
			// Appending one line per launch lets a test count how often the child was started,
			// even after it is gone.
			Files.writeString(Path.of(args[0]), "started\n", StandardOpenOption.APPEND);
			// The child stays alive without ever printing, so only its initialization time-out can
			// play out.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private LspServerJavaProcessManager manager;

	private final ProcessInitializationListener<LspServerStartupResult> listener = new ProcessInitializationListener<>() {
		@Override
		public void initializationPerformed(LspServerStartupResult result) {
			events.add(result);
		}

		@Override
		public void initializationTimedout() {
			events.add("timed out");
		}

		@Override
		public void initializationInterrupted(InterruptedException e) {
			events.add(e);
		}
	};

	private void start(JavaProcessConfiguration.Builder builder) throws IOException {
		// The handler's source is dropped; only the throwable goes into the queue.
		manager = new LspServerJavaProcessManager((source, t) -> events.add(t), listener,
				builder.classpath(System.getProperty("java.class.path")).build());
	}

	private static JavaProcessConfiguration.Builder config(String mainClassName) {
		return new JavaProcessConfiguration.Builder().javaCommand(ProcessUtils.getPreferredJavaPath())
				.mainClassName(mainClassName).initializationTimeOut(Duration.ofSeconds(30));
	}

	private Object nextEvent() throws InterruptedException {
		return events.poll(60, TimeUnit.SECONDS);
	}

	private LspServerStartupResult nextStartup() throws InterruptedException {
		return assertInstanceOf(LspServerStartupResult.class, nextEvent());
	}

	private static ProcessHandle[] children(String mainClassName) {
		// A child whose arguments cannot be read maps to false and is skipped.
		return ProcessHandle.current().children().filter(ProcessHandle::isAlive)
				.filter(ph -> ph.info().arguments().map(a -> Arrays.asList(a).contains(mainClassName)).orElse(false))
				.toArray(ProcessHandle[]::new);
	}

	private static ProcessHandle onlyChild(String mainClassName) {
		ProcessHandle[] children = children(mainClassName);
		assertEquals(1, children.length);
		return children[0];
	}

	@AfterEach
	void destroy() {
		if (manager != null) {
			manager.destroy();
		}
	}

	@Test
	void launchesTheChildAndDestroyEndsIt() throws Exception {
		start(config(STAND_IN));
		LspServerStartupResult result = nextStartup();
		assertTrue(result.getDeadmansPort().isPresent());
		new Socket("localhost", result.getMainPort()).close();
		assertEquals(ObservedProcessState.STARTED, manager.getStatus());

		ProcessHandle child = onlyChild(STAND_IN);
		manager.destroy();
		// Waiting on the child's own exit handle shows that destroy really ended the process
		// before the status is checked.
		child.onExit().get(30, TimeUnit.SECONDS);
		assertEquals(ObservedProcessState.DEAD, manager.getStatus());
	}

	@Test
	void restartsAChildThatDied() throws Exception {
		start(config(STAND_IN));
		LspServerStartupResult first = nextStartup();

		ProcessUtils.killProcess(onlyChild(STAND_IN).pid());

		LspServerStartupResult second = nextStartup();
		assertNotEquals(first.getMainPort(), second.getMainPort());
		assertEquals(ObservedProcessState.STARTED, manager.getStatus());
	}

	@Test
	void restartsAChildThatDoesNotInitializeUntilMaxRestartTime(@TempDir Path dir) throws Exception {
		Path starts = Files.createFile(dir.resolve("starts"));
		// The test expects exactly two launches. The first child times out after 3 seconds and is
		// restarted. The second times out about 6 seconds after the first start, which is past the
		// 5 second maximum restart time, so the manager stops and reports a single time-out.
		start(config(SILENT).mainArgs(ImmutableList.of(starts.toString())).initializationTimeOut(Duration.ofSeconds(3))
				.maxRestartTime(Duration.ofSeconds(5)).restartBaseTimeOut(Duration.ofMillis(100)));

		assertEquals("timed out", nextEvent());
		assertEquals(2, Files.readAllLines(starts).size());
		assertEquals(ObservedProcessState.DEAD, manager.getStatus());
		assertEquals(0, children(SILENT).length);
	}

	@Test
	void noRestartAfterAnnounceExit() throws Exception {
		start(config(STAND_IN));
		nextStartup();

		// announceExit comes before the kill, so this death must bring no restart and no event
		// within 10 seconds.
		manager.announceExit();
		ProcessUtils.killProcess(onlyChild(STAND_IN).pid());

		assertNull(events.poll(10, TimeUnit.SECONDS));
		assertEquals(ObservedProcessState.DEAD, manager.getStatus());
	}

	@Test
	void aFailedInitializationAnalysisIsReportedAsAnInterruption() throws Exception {
		// The anonymous subclass swaps in an analyzer whose future fails when the process exits.
		// no.such.MainClass makes the child JVM exit at once.
		JavaProcessManager<LspServerStartupResult> failing = new JavaProcessManager<>((source, t) -> events.add(t),
				listener, config("no.such.MainClass").build()) {
			@Override
			protected ProcessInitializationAnalyzer<LspServerStartupResult> getProcessInitializationAnalyzer() {
				return (executor, process) -> process.onExit().thenApply(p -> {
					throw new IllegalStateException("exited with " + p.exitValue());
				});
			}
		};
		// The analyzer's failure must reach the listener as an InterruptedException.
		assertInstanceOf(InterruptedException.class, nextEvent());
		assertEquals(ObservedProcessState.DEAD, failing.getStatus());
	}

	@Test
	void constructorThrowsWhenTheJavaCommandDoesNotExist() {
		// The constructor itself throws IOException here, so this failure never passes through the
		// events queue.
		assertThrows(IOException.class,
				() -> start(config(STAND_IN).javaCommand("/nonexistent/bin/java")));
	}
}
