/*
 * Imports stat messages into the statistics tables, each message inside its own new transaction.
 * For every DataV2 entry, handleStatMessage applies branch changes, then branch group changes,
 * then appointment, visit, service point session and staff session rows through the DAOs. A
 * failure rolls back the whole message and stores it in failed_messages via FailedMessagesDAO.
 * reloadStatMessage replays such a stored message and removes its failed_messages row when the
 * replay succeeds. Transactions are opened, committed and rolled back by hand through
 * PlatformTransactionManager.
 */
package com.raltarel.qp.stat;

import com.raltarel.qp.stat.db.fact.dao.FactAppointmentDAO;
import com.raltarel.qp.stat.db.fact.dao.FactServicePointSessionDAO;
import com.raltarel.qp.stat.db.fact.dao.FactStaffSessionDAO;
import com.raltarel.qp.stat.db.fact.dao.FactVisitTransactionDAO;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.db.scd.dao.DimBranchGroupDAO;
import com.raltarel.qp.stat.json.Appointment;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.json.BranchGroup;
import com.raltarel.qp.stat.json.ServicePointSession;
import com.raltarel.qp.stat.json.StaffSession;
import com.raltarel.qp.stat.json.v2.DataV2;
import com.raltarel.qp.stat.json.v2.StatMessageV2;
import com.raltarel.qp.stat.json.v2.VisitV2;
import com.raltarel.qp.stat.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component("statManager")
public class StatManager {

	private static final Logger log = LoggerFactory.getLogger(StatManager.class);
	@Autowired
	private PlatformTransactionManager txManager;
	@Autowired
	private DimBranchGroupDAO dimBranchGroupDAO;
	@Autowired
	private DimBranchDAO dimBranchDAO;
	@Autowired
	private FactAppointmentDAO factAppointmentDAO;
	@Autowired
	private FactVisitTransactionDAO factVisitTransactionDAO;
	@Autowired
	private FactServicePointSessionDAO factServicePointSessionDAO;
	@Autowired
	private FactStaffSessionDAO factStaffSessionDAO;
	@Autowired
	private FailedMessagesDAO failedMessageDAO;

	private JSONUtil JSONUtil = new JSONUtil();

	/**
	 * Handles the stat message by inserting / updating the rows necessary.
	 * 
	 * @param message   - The StatMessage to save
	 * @param clientKey - Tenant to save the message under.
	 * @return - true if the message was persisted, false if it was stored as a
	 *         failed message
	 */
	@Async
	public Future<Boolean> handleStatMessage(StatMessageV2 message, Long clientKey) {
		// Stays null if beginTransaction throws, which is why the catch checks it before rolling
		// back.
		TransactionStatus status = null;
		// An empty data list counts as success: true is returned without opening a transaction or
		// touching failed_messages. Because of @Async, the body runs on Spring's task executor
		// when called through the proxy, and the Future carries the outcome.
		if (message.getData().size() == 0) {
			log.warn("Been sent a stat message without any data? Ignoring...");
			return new AsyncResult<Boolean>(true);
		}
		// The debug check avoids serializing the whole message to JSON when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Importing stat message: {}", JSONUtil.JsonPojoToString(message, false));
		}

		Long start = System.currentTimeMillis();

