package com.megasoft.ikernel;

/**
 * What one pool worker runs: starting and ready once, action for each request, ending when the
 * worker ends.
 */
public interface MSIClientAction {
	void starting(MSGenServer server, MSGenServer.MSClient cliente) throws Exception;

	void action(Object request);

	void ending();

	void ready();
}
