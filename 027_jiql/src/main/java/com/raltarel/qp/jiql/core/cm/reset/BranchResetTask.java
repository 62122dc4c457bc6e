/*
 * Runs one scheduled reset of a single branch, handed to the task scheduler by
 * BranchResetManagerBean. It blocks the branch, resets its CFM data, sends stat events when a
 * result comes back, commits the reset and clears device caches, checks that the trigger still
 * points to the future, and finally unblocks the branch. The reset and the commit are caught
 * separately, so a failed reset is still followed by the commit attempt. The three setters must be
 * called before run, as the manager does.
 */
package com.raltarel.qp.jiql.core.cm.reset;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BlockedBranches;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class BranchResetTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(BranchResetTask.class);
	private ConfigurationManager configurationManager;
	private CfmSendEventManager sendEventManager;
	private BlockedBranches blockedBranches;
	/**
	 * Used only to reschedule this branch through schedule when the trigger's next time has
	 * passed.
	 */
	private BranchResetManagerBean parent;
	private Integer branchId;
	private String branchName;
	private Trigger trigger;
	
	public BranchResetTask(Integer branchId, String branchName, Trigger trigger, BranchResetManagerBean parent) {
		this.parent = parent;
		this.branchId = branchId;
		this.branchName = branchName;
		this.trigger = trigger;
	}

	public void setConfigurationManager(ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}
	
	public void setSendEventManager(CfmSendEventManager sendEventManager) {
		this.sendEventManager = sendEventManager;
	}
	
	public void setBlockedBranches(BlockedBranches blockedBranches) {
		this.blockedBranches = blockedBranches;
	}

	@Override
	public void run() {
		log.info("Starting to reset branch '{}' ...", branchName);
		CfmResult cfmResult = null;
		try {
			// Because blocking happens inside the try, the finally block calls unBlockBranch even
			// if this call throws.
			blockedBranches.tryToBlockBranch(branchId);
			try {
				cfmResult = configurationManager.resetCFM(branchId, true, EndType.RESET);
				if (cfmResult != null) {
					sendEventManager.sendStatEvents(branchId, cfmResult);
				}
			} catch (Exception x) {
				log.error("Error, during reset of branch " + branchId + ", " + x.getMessage(), QException.getQPStackTrace(x));
			}
			// Runs whether or not the reset step succeeded.
			try {
				configurationManager.commitResetCFMAndClearDeviceCaches(branchId);
			} catch (Exception x) {
				log.error("Error, during reset commit of branch " + branchId + ", " + x.getMessage(), QException.getQPStackTrace(x));
			}

			validateNextExecutionTime();

			log.info("Branch reset for branch {} done. Next run @ {}", branchId, trigger.nextExecutionTime(new SimpleTriggerContext()));
		} finally {
			blockedBranches.unBlockBranch(branchId);
		}
	}
	
	/**
	 * The trigger is evaluated with an empty context, that is, from now. A time in the past makes
	 * the parent schedule the branch again; that call cancels this task's own future, with
	 * interruption, before building a new trigger from the branch's current setting.
	 */
	void validateNextExecutionTime() {
		Date nextExecutionTime = trigger.nextExecutionTime(new SimpleTriggerContext());
		
		if (nextExecutionTime.getTime() < System.currentTimeMillis()) {
			try {
				log.info("Rescheduling branch {} reset.", branchId);
				this.parent.schedule(branchId);
			} catch (QException e) {
				// A failed reschedule is only logged, without the exception or its stack trace.
				log.error("Could not reschedule failing branch {} reset.", branchId);
			}
		}
	}
}
