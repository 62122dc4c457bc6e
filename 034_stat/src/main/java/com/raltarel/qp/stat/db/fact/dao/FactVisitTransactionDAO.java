/*
 * Turns one visit's JSON, with its ordered event list, into rows of fact_visit_transaction, with
 * one row for each visit transaction that ends. The public insert method resolves the branch and
 * visit dimensions once, then walks the events in order. A single TempVisit is carried from
 * handler to handler and collects dimension keys and timestamps. Handlers that close a transaction
 * (remove, no-show, recycle, transfer, end) write it through insertVisit, and some of them start a
 * fresh TempVisit for the next transaction. Marks are inserted last, using per-service waiting
 * times gathered during the walk; the two count queries stand alone.
 */
package com.raltarel.qp.stat.db.fact.dao;

import com.raltarel.qp.stat.db.dim.DimLanguage;
import com.raltarel.qp.stat.db.dim.dao.DimLanguageDAO;
import com.raltarel.qp.stat.db.fact.TempVisit;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.journey.dto.DimService;
import com.raltarel.qp.stat.journey.repository.DimServicePointRepository;
import com.raltarel.qp.stat.journey.repository.DimServiceRepository;
import com.raltarel.qp.stat.journey.visit.dto.DimEntryPoint;
import com.raltarel.qp.stat.journey.visit.dto.DimOutcome;
import com.raltarel.qp.stat.journey.visit.dto.DimQueue;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.journey.visit.dto.DimVerticalMessage;
import com.raltarel.qp.stat.journey.visit.dto.DimVisit;
import com.raltarel.qp.stat.journey.visit.dto.DimWorkProfile;
import com.raltarel.qp.stat.journey.visit.repository.DimEntryPointRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimOutcomeRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimQueueRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimVerticalMessageRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimVisitRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimWorkProfileRepository;
import com.raltarel.qp.stat.json.Appointment;
import com.raltarel.qp.stat.json.EntryPoint;
import com.raltarel.qp.stat.json.GenderEnum;
import com.raltarel.qp.stat.json.Language;
import com.raltarel.qp.stat.json.Mark;
import com.raltarel.qp.stat.json.QueueTypeEnum;
import com.raltarel.qp.stat.json.ServicePoint;
import com.raltarel.qp.stat.json.VerticalMessage;
import com.raltarel.qp.stat.json.v2.VisitEventV2;
import com.raltarel.qp.stat.json.v2.VisitV2;
import com.raltarel.qp.stat.util.DimUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

/**
 * JDBC DAO whose event handlers each take the current TempVisit and return the one to carry
 * forward, so the caller must always reassign tempVisit from the return value. Handlers that
 * restart a transaction return a different object from the one they were given.
 */
@Deprecated
@Repository("factVisitTransactionDAO")
public class FactVisitTransactionDAO extends JdbcDaoSupport {

    private static final Logger log = LoggerFactory.getLogger(FactVisitTransactionDAO.class);

    /**
     * Outcome codes 1 to 10 are written as visit_outcome_key for each inserted row, and each code
     * is chosen by the event type that closed the transaction.
     */
    private static final int VISIT_OUTCOME_NORMAL = 1;
    private static final int VISIT_OUTCOME_NOSHOW = 2;
    private static final int VISIT_OUTCOME_REMOVE = 3;
    private static final int VISIT_OUTCOME_RECYCLE = 4;
    private static final int VISIT_OUTCOME_TRANSFER_TO_QUEUE = 5;
    private static final int VISIT_OUTCOME_TRANSFER_TO_SERVICE_POINT = 6;
    private static final int VISIT_OUTCOME_TRANSFER_TO_STAFF = 7;
    private static final int VISIT_OUTCOME_REMOVE_BY_RESET = 8;
    private static final int VISIT_OUTCOME_REMOVE_BY_CUSTOMER = 9;
    protected static final int VISIT_OUTCOME_END_BY_FORCE_LOGOUT = 10;

    /**
     * Fixed origin id given to every DimVisit built here, instead of an id taken from the visit
     * JSON.
     */
    private static final Long VISIT_ORIG_ID_PRE_61 = -1L;

    /**
     * Dimension and fact collaborators injected by Spring; each dimension lookup below builds a
     * DTO and asks one of these to find or create the matching row and return its id.
     */
    @Autowired
    private DimBranchDAO dimBranchDAO;

    @Autowired
    private DimVisitRepository dimVisitRepository;

    @Autowired
    private DimVerticalMessageRepository dimVerticalMessageRepository;

