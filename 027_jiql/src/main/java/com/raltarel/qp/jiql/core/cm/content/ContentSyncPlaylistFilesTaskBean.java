/*
 * Runs a sync of future playlist content files once at a given date on the injected TaskScheduler.
 * Scheduling a new date first cancels the pending run. The future handle is static, so every
 * instance shares it, and cancel on one instance stops a run scheduled by another. Errors thrown
 * by the sync are logged and not rethrown.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;

public class ContentSyncPlaylistFilesTaskBean implements ContentSyncTask {
	
	private static final Logger log = LoggerFactory.getLogger(ContentSyncPlaylistFilesTaskBean.class);

	private TaskScheduler taskScheduler;
	private SyncPlaylistFilesManager syncPlaylistFilesManager;

	/**
	 * This handle is static, so all instances share the last scheduled run; only that run can be
	 * cancelled.
	 */
	private static ScheduledFuture scheduleFuture; 
	
	@Autowired
	public void setTaskScheduler(TaskScheduler taskScheduler) {
		this.taskScheduler = taskScheduler;
	}

	@Autowired
	public void setSyncPlaylistFilesManager(SyncPlaylistFilesManager syncPlaylistFilesManager) {
		this.syncPlaylistFilesManager = syncPlaylistFilesManager;
	}
	
	@Override
	public void schedule(Date date) {
		cancel();		
		scheduleFuture = taskScheduler.schedule(this, date);		
	}

	@Override
	public void schedule(Trigger trigger) {
	}

	@Override
	public void cancel() {
		if (scheduleFuture != null) {
			// Passing true interrupts the sync if it is already running, not just a pending run.
			scheduleFuture.cancel(true);
		}
	}
	
	@Override
	public void run() {
		if(log.isDebugEnabled()) {
			log.debug("Executing thread to synchronize future playlist content files");
		}
		try {
			syncPlaylistFilesManager.syncFutureContent();
		}
		catch (Exception x) {
			// The exception is caught so the scheduler thread never sees it; the failure shows up
			// only in the log.
			log.error("Error, deleting content: " + x.getMessage(), QException.getQPStackTrace(x));
		}		
	}
}
