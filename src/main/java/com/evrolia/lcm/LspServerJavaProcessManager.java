/*
 * JavaProcessManager for an LSP server child whose initialization result is the server's startup
 * ports; each process creation asks for a new LspProcessInitializationAnalyzer to parse them.
 */
package com.evrolia.lcm;

import java.io.IOException;

public final class LspServerJavaProcessManager extends JavaProcessManager<LspServerStartupResult> {

	public LspServerJavaProcessManager(IProcessManagerListener processManagerListener,
			ProcessInitializationListener<LspServerStartupResult> processInitializationListener,
			JavaProcessConfiguration processConfiguration) throws IOException {
		super(processManagerListener, processInitializationListener, processConfiguration);
	}

	@Override
	protected ProcessInitializationAnalyzer<LspServerStartupResult> getProcessInitializationAnalyzer() {
		return new LspProcessInitializationAnalyzer();
	}

}