    @Autowired
    private DimServiceRepository dimServiceRepository;

    @Autowired
    private DimQueueRepository dimQueueRepository;

    @Autowired
    private DimEntryPointRepository dimEntryPointRepository;

    @Autowired
    private DimServicePointRepository dimServicePointRepository;

    @Autowired
    private DimStaffDAO dimStaffDAO;

    @Autowired
    private DimWorkProfileRepository dimWorkProfileRepository;

    @Autowired
    private DimOutcomeRepository dimOutcomeRepository;

    @Autowired
    private FactAppointmentDAO factAppointmentDAO;

    @Autowired
    private FactMarkDAO factMarkDAO;

    @Autowired
    private FactDeliveredServiceDAO factDeliveredServiceDAO;

    @Autowired
    private DimLanguageDAO dimLanguageDAO;

    /**
     * Create a new instance of FactVisitTransactionDAO.
     *
     * @param ds
     *            JDBC DataSource
     */
    @Autowired
    public FactVisitTransactionDAO(DataSource ds) {
        // Hands the DataSource to JdbcDaoSupport so that getJdbcTemplate() in insertVisit and the
        // count queries has a connection source.
        setDataSource(ds);
    }

    /**
     * Create new fact_visit_transaction row.
     *
     * @param visit
     *            visit transaction JSON object
     * @param clientKey
     *            client Id
     */
    public void insert(VisitV2 visit, Long clientKey) {
        // The branch dimension is resolved once per visit; both its surrogate id and its origin id
        // are passed down to every dimension lookup and every inserted row.
        DimBranch dimBranch = dimBranchDAO.findOrCreateDimension(clientKey, visit.getBranch());

        Long branchKey = dimBranch.getId();
        // The visit dimension row is created or updated before any event is handled, so all
        // transaction rows of this visit share one visitKey.
        DimVisit dimVisit = getDimVisit(visit, dimBranch);
        Long visitKey = dimVisit.getId();

        // Stays null until a VISIT_CREATE event arrives; the other handlers, except the create
        // handler, dereference it, so a list that does not begin with VISIT_CREATE fails on the
        // first such event.
        TempVisit tempVisit = null;
        // Maps a service key to the waiting time of its latest called or ended transaction; a
        // second entry for the same service replaces the first, so the last one in event order
        // wins.
        Map<Long, Integer> serviceWaitingTimeMap = new HashMap<Long, Integer>();

        // Events are handled strictly in list order. For example CREATE, CALL, TRANSFER_TO_QUEUE,
        // CALL, END writes two rows: outcome 5 at the transfer, then outcome 1 at the end, and the
        // second row's create time is the transfer timestamp.
        for (VisitEventV2 event : visit.getEvents()) {
            switch (event.getEventType()) {
                case VISIT_CREATE:
                    tempVisit = handleVisitCreate(event, tempVisit, clientKey, dimBranch);
                    break;
                case VISIT_REMOVE:
                    tempVisit = handleVisitRemove(event, tempVisit, clientKey, dimBranch, visitKey, visit);
                    break;
                case VISIT_REMOVE_BY_RESET:
                    tempVisit = handleVisitRemoveByReset(event, tempVisit, clientKey, dimBranch, visitKey, visit);
                    break;
                case VISIT_REMOVE_BY_CUSTOMER:
                    tempVisit = handleVisitRemoveByCustomer(event, tempVisit, clientKey, dimBranch, visitKey, visit);
                    break;
                case VISIT_CALL:
                    tempVisit = handleVisitCall(event, tempVisit, clientKey, dimBranch);
                    break;
                case VISIT_NEXT:
                    // VISIT_NEXT is handled like VISIT_CALL
                    tempVisit = handleVisitCall(event, tempVisit, clientKey, dimBranch);
                    // The waiting time is recorded right after the call handler has set callTime,
                    // measured from the current transaction's createTime.
                    serviceWaitingTimeMap.put(tempVisit.getServiceKey(),
                         DimUtils.diffSeconds(tempVisit.getCreateTime(), tempVisit.getCallTime()));
                    break;
                case VISIT_NOSHOW:
                    tempVisit = handleVisitNoshow(event, tempVisit, clientKey, dimBranch, visitKey, visit);
                    break;
                case VISIT_RECYCLE:
                    tempVisit = handleVisitRecycle(event, tempVisit, clientKey, dimBranch, visitKey, visit);
                    break;
                case VISIT_CONFIRM:
                    tempVisit = handleVisitConfirm(event, tempVisit);
                    break;
                case VISIT_WRAPUP:
                    tempVisit = handleVisitWrapup(event, tempVisit);
                    break;
                case VISIT_TRANSFER_TO_QUEUE:
                    // The three transfer outcomes insert the current row and then restart a new
                    // transaction inside handleVisitEnd, so tempVisit afterwards holds the next
                    // transaction.
                    tempVisit = handleVisitEnd(event, VISIT_OUTCOME_TRANSFER_TO_QUEUE, tempVisit, clientKey, dimBranch,
                         visitKey, visit);
                    break;
                case VISIT_TRANSFER_TO_SERVICE_POINT_POOL:
                    tempVisit = handleVisitEnd(event, VISIT_OUTCOME_TRANSFER_TO_SERVICE_POINT, tempVisit, clientKey,
                         dimBranch, visitKey, visit);
                    break;
                case VISIT_TRANSFER_TO_USER_POOL:
                    tempVisit = handleVisitEnd(event, VISIT_OUTCOME_TRANSFER_TO_STAFF, tempVisit, clientKey, dimBranch,
                         visitKey, visit);
                    break;
                case VISIT_END:
                    tempVisit = handleVisitEnd(event, VISIT_OUTCOME_NORMAL, tempVisit, clientKey, dimBranch, visitKey,
                         visit);
                    // For a normal end handleVisitEnd does not restart, so tempVisit still holds
                    // the just-ended transaction and its service key and times are the ones
                    // recorded here.
                    serviceWaitingTimeMap.put(tempVisit.getServiceKey(),
                         DimUtils.diffSeconds(tempVisit.getCreateTime(), tempVisit.getCallTime()));
                    break;
                case VISIT_END_BY_FORCE_LOGOUT:
                    // A forced logout is also excluded from the restart in handleVisitEnd, so, as
                    // with a normal end, the ended transaction's waiting time is recorded.
                    tempVisit = handleVisitEnd(event, VISIT_OUTCOME_END_BY_FORCE_LOGOUT, tempVisit, clientKey,
                         dimBranch, visitKey, visit);
                    serviceWaitingTimeMap.put(tempVisit.getServiceKey(),
                         DimUtils.diffSeconds(tempVisit.getCreateTime(), tempVisit.getCallTime()));
                    break;
                default:
                    // other event types are not used
                    break;
            }
        }

        // Marks are inserted only after every event has run, so they see the complete waiting-time
        // map; a null marks list is skipped, and an empty list inserts nothing.
        if (visit.getMarks() != null) {
            for (Mark mark : visit.getMarks()) {
                factMarkDAO.insert(mark, clientKey, visitKey, dimBranch, serviceWaitingTimeMap);
            }
        }

    }

