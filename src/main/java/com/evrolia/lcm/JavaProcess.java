package com.evrolia.lcm;

import static com.evrolia.lcm.ObservedProcessState.DEAD;
import static com.evrolia.lcm.ObservedProcessState.STARTED;
import static com.evrolia.lcm.ObservedProcessState.UNINITIALIZED;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * Launches a separate JVM from the configuration in the constructor and tracks it through
 * UNINITIALIZED, STARTED and DEAD. DEAD is final. start only runs from UNINITIALIZED, so a freed
 * instance is never restarted and a new instance is needed.
 */
public class JavaProcess<T> implements ProcessListener {

	private final static Logger logger = Logger.getLogger(JavaProcess.class);

	private final JavaProcessConfiguration config;

	private ProcessListener processListener;
	
	private ProcessInitializationAnalyzer<T> initializationAnalyzer;

	private ProcessInitializationListener<T> initializationListener;

	private Process process;
	/**
	 * Volatile because the state getters read it without taking the lock that free holds.
	 */
	private volatile ObservedProcessState state = UNINITIALIZED;

	private ProcessWatchdog watchdog;

	private CompletableFuture<T> analysisFuture;

	private volatile boolean freeing = false;
	
	private final Executor lrExecutor = LongRunningExecutorProvider.get();
	
	/**
	 * The process is already launched when the constructor returns. If launching fails, the
	 * instance is freed and the IOException is rethrown.
	 */
	protected JavaProcess(ProcessListener processListener, ProcessInitializationAnalyzer<T> initializationAnalyzer,
			ProcessInitializationListener<T> initializationListener, JavaProcessConfiguration processConfiguration)
			throws IOException {
		this.processListener = Preconditions.checkNotNull(processListener);
		this.initializationAnalyzer = Preconditions.checkNotNull(initializationAnalyzer);
		this.initializationListener = Preconditions.checkNotNull(initializationListener);
		this.config = processConfiguration;
		
		start();
	}

	private void start() throws IOException {
		Preconditions.checkState(isUninitialized(), "Can only be called from an uninitialized state");

		// Configure process
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		
		builder.add(config.javaCommand());
		
		if (!Strings.isNullOrEmpty(config.classpath())) {
			builder.add("-classpath").add(config.classpath()); 
		}

		// Command-line order is java, optional classpath, VM args, main class, main args. Example:
		// [java, -classpath, lib, -Xmx64m, Main, a] runs Main with the single argument a.
		ImmutableList<String> processArgs = builder.addAll(config.vmArgs()).add(config.mainClassName())
				.addAll(config.mainArgs()).build();

		logger.info("Starting \"" + config.mainClassName() + "\"...");

		// Start process
		try {
			logger.trace("Creating process");
			process = createAndStartProcess(processArgs);
			logger.debug("Done creating process");
		} catch (IOException e) {
			String errMsg = "Could not start process \"" + config.mainClassName() + '"';
			logger.error(errMsg, e);

			free();

			throw new IOException(errMsg, e);
		}

		logger.trace("Process created, creating InitializationAnalyzerFuture");
		// Must be called before state becomes STARTED, because it checks for UNINITIALIZED.
		analysisFuture = getProcessInitializationFuture(process, this);
		logger.trace("AnalysisFuture created");

		state = STARTED;
		
		// Free the process when initialization does not finish within the configured timeout
		Timeouts.withAsyncTimeout(config.initializationTimeOut(),
				"Process Initializer for \"" + config.mainClassName() + "\"", analysisFuture, () -> {
					logger.info("Process \"" + config.mainClassName() + "\"'s initialization timed out");

					free(() -> initializationListener.initializationTimedout());
				});
	}

	/**
	 * Override this method if you want to implement a custom way of starting the
	 * process or if you want to stub the process for testing
	 *
	 * @param processArgs
	 *            the full command line of the process
	 * @return the started process
	 * @throws IOException
	 *             if the process could not be started
	 */
	protected Process createAndStartProcess(ImmutableList<String> processArgs) throws IOException {
		// The joined string is only logged. ProcessBuilder gets the list, so an argument
		// containing spaces stays one argument.
		String joinedArgs = Joiner.on(" ").join(processArgs);
		logger.debug("Invoking: " + joinedArgs);

		return new ProcessBuilder(processArgs).start();
	}

	private CompletableFuture<T> getProcessInitializationFuture(Process process, ProcessListener watchdogListener) {
		Preconditions.checkState(isUninitialized(), "Can only be called from an uninitialized state");

		CompletableFuture<T> result = initializationAnalyzer.analyze(lrExecutor, process);

		result.handle((param, t) -> {
			Preconditions.checkState(!isDead(),
					"Process initialization after free encountered. This shouldn't be possible.");

			if (t != null) {
				// InterruptedException -> the analysis was interrupted
				if (t instanceof InterruptedException || t.getCause() instanceof InterruptedException) {
					logger.info("InterruptedException encountered while watching process \"" + config.mainClassName()
							+ "\"'s initialization", t);
					InterruptedException interrupted = t instanceof InterruptedException ? (InterruptedException) t
							: (InterruptedException) t.getCause();
					free(() -> initializationListener.initializationInterrupted(interrupted));

					return null;
				}

				// Cancellation exception -> Invoked when the analysis future is cancelled
				if (t instanceof CancellationException || t.getCause() instanceof CancellationException) {
					logger.info("CancellationException encountered while watching process \"" + config.mainClassName()
							+ "\"'s initialization", t);

					// Cancellation is reported as an interruption carrying the original exception
					// as suppressed, so the listener has a single failure callback.
					InterruptedException i = new InterruptedException();
					i.addSuppressed(t);

					free(() -> initializationListener.initializationInterrupted(i));

					return null;
				}

				// Any other exception -> the analysis failed, reported like a cancellation
				logger.error("Exception encountered while watching process \"" + config.mainClassName()
						+ "\"'s initialization", t);
				InterruptedException failed = new InterruptedException();
				failed.addSuppressed(t);
				free(() -> initializationListener.initializationInterrupted(failed));

				return null;
			}

			logger.info("Process \"" + config.mainClassName() + "\" correctly initialized and returned parameter \""
					+ param + "\". Starting watchdog...");

			// UP and RUNNING
			watchdog = new ProcessWatchdog(process, config.mainClassName(), config.watchdogPingsPerMinute(),
					watchdogListener);
			initializationListener.initializationPerformed(param);
			
			return null;
		});

		return result;
	}

