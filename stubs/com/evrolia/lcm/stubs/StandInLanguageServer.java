/*
 * Stand-in for the language server, the maker's own program, which cannot be had here.
 * It does the child's part through the library's own child-side calls: it listens on a
 * free port, starts a deadman's trigger that ends it, announces both ports on stdout and
 * then accepts connections until it is ended.
 */
package com.evrolia.lcm.stubs;

import com.evrolia.lcm.DeadmansTrigger;
import com.evrolia.lcm.LspOutConsumer;
import com.evrolia.lcm.LspServerStartupResult;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.OptionalInt;

public final class StandInLanguageServer {

	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(0)) {
			int deadmansPort = new DeadmansTrigger(() -> System.exit(0)).startListening();
			LspOutConsumer.lspServerStartupResultToStdout(
					new LspServerStartupResult(server.getLocalPort(), OptionalInt.of(deadmansPort)));
			while (true) {
				try (Socket client = server.accept()) {
					// the stand-in speaks no protocol: a connection is accepted and closed
				}
			}
		}
	}
}