    /**
     * Discards any previous TempVisit and starts a transaction timed from the event timestamp. The
     * service and queue come from the event, and the entry point is set only if the event carries
     * one.
     */
    private TempVisit handleVisitCreate(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        log.debug("Handling VISIT_CREATE.");

        tempVisit = new TempVisit();
        getServiceAndQueueForVisit(event, tempVisit, clientKey, branch);
        if (event.getEntryPoint() != null) {
            tempVisit.setEntryPointKey(lookupEntryPoint(branch, event.getEntryPoint()).getId());
        }
        tempVisit.setCreateTime(event.getTimeStamp());

        return tempVisit;
    }

    /**
     * Builds an entry point keyed by its origin id and the branch and returns the repository's
     * existing or new row. The id is narrowed with intValue, so ids outside the int range wrap.
     */
    private DimEntryPoint lookupEntryPoint(DimBranch branch, EntryPoint entryPoint) {
        DimEntryPoint dimEntryPoint = new DimEntryPoint();
        dimEntryPoint.setName(entryPoint.getName());
        dimEntryPoint.setOriginId(entryPoint.getId().intValue());
        dimEntryPoint.setBranchOriginId(branch.getOriginId());
        dimEntryPoint.setBranchKey(branch.getId());

        return dimEntryPointRepository.getOrCreateEntryPoint(dimEntryPoint);

    }

    /**
     * Like handleVisitCreate, but used when a transaction restarts after a recycle or transfer.
     * The entry point is read without a null check, so such events must carry one.
     */
    private TempVisit handleVisitStart(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        log.debug("Handling VISIT_START.");

        tempVisit = new TempVisit();
        getServiceAndQueueForVisit(event, tempVisit, clientKey, branch);
        tempVisit.setCreateTime(event.getTimeStamp());
        tempVisit.setEntryPointKey(lookupEntryPoint(branch, event.getEntryPoint()).getId());

        return tempVisit;
    }

