/*
 * Immutable value holding the LSP protocol port and the optional deadman's trigger port parsed
 * from the server's startup line.
 */
package com.evrolia.lcm;

import java.util.OptionalInt;

/**
 * POJO to store the result of the LspServer's startup.
 */
public class LspServerStartupResult {

	private final int lspProtocolPort;
	/**
	 * Empty when the startup line had no deadman's trigger part.
	 */
	private final OptionalInt deadmansPort;

	public LspServerStartupResult(int lspProtocolPort, OptionalInt deadmansPort) {
		super();
		this.lspProtocolPort = lspProtocolPort;
		this.deadmansPort = deadmansPort;
	}

	public OptionalInt getDeadmansPort() {
		return deadmansPort;
	}

	public int getMainPort() {
		return lspProtocolPort;
	}

	@Override
	public String toString() {
		return "LspServerStartupResult [lspProtocolPort=" + lspProtocolPort + ", deadmansPort=" + deadmansPort + "]";
	}

}
