package com.megasoft.ikernel;

/**
 * Makes the action of each new pool worker.
 */
public interface MSIActionFactory {
	MSIClientAction create() throws Exception;
}