    /**
     * Fills in the service and queue only where the current transaction still lacks them, then
     * closes it as removed.
     */
    private TempVisit handleVisitRemove(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch,
         Long visitKey, VisitV2 visit) {
        log.debug("Handling VISIT_REMOVE.");
        addServiceAndQueueToVisit(event, tempVisit, clientKey, branch);

        // The remove timestamp is stored as the call time, not the end time, so the waiting time
        // runs from create to removal.
        tempVisit.setCallTime(event.getTimeStamp());
        tempVisit.setVisitOutcomeKey(VISIT_OUTCOME_REMOVE);
        insertVisit(tempVisit, clientKey, branch.getId(), visitKey, visit);

        return tempVisit;
    }

    /**
     * Removal by reset and removal by customer differ only in the outcome code passed to the
     * shared handler.
     */
    private TempVisit handleVisitRemoveByReset(VisitEventV2 event, TempVisit tempVisit, Long clientKey,
         DimBranch branch, Long visitKey, VisitV2 visit) {
        log.debug("Handling VISIT_REMOVE_BY_RESET.");

        return handleAnyVisitRemove(VISIT_OUTCOME_REMOVE_BY_RESET, event, tempVisit, clientKey, branch, visitKey,
             visit);
    }

    private TempVisit handleVisitRemoveByCustomer(VisitEventV2 event, TempVisit tempVisit, Long clientKey,
         DimBranch branch, Long visitKey, VisitV2 visit) {
        log.debug("Handling VISIT_REMOVE_BY_CUSTOMER.");

        return handleAnyVisitRemove(VISIT_OUTCOME_REMOVE_BY_CUSTOMER, event, tempVisit, clientKey, branch, visitKey,
             visit);
    }

    /**
     * Unlike handleVisitRemove, this leaves callTime and endTime as they were and only sets the
     * outcome before inserting.
     */
    private TempVisit handleAnyVisitRemove(int outcomeType, VisitEventV2 event, TempVisit tempVisit, Long clientKey,
         DimBranch branch, Long visitKey, VisitV2 visit) {
        addServiceAndQueueToVisit(event, tempVisit, clientKey, branch);
        tempVisit.setVisitOutcomeKey(outcomeType);
        insertVisit(tempVisit, clientKey, branch.getId(), visitKey, visit);

        return tempVisit;
    }

    private void addServiceAndQueueToVisit(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        addServiceToVisit(event, tempVisit, clientKey, branch);
        addQueueToVisit(event, tempVisit, clientKey, branch);
    }

    /**
     * Only fills a missing service key, so the service set at create time wins over the one on
     * later events.
     */
    private void addServiceToVisit(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        if (tempVisit.getServiceKey() == null) {
            getServiceForVisit(event, tempVisit, clientKey, branch);
        }
    }

    private void addQueueToVisit(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        if (tempVisit.getQueueKey() == null) {
            getQueueForVisit(event, tempVisit, clientKey, branch);
        }
    }

    /**
     * Service and queue are filled only if missing. The service point and call time are
     * overwritten on every call, and staff and work profile are overwritten only when the event
     * carries them.
     */
    private TempVisit handleVisitCall(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        log.debug("Handling VISIT_CALL.");

        addServiceAndQueueToVisit(event, tempVisit, clientKey, branch);

        // The event's service point is read without a null check, so every VISIT_CALL and
        // VISIT_NEXT event must name one.
        tempVisit.setServicePointKey(getServicePointKey(branch, event.getServicePoint()));
        if (tempVisit.getEntryPointKey() == null && event.getEntryPoint() != null) { // Override on first call
            tempVisit.setEntryPointKey(lookupEntryPoint(branch, event.getEntryPoint()).getId());
        }
        if (event.getStaff() != null) {
            // Staff goes through a create-or-update call that returns the key directly, unlike the
            // other dimensions, which return a DTO.
            tempVisit.setStaffKey(dimStaffDAO.createOrUpdateDimension(event.getStaff(), clientKey));
        }
        if (event.getWorkProfile() != null) {
            tempVisit.setWorkProfileKey((getDimWorkProfile(event, branch)).getId());
        }

        // A repeated call on the same transaction moves callTime forward, which shortens the
        // waiting time and lengthens the transaction time written later.
        tempVisit.setCallTime(event.getTimeStamp());

        return tempVisit;
    }

