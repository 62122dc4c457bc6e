package com.raltarel.qp.core.media;

/**
 * Periodic media scanning that stays idle until the implementation is activated.
 */
public interface MediaDistributor {

	/**
	 * Scan the media folder for files not found in the checksum DB table
	 */
	void scan();

	/**
	 * Activate the schedule
	 */
	void activate();
}