		try {
			// beginTransaction uses REQUIRES_NEW, which suspends any caller transaction, so this
			// import commits or rolls back on its own.
			status = this.beginTransaction("statTrans");
			if (status.isNewTransaction()) {
				log.debug("New Transaction started...");
			}

			// Entries are processed in list order, and within each entry branches come before
			// branch groups and facts; all of it runs between beginTransaction and commit.
			for (DataV2 data : message.getData()) {
				for (Branch branch : data.getBranches()) {
					if (branch.isDelete()) {
						this.deleteBranch(branch, clientKey);
					} else {
						this.addBranch(branch, clientKey);
					}
				}
				// Branch groups are reordered so deletions are applied before additions; see
				// sortBranchGroups.
				List<BranchGroup> sortedBranchGroups = this.sortBranchGroups(data.getBranchGroups());
				for (BranchGroup group : sortedBranchGroups) {
					if (group.isDelete()) {
						this.deleteBranchGroup(group, clientKey);
					} else {
						this.addBranchGroup(group, clientKey);
					}
				}
				for (Appointment appointment : data.getAppointments()) {
					this.addAppointment(appointment, clientKey);
				}
				for (VisitV2 visit : data.getVisits()) {
					this.addVisit(visit, clientKey);
				}
				for (ServicePointSession servicePointSession : data.getServicePointSessions()) {
					this.addServicePointSession(servicePointSession, clientKey);
				}
				for (StaffSession staffSession : data.getStaffSessions()) {
					this.addStaffSession(staffSession, clientKey);
				}
			}

			txManager.commit(status);

			Long stop = System.currentTimeMillis();
			log.debug("Transaction committed...");
			log.debug("Done importing stat message ({} ms)", (stop - start));
			return new AsyncResult<Boolean>(true);
		} catch (Throwable t) {
			if (status != null) {
				txManager.rollback(status);
				log.debug("Transaction rolled back...");
			}
			log.error("Error, persisting stat message.", t);
			log.error("Stat message: {}", JSONUtil.JsonPojoToString(message, false));
			// The failed message is written after the rollback, so it is not undone with the
			// import. If this write also fails, the message survives only in the log, and the
			// method still returns false.
			try {
				failedMessageDAO.insert(message);
			} catch (Exception x) {
				log.error("Failed persisting stat message to failed_messages table.");
			}
		}
		return new AsyncResult<Boolean>(false);
	}

	/**
	 * Retrieves a stat message that is saved in stat database failedMessage table.
	 * 
	 * @param id FailedMessage id
	 * @return the failed message as a JSON string, or null if not found.
	 */
	public String getFailedMessage(Integer id) {
		return failedMessageDAO.getFailedMessage(id);
	}

	/**
	 * Re-load the failed stat message that is saved in stat database
	 * failedMessage table. Deletes the row in FailedMessage if no exceptions occur
	 * 
	 * @param failedMessagesId - the ID of the FailedMessage
	 * @param message          - The failed StatMessageV2 to reload and save
	 * @param clientKey        - Tenant to save failed message under.
	 */
	public void reloadStatMessage(Integer failedMessagesId, StatMessageV2 message, Long clientKey) {
		TransactionStatus status = null;
		// Unlike handleStatMessage, an empty message is only logged. The method carries on, the
		// loops do nothing, and the failed_messages row is still deleted and the transaction
		// committed.
		if (message.getData().size() == 0) {
			log.warn("Reloading a stat message without any data? Ignoring...");
		}
		if (log.isDebugEnabled()) {
			log.debug("Reloading stat message: {}", JSONUtil.JsonPojoToString(message, false));
		}

		Long start = System.currentTimeMillis();

		try {
			status = this.beginTransaction("reloadTrans");
			if (status.isNewTransaction()) {
				log.debug("New Transaction started...");
			}

			for (DataV2 data : message.getData()) {
				for (Branch branch : data.getBranches()) {
					if (branch.isDelete()) {
						this.deleteBranch(branch, clientKey);
					} else {
						this.addBranch(branch, clientKey);
					}
				}
				// Unlike handleStatMessage, branch groups are applied in the order received,
				// without sortBranchGroups.
				for (BranchGroup group : data.getBranchGroups()) {
					if (group.isDelete()) {
						this.deleteBranchGroup(group, clientKey);
					} else {
						this.addBranchGroup(group, clientKey);
					}
				}
				for (Appointment appointment : data.getAppointments()) {
					this.addAppointment(appointment, clientKey);
				}
				for (VisitV2 visit : data.getVisits()) {
					this.addVisit(visit, clientKey);
				}
				for (ServicePointSession servicePointSession : data.getServicePointSessions()) {
					this.addServicePointSession(servicePointSession, clientKey);
				}
				for (StaffSession staffSession : data.getStaffSessions()) {
					this.addStaffSession(staffSession, clientKey);
				}
			}
			// The delete is the last step inside the try, so any earlier failure skips it and the
			// stored message stays available for another reload.
			failedMessageDAO.delete(failedMessagesId);
			txManager.commit(status);

			Long stop = System.currentTimeMillis();
			log.debug("Transaction committed...");
			log.debug("Done reloading stat message ({} ms)", (stop - start));
		} catch (Throwable t) {
			if (status != null) {
				txManager.rollback(status);
				log.debug("Transaction rolled back...");
			}
			log.error("Error, reloading stat message.", t);
			log.error("Stat message: {}", JSONUtil.JsonPojoToString(message, false));
		}
	}

	/**
	 * Stable partition: deleted groups come first in their original relative order, then the rest
	 * in order. Example: [add A, delete B, add C, delete D] becomes [delete B, delete D, add A,
	 * add C]. The first list is sized to the whole input because it ends up holding every group.
	 */
	private List<BranchGroup> sortBranchGroups(List<BranchGroup> incomingList) {
		List<BranchGroup> deletedGroups = new ArrayList<BranchGroup>(incomingList.size());
		List<BranchGroup> addedGroups = new ArrayList<BranchGroup>();
		for (BranchGroup group : incomingList) {
			if (group.isDelete()) {
				deletedGroups.add(group);
			} else {
				addedGroups.add(group);
			}
		}
		deletedGroups.addAll(addedGroups);
		return deletedGroups;
	}

	private void addBranchGroup(BranchGroup group, Long clientKey) {
		dimBranchGroupDAO.createOrUpdateDimension(clientKey, group);
	}

	private void deleteBranchGroup(BranchGroup group, Long clientKey) {
		dimBranchGroupDAO.delete(clientKey, group);
	}

	private void addBranch(Branch branch, Long clientKey) {
		dimBranchDAO.createOrUpdateDimension(clientKey, branch);
	}

	/**
	 * Deleting a branch also calls deleteBranchByOriginId on the branch group DAO with the same
	 * branch, inside the same import transaction.
	 */
	private void deleteBranch(Branch branch, Long clientKey) {
		dimBranchDAO.delete(clientKey, branch);
		dimBranchGroupDAO.deleteBranchByOriginId(clientKey, branch);
	}

	private void addAppointment(Appointment appointment, Long clientKey) {
		factAppointmentDAO.insertOrUpdate(appointment, clientKey, null);
	}

	private void addVisit(VisitV2 visit, Long clientKey) {
		factVisitTransactionDAO.insert(visit, clientKey);
	}

	private void addServicePointSession(ServicePointSession servicePointSession, Long clientKey) {
		factServicePointSessionDAO.insert(servicePointSession, clientKey);
	}

	private void addStaffSession(StaffSession staffSession, Long clientKey) {
		factStaffSessionDAO.insert(staffSession, clientKey);
	}

	/**
	 * Builds a named definition with PROPAGATION_REQUIRES_NEW, so every call gets a fresh
	 * transaction; the caller must commit or roll back the returned status.
	 */
	private TransactionStatus beginTransaction(String name) throws Exception {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// Explicitly setting the transaction name is something that can only be done
		// programmatically
		def.setName(name);
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		return txManager.getTransaction(def);
	}
}