    /**
     * Builds the service point from its origin id and the branch, then returns only the surrogate
     * id of the found or created row.
     */
    private Long getServicePointKey(DimBranch branch, ServicePoint servicePoint) {
        DimServicePoint dimServicePoint = new DimServicePoint();
        dimServicePoint.setName(servicePoint.getName());
        dimServicePoint.setOriginId(servicePoint.getId().intValue());
        dimServicePoint.setBranchOriginId(branch.getOriginId());
        dimServicePoint.setBranchKey(branch.getId());

        DimServicePoint newDimServicePoint = dimServicePointRepository.getOrCreateServicePoint(dimServicePoint);

        return newDimServicePoint.getId();
    }

    /**
     * Closes the current transaction with outcome 4 at the recycle timestamp, then starts a new
     * transaction timed from that same timestamp.
     */
    private TempVisit handleVisitRecycle(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch,
         Long visitKey, VisitV2 visit) {
        log.debug("Handling VISIT_RECYCLE.");

        tempVisit.setEndTime(event.getTimeStamp());
        tempVisit.setVisitOutcomeKey(VISIT_OUTCOME_RECYCLE);
        insertVisit(tempVisit, clientKey, branch.getId(), visitKey, visit);
        // The returned object replaces the recycled one, so later events update only the restarted
        // transaction.
        tempVisit = handleVisitStart(event, tempVisit, clientKey, branch);

        return tempVisit;
    }

    /**
     * Closes the transaction as a no-show. A queue key is required for the row, so a placeholder
     * queue fills in when none was ever set.
     */
    private TempVisit handleVisitNoshow(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch,
         Long visitKey, VisitV2 visit) {
        log.debug("Handling VISIT_NOSHOW.");

        // This happens when no event so far carried a queue; the placeholder gets queue type key 1
        // and no queue waiting-time level.
        if (tempVisit.getQueueKey() == null) {
            DimQueue dummyQueue = getDimQueueForUnservedService(branch);
            tempVisit.setQueueKey(dummyQueue.getId());
            tempVisit.setQueueTypeKey(1);
        }

        tempVisit.setEndTime(event.getTimeStamp());
        tempVisit.setVisitOutcomeKey(VISIT_OUTCOME_NOSHOW);
        insertVisit(tempVisit, clientKey, branch.getId(), visitKey, visit);

        return tempVisit;
    }

    private TempVisit handleVisitConfirm(VisitEventV2 event, TempVisit tempVisit) {
        log.debug("Handling VISIT_CONFIRM.");

        tempVisit.setConfirmTime(event.getTimeStamp());

        return tempVisit;
    }

    private TempVisit handleVisitWrapup(VisitEventV2 event, TempVisit tempVisit) {
        log.debug("Handling VISIT_WRAPUP.");

        tempVisit.setWrapupTime(event.getTimeStamp());

        return tempVisit;
    }

    /**
     * Shared closing step for normal ends, transfers and forced logouts: it resolves the service
     * outcome, stamps the end time, inserts the row and writes any delivered services. The event's
     * service and delivered-services list are dereferenced without null checks.
     */
    protected TempVisit handleVisitEnd(VisitEventV2 event, int outcome, TempVisit tempVisit, Long clientKey,
         DimBranch branch, Long visitKey, VisitV2 visit) {
        log.debug("Handling VISIT_END.");

        // The service outcome is optional; without one the outcome_key column keeps whatever an
        // earlier end set on this TempVisit, or null.
        if (event.getService().getOutcome() != null) {
            DimOutcome dimOutcome = new DimOutcome();
            dimOutcome.setOriginId(event.getService().getOutcome().getId().intValue());
            dimOutcome.setName(event.getService().getOutcome().getName());
            dimOutcome.setBranchOriginId(branch.getOriginId());

            tempVisit.setOutcomeKey(dimOutcomeRepository.getOrCreateOutcome(dimOutcome).getId());
        }

        tempVisit.setEndTime(event.getTimeStamp());

        // A normal end is excluded, so a visit that ends normally without a call keeps a null call
        // time.
        if (outcome != VISIT_OUTCOME_NORMAL && tempVisit.getCallTime() == null) {
            /*
             * If a visit transaction was started but not called, the Call Time is set to the ending time.
             */
            tempVisit.setCallTime(tempVisit.getEndTime());
        }
        tempVisit.setVisitOutcomeKey(outcome);
        // Same placeholder rule as the no-show handler, so every row inserted from here has a
        // queue key.
        if (tempVisit.getQueueKey() == null) {
            DimQueue dummyQueue = getDimQueueForUnservedService(branch);
            tempVisit.setQueueKey(dummyQueue.getId());
            tempVisit.setQueueTypeKey(1);
        }
        insertVisit(tempVisit, clientKey, branch.getId(), visitKey, visit);

        // Delivered services are written after the transaction row, passing the TempVisit as it
        // stands after insertion.
        if (event.getDeliveredServices().size() > 0) {
            factDeliveredServiceDAO.insert(clientKey, branch, visitKey, tempVisit, event.getDeliveredServices());
        }

        // From insert, this restart runs only for the three transfer outcomes, since normal and
        // forced-logout ends are excluded.
        if (outcome != VISIT_OUTCOME_NORMAL && outcome != VISIT_OUTCOME_END_BY_FORCE_LOGOUT) {
            // Emulate a new VISIT_START event when a transfer occurs.
            tempVisit = handleVisitStart(event, tempVisit, clientKey, branch);
        }

        return tempVisit;
    }

