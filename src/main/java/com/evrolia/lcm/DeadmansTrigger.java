package com.evrolia.lcm;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Listens on a free local port for one client that keeps a connection open as a heartbeat. The
 * client's first connection primes the trigger. After that it must send a 0 byte at least every
 * PATIENCE_MS. End of stream, any non-zero byte, a silence longer than PATIENCE_MS or an I/O error
 * runs runWhenDisconnected once.
 */
public class DeadmansTrigger {
	/**
	 * Longest allowed gap between two heartbeat bytes, also used as the socket read timeout.
	 */
	public static final int PATIENCE_MS = 5000;

	private final static Logger logger = Logger.getLogger(DeadmansTrigger.class);

	private Runnable runWhenDisconnected;
	private DeadmansTriggerRunnable poisonPillRunnable;
	// true when the first connection is made
	private SettableFuture<Boolean> deadmanPrimed;

	public DeadmansTrigger(Runnable runWhenDisconnected) {
		this.runWhenDisconnected = runWhenDisconnected;
		deadmanPrimed = SettableFuture.create();
	}

	/**
	 * Run the Poison Pill.
	 * 
	 * @return the port of the Poison Pill Server
	 * @throws IOException
	 *             if the server socket for the Poison Pill cannot be created
	 */
	public int startListening() throws IOException {
		// There is one server socket and one thread per instance, so a second start is refused
		// rather than opening another port.
		Preconditions.checkState(poisonPillRunnable == null, "The " + DeadmansTrigger.class.getName()
				+ " can only be started once");

		logger.debug("Creating server socket for deadman's trigger");
		// Port 0 lets the OS pick a free port. The caller learns it from the return value.
		ServerSocket serverSocket = new ServerSocket(0);
		int listeningPort = serverSocket.getLocalPort();

		logger.debug("Created server socket for deadman's trigger on port " + listeningPort);

		poisonPillRunnable = new DeadmansTriggerRunnable(serverSocket, runWhenDisconnected, deadmanPrimed);
		Thread poisonPillThread = new Thread(poisonPillRunnable, "Deadman's trigger");
		// Daemon so that a waiting trigger never keeps the JVM alive on its own.
		poisonPillThread.setDaemon(true);
		poisonPillThread.start();

		return listeningPort;
	}

	/**
	 * Completes with true when the first client connects. It stays incomplete if accept fails or
	 * no client ever connects.
	 */
	public Future<Boolean> deadmanPrimed() {
		return deadmanPrimed;
	}

	private static class DeadmansTriggerRunnable implements Runnable {
		private final ServerSocket socket;
		private final Runnable runWhenDisconnected;
		private final SettableFuture<Boolean> deadmanPrimed;

		public DeadmansTriggerRunnable(ServerSocket socket, Runnable runWhenDisconnected,
				SettableFuture<Boolean> deadmanPrimed) {
			this.socket = socket;
			this.runWhenDisconnected = runWhenDisconnected;
			this.deadmanPrimed = deadmanPrimed;
		}

		@Override
		public void run() {
			logger.debug("Waiting for first connection on port " + socket.getLocalPort());
			/*
			 * What we want is for the socket to accept the next connection and only
			 * handle the first one. The client should keep the connection open until
			 * it closes, at which point the connection is no longer useful.
			 */
			try (Socket client = socket.accept()) {
				logger.debug("Dead man's trigger is primed after first connection");
				deadmanPrimed.set(true);
				client.setKeepAlive(true);
				// Turns a silent client into a SocketTimeoutException after PATIENCE_MS instead of
				// blocking read forever.
				client.setSoTimeout(PATIENCE_MS);
				try (InputStream inputStream = client.getInputStream()) { 
					// Now we only need to dump the bytes the client sends us to see if it is still alive
					long byteCount = 1L;
					while (true) {
						logger.trace(
								"Waiting at most " + PATIENCE_MS + " ms for heartbeat from life support");
						int nextHeartbeat = inputStream.read();
						
						if (nextHeartbeat == -1) {
							logger.info("End of heartbeat stream reached");
							break;
						} else if(nextHeartbeat != 0) {
							logger.error("The heartbeat should be a continuous stream of messages consisting of 0 bytes but got a byte with value " + nextHeartbeat + " instead.  Assuming heartbeat has ended.");
							break;
						} else {
							logger.trace("Received heartbeat " + byteCount);
							byteCount++;
						} 
					}
				} 
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is an IOException, so its catch must stay before the
				// general one.
				logger.info("Heartbeat did not arrive in time");
			} catch (IOException e) {
				logger.info("Client disappeared.", e);
			} finally {
				logger.info("Deadman's trigger is started");
				// Runs on every exit path, including a failed accept before the trigger was
				// primed.
				runWhenDisconnected.run();
			} 
		}

	}
}
