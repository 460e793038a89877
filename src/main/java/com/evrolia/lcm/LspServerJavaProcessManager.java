package com.evrolia.lcm;

import java.io.IOException;

public final class LspServerJavaProcessManager extends JavaProcessManager<LspServerStartupResult> {

	public LspServerJavaProcessManager(IProcessManagerListener javaProcessListener,
			ProcessInitializationListener<LspServerStartupResult> processInitializationListener,
			JavaProcessConfiguration processConfiguration) throws IOException {
		super(javaProcessListener, processInitializationListener, processConfiguration);
	}

	@Override
	protected ProcessInitializationAnalyzer<LspServerStartupResult> getProcessInitializationAnalyzer() {
		return new LspProcessInitializationAnalyzer();
	}

}