    /**
     * Sets the service from the event unconditionally, with no null check on the service. The
     * queue, with its type and waiting-time level, is set only when the event carries one.
     */
    private void getServiceAndQueueForVisit(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        tempVisit.setServiceKey(getDimService(event, branch).getId());

        if (event.getQueue() != null) {
            DimQueue queue = getDimQueue(event, branch);
            tempVisit.setQueueKey(queue.getId());
            // The queue type key is taken from the JSON type through QueueTypeEnum, and the same
            // mapping is stored on the queue dimension in getDimQueue.
            tempVisit.setQueueTypeKey(QueueTypeEnum.fromValue(event.getQueue().getType()));
            tempVisit.setQueueWtLvl(queue.getWaitingTimeSl());
        }

        if (event.getService().getTrtLevel() != null) {
            tempVisit.setServiceTrtLvl(event.getService().getTrtLevel());
        }

        // A service without a vertical message leaves verticalMessageKey unchanged, which is null
        // on a fresh TempVisit.
        getVerticalMessageKey(event.getService().getVerticalMessage(), tempVisit, branch);
    }

    /**
     * Null-safe variant used when filling gaps: an event without a service leaves the service key,
     * TRT level and vertical message untouched.
     */
    private void getServiceForVisit(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        if (event.getService() != null) {
            tempVisit.setServiceKey(getDimService(event, branch).getId());

            if (event.getService().getTrtLevel() != null) {
                tempVisit.setServiceTrtLvl(event.getService().getTrtLevel());
            }

            getVerticalMessageKey(event.getService().getVerticalMessage(), tempVisit, branch);
        }
    }

    /**
     * Resolves the vertical message by origin id and branch origin id, without the branch key, and
     * stores its id; a null message is a no-op.
     */
    private void getVerticalMessageKey(VerticalMessage verticalMessage, TempVisit tempVisit, DimBranch branch) {
        if (verticalMessage != null) {
            DimVerticalMessage dimVerticalMessage = new DimVerticalMessage();
            dimVerticalMessage.setName(verticalMessage.getName());
            dimVerticalMessage.setOriginId(verticalMessage.getId().intValue());
            dimVerticalMessage.setBranchOriginId(branch.getOriginId());

            DimVerticalMessage resultingVerticalMessage = dimVerticalMessageRepository
                 .getOrCreateVerticalMessage(dimVerticalMessage);
            tempVisit.setVerticalMessageKey(resultingVerticalMessage.getId());
        }
    }

    private void getQueueForVisit(VisitEventV2 event, TempVisit tempVisit, Long clientKey, DimBranch branch) {
        if (event.getQueue() != null) {
            DimQueue queue = getDimQueue(event, branch);
            tempVisit.setQueueKey(queue.getId());
            tempVisit.setQueueTypeKey(QueueTypeEnum.fromValue(event.getQueue().getType()));
            tempVisit.setQueueWtLvl(queue.getWaitingTimeSl());
        }
    }

