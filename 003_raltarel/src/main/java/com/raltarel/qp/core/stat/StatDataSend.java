package com.raltarel.qp.core.stat;

import javax.ejb.Local;

/**
 * Interface for activating the sending of STAT data.<br>
 */
@Local
public interface StatDataSend {

	/**
	 * Until this is called, the periodic sender does nothing.
	 */
	public abstract void activate();

}
