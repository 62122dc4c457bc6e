package com.raltarel.qp.calendar.sync;

/** 
 * Provides a shared lock object
 * used for synchronizing on critical sections.
 */
public class Semaphore {

	/**
	 * A single monitor for the whole JVM; every caller of obtainLock synchronizes on this same
	 * object.
	 */
	private static final Object lock = new Object();
	
	public static Object obtainLock() {
		return lock;
	}
}