    /**
     * Builds the visit dimension from visit-level fields only; no event data is used, so it can be
     * resolved before the event loop.
     */
    private DimVisit getDimVisit(VisitV2 visit, DimBranch dimBranch) {
        DimVisit dimVisit = new DimVisit();
        dimVisit.setBranchOriginId(dimBranch.getOriginId());
        dimVisit.setOriginId(VISIT_ORIG_ID_PRE_61);
        dimVisit.setTicketId(visit.getTicketId());
        // The wall-clock time of processing is stored as the timestamp, not any event time.
        dimVisit.setTimestamp(System.currentTimeMillis());
        DimLanguage dimLanguage = getDimLanguage(visit.getLanguage());
        dimVisit.setLanguageKey(dimLanguage != null ? dimLanguage.getId() : null);
        // Gender and language map to null when absent rather than to a default key.
        dimVisit.setGenderKey(visit.getGender() != null ? GenderEnum.fromValue(visit.getGender()) : null);
        dimVisit.setCustom1(visit.getCustom1());
        dimVisit.setCustom2(visit.getCustom2());
        dimVisit.setCustom3(visit.getCustom3());
        dimVisit.setCustom4(visit.getCustom4());
        dimVisit.setCustom5(visit.getCustom5());
        dimVisit.setVipLevel(visit.getVipLevel());

        Appointment appointment = visit.getAppointment();
        if (appointment != null) {
            // The appointment id is narrowed with intValue; the rest of the appointment is handled
            // per row in insertVisit.
            dimVisit.setAppointmentId(appointment.getId().intValue());
        }

        // The checked repository exception becomes an unchecked IllegalStateException, which
        // aborts insert before any event or mark is written.
        try {
            return dimVisitRepository.getCreateOrUpdateVisit(dimVisit, false);
        } catch (InvalidEventResourceException e) {
            throw new IllegalStateException("Invalid visit resource", e);
        }
    }

    /**
     * Returns null for a missing language; otherwise it wraps the id from the DAO with the JSON
     * name in a new DimLanguage.
     */
    private DimLanguage getDimLanguage(Language language) {
        if (language == null) {
            return null;
        }

        // Only the id returned here is used later, as the visit's language key.
        Long id = dimLanguageDAO.createOrFetchDimension(language);
        DimLanguage result = new DimLanguage();
        result.setId(id);
        result.setName(language.getName());
        return result;
    }

    /**
     * Work profiles are keyed by origin id and branch origin id; the caller checks that the event
     * has a work profile.
     */
    private DimWorkProfile getDimWorkProfile(VisitEventV2 event, DimBranch branch) {
        DimWorkProfile dimWorkProfile = new DimWorkProfile();
        dimWorkProfile.setOriginId(event.getWorkProfile().getId().intValue());
        dimWorkProfile.setBranchOriginId(branch.getOriginId());
        dimWorkProfile.setName(event.getWorkProfile().getName());

        dimWorkProfile = dimWorkProfileRepository.getOrCreateWorkProfile(dimWorkProfile);

        return dimWorkProfile;
    }

    /**
     * Uses getCreateOrUpdateDimService, so a changed name or TRT level on the event can update the
     * stored service.
     */
    private DimService getDimService(VisitEventV2 event, DimBranch branch) {
        DimService dimService = new DimService();
        dimService.setOriginId(event.getService().getId());
        dimService.setBranchOriginId(branch.getOriginId());
        dimService.setName(event.getService().getName());
        // The same TRT level is also copied onto TempVisit as serviceTrtLvl by the callers, when
        // it is not null.
        dimService.setTransactionTimeSl(event.getService().getTrtLevel());

        dimService = dimServiceRepository.getCreateOrUpdateDimService(dimService);

        return dimService;
    }

    /**
     * Builds the queue from the event, including its waiting-time level, which callers copy from
     * the returned row into queueWtLvl.
     */
    private DimQueue getDimQueue(VisitEventV2 event, DimBranch branch) {
        DimQueue dimQueue = new DimQueue();
        dimQueue.setOriginId(event.getQueue().getId().intValue());
        dimQueue.setBranchOriginId(branch.getOriginId());
        dimQueue.setBranchKey(branch.getId());
        dimQueue.setName(event.getQueue().getName());
        dimQueue.setDescription(event.getQueue().getDescription());
        dimQueue.setWaitingTimeSl(event.getQueue().getWtLevel());
        // Long.valueOf boxes the queue type key, since the DimQueue field takes a Long while
        // TempVisit takes the enum's plain value.
        dimQueue.setQueueTypeKey(Long.valueOf(QueueTypeEnum.fromValue(event.getQueue().getType())));

        dimQueue = dimQueueRepository.getOrCreateQueue(dimQueue);

        return dimQueue;
    }

    /**
     * Method to fetch a dummy DimQueue to use for the case when the queue of the visit transaction is not known.
     * 
     * @param branch
     *            Initialized DimBranch
     * @return resulting DimQueue
     */
    private DimQueue getDimQueueForUnservedService(DimBranch branch) {
        DimQueue noShowDummyQueue = new DimQueue();
        // This fixed id is preset before the get-or-create call; what the repository does with it
        // is not shown here.
        noShowDummyQueue.setId(-5L);
        noShowDummyQueue.setName("-");
        noShowDummyQueue.setDescription("Multi service visit. Visit transaction removed before inserted in queue");
        noShowDummyQueue.setBranchKey(branch.getId());
        noShowDummyQueue.setBranchOriginId(branch.getOriginId());
        noShowDummyQueue.setQueueTypeKey(Long.valueOf(1));

        // The returned row, not the locally built one, supplies the id that callers store as the
        // queue key.
        noShowDummyQueue = dimQueueRepository.getOrCreateQueue(noShowDummyQueue);

        return noShowDummyQueue;
    }