	private void destroy(Process process) throws InterruptedException {
		// Only acts in STARTED. free calls this before setting DEAD, otherwise nothing would be
		// destroyed.
		if (wasStarted()) {
			logger.info("Trying to destroy process \"" + config.mainClassName() + "\"");
			process.destroy();
			process.waitFor();
			logger.info("Gracefully destroyed process \"" + config.mainClassName() + "\"");
		}
	}

	private void destroyForcibly(Process process) {
		if (wasStarted()) {
			logger.info("Trying to forcibly destroy process \"" + config.mainClassName() + "\"");
			try {
				// Interruption is only logged here, because this is already the last resort.
				process.destroyForcibly().waitFor();
				logger.info("Forcibly destroyed process \"" + config.mainClassName() + "\"");
			} catch (InterruptedException e) {
				logger.info(
						"Interrupted while trying to forcibly destroy process \"" + config.mainClassName()
								+ "\", ignoring...",
						e);
			}
		}
	}

	/**
	 * Called when the process {@link #process} died
	 **/
	@Override
	public void processDied() {
		logger.info("Process \"" + config.mainClassName() + "\" died");

		free(() -> processListener.processDied());
	}

	/**
	 * Called when the watchdog thread {@link #watchdog} died
	 **/
	@Override
	public void watchdogDied(InterruptedException t) {
		logger.info("Process \"" + config.mainClassName() + "\"'s watchdog died");

		free(() -> processListener.watchdogDied(t));
	}
	
	private void destroyOrForceDestroyOnTimeout() {
		// A graceful destroy gets 100 ms before the forcible destroy is used instead.
		destroyOrForceDestroyOnTimeout(Duration.ofMillis(100));
	}

	private void destroyOrForceDestroyOnTimeout(Duration timeout) {
		// Captured so that both destroy actions act on the same process, independent of the field
		// that free clears.
		Process localProcess = process;
		
		Timeouts.withBlockingTimeout(timeout,
				"Process Destroyer for \"" + config.mainClassName() + "\"",
				() -> {
					try {
						destroy(localProcess);
					} catch (InterruptedException e) {
						destroyForcibly(localProcess);
					}
					}, () -> destroyForcibly(localProcess));
	}

	/**
	 * Free up any resources associated with the current process.
	 * 
	 * Cancels the initialization analysis, shuts down the current watchdog (if it
	 * exists) and destroys the process.
	 */
	public void free() {
		free(Runnables.doNothing());
	}

	/**
	 * Free up any resources associated with the current process.
	 * 
	 * Cancels the initialization analysis, shuts down the current watchdog (if it
	 * exists) and destroys the process.
	 * 
	 * @param postDestructionWork
	 *            work that needs to be done after the process is down, while the
	 *            listeners of this instance are still available
	 */
	private synchronized void free(Runnable postDestructionWork) {
		// Makes free idempotent. The reentrant lock plus this flag also stops nested calls, such
		// as the analysis handler that cancelling the future can run on this thread, from freeing
		// twice.
		if (freeing) {
			return;
		}

		logger.info("Freeing process \"" + config.mainClassName() + "\"");

		// Set before cancelling the analysis, so the cancellation callback's own call to free
		// returns at once.
		freeing = true;

		if (analysisFuture != null) {
			analysisFuture.cancel(true);
		}

		if (watchdog != null) {
			watchdog.cancel();
			watchdog = null;
		}
		
		destroyOrForceDestroyOnTimeout();

		process = null;
		watchdog = null;
		analysisFuture = null;
		initializationAnalyzer = null;
		// The process is destroyed by this point. After this, isDead() is true and the analysis
		// handler's state check fails.
		state = DEAD;

		// Runs after DEAD is set but before the listeners are cleared, because the callbacks
		// passed in read those fields.
		postDestructionWork.run();

		initializationListener = null;
		processListener = null;
	}

	/**
	 * @return the observed state of the process
	 */
	public ObservedProcessState getProcessState() {
		return state;
	}
	
	private boolean isUninitialized() {
		if(state == UNINITIALIZED) {
			return true;
		}
		
		return false;
	}

	/**
	 * @return true if the process was started and has not been freed yet. This
	 *         does not mean the process is currently up and running.
	 */
	public boolean wasStarted() {
		if(state == STARTED) {
			return true;
		}
		
		return false;
	}

	/**
	 * Does not check whether the process is alive, merely whether it was freed.
	 * 
	 * @return true if this {@link JavaProcess} reached {@link ObservedProcessState#DEAD}, false otherwise
	 */
	public boolean isDead() {
		if(state == DEAD) {
			return true;
		}
		
		return false;
	}
	
}
