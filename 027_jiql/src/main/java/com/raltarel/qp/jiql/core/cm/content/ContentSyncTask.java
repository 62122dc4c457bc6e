/*
 * A Runnable content sync job that can be scheduled by trigger or date and cancelled.
 */
package com.raltarel.qp.jiql.core.cm.content;

import java.util.Date;

import org.springframework.scheduling.Trigger;

public interface ContentSyncTask extends Runnable {
	
	void schedule(Trigger trigger);
	
	void schedule(Date date);
	
	void cancel();
	
	@Override
	void run();
}
