package com.megasoft.ikernel;

/**
 * A wait ran out of time.
 */
public class TimeOut extends Exception {
	public TimeOut(String msg) {
		super(msg);
	}
}
