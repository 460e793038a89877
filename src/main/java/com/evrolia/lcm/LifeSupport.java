package com.evrolia.lcm;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Connects to the (parent) life support port and sends heartbeats to it.
 */
public class LifeSupport {

	public static final int HEARTBEAT_PERIOD_MS = 1000;
	private static final Logger logger = Logger.getLogger(LifeSupport.class);
	private final int portNumber;
	/**
	 * Assigned by the caller of startLifeSupport and read by the heartbeat thread, so it is
	 * volatile. It stays null until started.
	 */
	private volatile SettableFuture<Boolean> lifeSupportConnected;
	final private SettableFuture<Boolean> lifeSupportEndRequested;
	final private SettableFuture<Boolean> lifeSupportEnded;
	private volatile boolean shouldHang;

	public LifeSupport(int portNumber) {
		super();
		this.portNumber = portNumber;
		this.lifeSupportEndRequested = SettableFuture.create();
		this.lifeSupportEnded = SettableFuture.create();
		this.shouldHang = false;
	}

	/**
	 * Makes a connection to the parent life support server and
	 * periodically writes heartbeats to it
	 * 
	 * @return a future indicating when the life support connection is
	 *         established or unsuccessful.
	 */
	public Future<Boolean> startLifeSupport() {
		// isStarted is true once lifeSupportConnected exists, so a second call throws
		// IllegalStateException.
		Preconditions.checkState(!isStarted(), "Life support can only be started once");
		logger.debug("Starting life support");
		lifeSupportConnected = SettableFuture.create();
		Thread lifeSupportThread = new Thread(new LifeSupportRunnable(), "Life support thread");
		// As a daemon, the heartbeat thread does not keep the JVM alive.
		lifeSupportThread.setDaemon(true);
		lifeSupportThread.start();
		return lifeSupportConnected;
	}

	/**
	 * @return a future indicating when the life support connection is
	 *         established or unsuccessful.
	 */
	public Future<Boolean> getLifeSupportConnected() {
		return lifeSupportConnected;
	}

	private class LifeSupportRunnable implements Runnable {

		@Override
		public void run() {
			try {
				logger.debug("Connecting to deadman's server port " + portNumber);
				try (Socket socket = new Socket("localhost", portNumber)) {
					logger.debug("Connected to deadman's server port " + portNumber);
					socket.setKeepAlive(true);
					try (OutputStream outputStream = socket.getOutputStream()) {

						long heartbeat = 1;
						// Set only after the socket is open, so true means connected.
						lifeSupportConnected.set(true);
						// end() is noticed only between heartbeats, so stopping can take up to
						// HEARTBEAT_PERIOD_MS.
						while (!lifeSupportEndRequested.isDone()) {
							logger.debug("Sending heartbeat " + heartbeat++);
							// writing a byte
							// so the client can be sure the connection is alive
							outputStream.write(0);
							outputStream.flush();
							if (shouldHang) {
								// Joining its own thread blocks until interrupted while the socket
								// stays open.
								Thread.currentThread().join();
							} else {
								Thread.sleep(HEARTBEAT_PERIOD_MS);
							}
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				logger.debug(e);
				// Before a connection this makes waiters see cancellation. Once set(true) has run,
				// the cancel has no effect.
				lifeSupportConnected.cancel(true);
			}
			lifeSupportEnded.set(true);
		}

	}

	/**
	 * Stop the life support connection
	 */
	public void end() {
		logger.debug("Life support end requested");
		lifeSupportEndRequested.set(true);
	}

	/**
	 * Makes life support hang for testing. Important, it
	 * will not properly disconnect the heartbeat socket, to really simulate a
	 * server that remains connected, but stops responding.
	 */
	@VisibleForTesting
	public void hang() {
		logger.debug("Making life support hang but not disconnect");
		shouldHang = true;
	}

	/**
	 * @return a future that indicates the life support's thread terminated
	 */
	public SettableFuture<Boolean> lifeSupportTerminated() {
		return lifeSupportEnded;
	}

	private boolean isStarted() {
		return this.lifeSupportConnected != null;
	}
}
