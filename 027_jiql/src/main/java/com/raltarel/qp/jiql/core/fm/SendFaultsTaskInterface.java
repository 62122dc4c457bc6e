/*
 * Runnable type used to look up and schedule the send task bean.
 */
package com.raltarel.qp.jiql.core.fm;

public interface SendFaultsTaskInterface extends Runnable {
	public void run();
}
