package com.megasoft.ikernel;

/**
 * The source of requests that an MSGenServer pool serves: each worker asks it for the next request.
 */
public interface MSIServer {
	/** Runs once when the pool starts, before any worker exists. */
	void runInicio() throws Exception;

	/** Blocks until the next request arrives; null means none came in time. */
	Object getRequest() throws Exception;

	/** Told that the pool stopped because of ex. */
	void finaliza(Exception ex);
}
