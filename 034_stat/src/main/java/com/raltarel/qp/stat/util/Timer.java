/*
 * Measures wall-clock milliseconds elapsed since the timer was constructed.
 */
package com.raltarel.qp.stat.util;

public class Timer {

	private long startTime;

	public Timer() {
		startTime = System.currentTimeMillis();
	}

	public long getElapsedMillis() {
		return System.currentTimeMillis() - startTime;
	}
}
