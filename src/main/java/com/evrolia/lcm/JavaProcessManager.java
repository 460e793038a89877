/*
 * Keeps one child Java process running and restarts it when it fails. The constructor registers a
 * JVM shutdown hook, builds a ProcessRestartStrategy from the configuration and starts the first
 * process, passing itself as both process listener and initialization listener. A process death or
 * an initialization timeout leads to a delayed restart, and the wait doubles with each start. A
 * successful initialization is passed to the caller's listener and resets that count. Interrupted
 * monitoring, a dead watchdog, a failed restart or running out of restart time all end in destroy,
 * which blocks creation, frees the process and sends one final notification. Subclasses supply the
 * analyzer that decides when startup is done.
 */
package com.evrolia.lcm;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Runnables;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

/**
 *
 * @param <T>
 *            see {@link ProcessInitializationListener}
 */
public abstract class JavaProcessManager<T>
		implements IProcessManager, ProcessInitializationListener<T>, ProcessListener {

	private static final Logger logger = Logger.getLogger(JavaProcessManager.class);

	/**
	 * Volatile because getStatus and the shutdown hook read it without the lock; it is null after
	 * destroy, which getStatus reports as DEAD.
	 */
	private volatile JavaProcess<T> process;
	private IProcessManagerListener processManagerListener;
	private ProcessInitializationListener<T> processInitializationListener;
	private ProcessRestartStrategy restartStrategy;
	private JavaProcessConfiguration config;
	/**
	 * Cleared by announceExit or destroy and checked again before each creation, so a restart that
	 * is already waiting does nothing once it is cleared.
	 */
	private volatile boolean processCreationAllowed = true;
	/**
	 * Makes destroy run only once; later calls return at once.
	 */
	private volatile boolean destroying = false;

	public JavaProcessManager(IProcessManagerListener processManagerListener,
			ProcessInitializationListener<T> processInitializationListener, JavaProcessConfiguration processConfiguration)
			throws IOException {
		super();

		this.processManagerListener = Preconditions.checkNotNull(processManagerListener,
				"An IProcessManagerListener is required.");
		this.processInitializationListener = Preconditions.checkNotNull(processInitializationListener,
				"A ProcessInitializationListener is required.");
		this.config = Preconditions.checkNotNull(processConfiguration, "A ProcessConfiguration is required.");

		// Clean up if this process (JVM) is being shut down for any reason:
		Runtime.getRuntime()
				.addShutdownHook(new Thread("JavaProcessManager Shutdown Hook") {

					@Override
					public void run() {
						if (process != null) {
							logger.info("Destroying \"" + processConfiguration.mainClassName() + "\" during shutdown...");
							destroy();
						}
					}

				});

		// Must exist before createProcess, which calls restartStrategy.started().
		restartStrategy = new ProcessRestartStrategy(config.maxRestartTime(), config.restartBaseTimeOut());

		createProcess();
	}

	/**
	 * Synchronized with destroy, so a restart on the timeout thread cannot interleave with a
	 * destroy.
	 */
	private synchronized void createProcess() throws IOException {
		if (processCreationAllowed) {
			logger.info("Creating a JavaProcess for \"" + config.mainClassName() + "\"");
			process = createJavaProcess(this, getProcessInitializationAnalyzer(), this, config);
			// Counts each start and records the time of the first start since the last
			// initialization; backoffTimeOut and shouldRestart depend on these.
			restartStrategy.started();
		} else {
			logger.info("Aborting process creation for \"" + config.mainClassName()
					+ "\" as process creation is blocked.");
		}
	}

	protected JavaProcess<T> createJavaProcess(ProcessListener processListener,
			ProcessInitializationAnalyzer<T> initializationAnalyzer,
			ProcessInitializationListener<T> initializationListener, JavaProcessConfiguration processConfiguration)
			throws IOException {
		return new JavaProcess<T>(processListener, initializationAnalyzer, initializationListener, processConfiguration);
	}

	private void restartWithBackoff() {
		// check that process creation is still allowed as we want to support
		// making it unavailable after a process death has been signalled.
		if (processCreationAllowed) {
			// The wait is the base timeout times 2 to the power of the starts since the last
			// initialization; with a 1 s base after two starts it is 1 s × 4 = 4 s.
			Duration timeout = restartStrategy.backoffTimeOut();
			Timeouts.withAsyncTimeout(timeout, "Process Restarter for \"" + this.config.mainClassName() + "\"",
					new CompletableFuture<>(), () -> {
						logger.info("Restarting process \"" + this.config.mainClassName() + "\"...");
						try {
							// createProcess checks processCreationAllowed again, so an exit
							// announced during the wait still prevents the restart.
							createProcess();
						} catch (IOException e) {
							logger.error("Failed to restart process \"" + this.config.mainClassName() + "\"", e);
							// A failed restart is final: the manager is destroyed and the listener
							// is told of an unrecoverable error.
							destroy(() -> {
								if (this.processManagerListener != null) {
									this.processManagerListener.unrecoverableErrorOccurred(this, e);
								}
							});
						}
					});
		}
	}

	protected abstract ProcessInitializationAnalyzer<T> getProcessInitializationAnalyzer();

	private void blockProcessCreation() {
		logger.info("Blocked process creation for \"" + this.config.mainClassName() + "\"");
		this.processCreationAllowed = false;
	}

	@Override
	public void announceExit() {
		logger.info("Exit is announced");
		// Only blocks future creation; the current process keeps running.
		blockProcessCreation();
	}

	@Override
	public synchronized void destroy() {
		logger.info("Destroying process \"" + this.config.mainClassName() + "\" on request");
		destroy(Runnables.doNothing());
	}

	private synchronized void destroy(Runnable postDestructionWork) {
		if (destroying) {
			return;
		}
		destroying = true;
		blockProcessCreation();
		// The post-destruction work runs before the listeners are cleared, so its callbacks can
		// still reach them.
		process.free();
		process = null;
		restartStrategy = null;
		postDestructionWork.run();
		processManagerListener = null;
		processInitializationListener = null;
	}

	@Override
	public ObservedProcessState getStatus() {
		if (process == null) {
			return ObservedProcessState.DEAD;
		}
		return process.getProcessState();
	}

	@Override
	public void processDied() {
		// Throws NullPointerException once destroy has cleared the process.
		Preconditions.checkNotNull(process, "Should not be callable after a destroy()");
		logger.info("Process \"" + this.config.mainClassName() + "\" died");
		restartWithBackoff();
	}

	@Override
	public void watchdogDied(InterruptedException e) {
		Preconditions.checkNotNull(process, "Should not be callable after a destroy()");
		logger.info("Watchdog of the \"" + this.config.mainClassName() + "\" process died, permanently stopping the process...");
		destroy(() -> {
			processManagerListener.unrecoverableErrorOccurred(JavaProcessManager.this, e);
		});
	}

	@Override
	public void initializationPerformed(T initializationParameter) {
		Preconditions.checkNotNull(processInitializationListener, "Should not be callable after a destroy()");
		logger.info("Initialization performed for process \"" + this.config.mainClassName() + "\"");
		processInitializationListener.initializationPerformed(initializationParameter);
		// Resets the restart count and time window, so the next failure waits only the base
		// timeout again.
		restartStrategy.initialized();
	}

	@Override
	public void initializationTimedout() {
		Preconditions.checkNotNull(processInitializationListener, "Should not be callable after a destroy()");
		logger.info("Process \"" + this.config.mainClassName() + "\" timed out");
		// True only while less than maxRestartTime has passed since the first start after the last
		// initialization.
		if (restartStrategy.shouldRestart()) {
			restartWithBackoff();
		} else {
			logger.info("No more restarts allowed for process \"" + this.config.mainClassName() + "\"");
			// The caller's listener hears about a timeout only once restarts have run out; earlier
			// timeouts only trigger a restart.
			destroy(() -> {
				processInitializationListener.initializationTimedout();
			});
		}
	}

	@Override
	public void initializationInterrupted(InterruptedException e) {
		Preconditions.checkNotNull(processInitializationListener, "Should not be callable after a destroy()");
		logger.error("Process initialization monitoring of \"" + this.config.mainClassName() + "\" was interrupted", e);
		// Interrupted monitoring is final: no restart is tried.
		destroy(() -> {
			processInitializationListener.initializationInterrupted(e);
		});
	}

}