    /**
     * Writes one fact row from the TempVisit as it stands, then records the visit's appointment
     * for that row; it runs once for each closed transaction, so a visit with transfers repeats
     * the appointment step.
     */
    private void insertVisit(TempVisit tempVisit, Long clientKey, Long branchKey, Long visitKey, VisitV2 visit) {
        log.debug("Persisting fact_visit_transaction.");

        // The 22 placeholders match the 22 columns in order, so adding a column means changing the
        // list, the placeholder count and the values array together.
        final String insertSql = "INSERT INTO fact_visit_transaction"
             + " (client_key, branch_key, date_key, time_key, time_seconds, visit_key, visit_outcome_key, "
             + "service_key, queue_key, queue_type_key, entry_point_key, service_point_key," + " staff_key, "
             + "work_profile_key, outcome_key, vertical_message_key, waiting_time, transaction_time, walking_time, "
             + "wrapup_time, queue_wt_lvl, service_trt_lvl)"
             + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Date key, time key and seconds all come from createTime. Waiting is create to call,
        // transaction is call to end, walking is call to confirm and wrapup is wrapup to end, all
        // computed by DimUtils.diffSeconds.
        Object[] values = {clientKey, branchKey, DimUtils.getDimDateIdFromDate(tempVisit.getCreateTime()),
             DimUtils.getDimTimeIdFromDate(tempVisit.getCreateTime()),
             DimUtils.getSecondsFromDate(tempVisit.getCreateTime()), visitKey, tempVisit.getVisitOutcomeKey(),
             tempVisit.getServiceKey(), tempVisit.getQueueKey(), tempVisit.getQueueTypeKey(),
             tempVisit.getEntryPointKey(), tempVisit.getServicePointKey(), tempVisit.getStaffKey(),
             tempVisit.getWorkProfileKey(), tempVisit.getOutcomeKey(), tempVisit.getVerticalMessageKey(),
             DimUtils.diffSeconds(tempVisit.getCreateTime(), tempVisit.getCallTime()),
             DimUtils.diffSeconds(tempVisit.getCallTime(), tempVisit.getEndTime()),
             DimUtils.diffSeconds(tempVisit.getCallTime(), tempVisit.getConfirmTime()),
             DimUtils.diffSeconds(tempVisit.getWrapupTime(), tempVisit.getEndTime()), tempVisit.getQueueWtLvl(),
             tempVisit.getServiceTrtLvl()};

        log.debug("INSERT SQL: {}", insertSql);
        // The row count is only logged; it is not checked.
        int rows = getJdbcTemplate().update(insertSql, values);

        log.debug("{} fact_visit_transaction rows added.", rows);

        // The appointment is taken from the visit, not the transaction, so each row of an
        // appointment visit passes the same appointment with its own TempVisit.
        if (visit.getAppointment() != null) {
            factAppointmentDAO.insertOrUpdate(visit.getAppointment(), clientKey, tempVisit);
        }

    }

    /**
     * Counts fact rows with the given branch origin id and service point transaction id; the Long
     * from queryForObject is unboxed into the long result.
     */
    public long getServicePointTransactionCount(Integer branchId, Long servicePointTransactionId) {
        String sql = "SELECT COUNT(*) FROM fact_visit_transaction WHERE branch_origin_id = ? "
             + "AND service_point_transaction_id = ?";

        Object[] parameters = new Object[] {branchId, servicePointTransactionId};
        Long transactionCount = getJdbcTemplate().queryForObject(sql, parameters, Long.class);

        return transactionCount;
    }

    /**
     * Same count as above, filtered on staff_transaction_id instead of
     * service_point_transaction_id.
     */
    public long getStaffTransactionCount(Integer branchId, Long staffTransactionId) {
        String sql = "SELECT COUNT(*) FROM fact_visit_transaction WHERE branch_origin_id = ? "
             + "AND staff_transaction_id = ? ";

        Object[] parameters = new Object[] {branchId, staffTransactionId};
        Long transactionCount = getJdbcTemplate().queryForObject(sql, parameters, Long.class);

        return transactionCount;
    }

}
