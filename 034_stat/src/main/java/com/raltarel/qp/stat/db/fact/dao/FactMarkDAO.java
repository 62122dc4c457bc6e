/*
 * Writes one fact_mark row for each call to insert. First it resolves or creates every dimension
 * key the row needs: mark type, mark, service, service point, optional staff, and queue. Then it
 * binds those keys, together with date, time and duration values taken from the mark's timestamps,
 * into a single JDBC insert. The mark type key has to be resolved before the mark, because the
 * mark dimension stores it. Waiting time comes from a caller-supplied map keyed by service
 * dimension key. A mark without a queue is attached to a per-branch placeholder queue, so every
 * row still carries a queue key and queue type key.
 */
package com.raltarel.qp.stat.db.fact.dao;

import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.journey.dto.DimMark;
import com.raltarel.qp.stat.journey.dto.DimMarkType;
import com.raltarel.qp.stat.journey.dto.DimService;
import com.raltarel.qp.stat.journey.repository.DimMarkRepository;
import com.raltarel.qp.stat.journey.repository.DimMarkTypeRepository;
import com.raltarel.qp.stat.journey.repository.DimServicePointRepository;
import com.raltarel.qp.stat.journey.repository.DimServiceRepository;
import com.raltarel.qp.stat.journey.visit.dto.DimQueue;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.journey.visit.repository.DimQueueRepository;
import com.raltarel.qp.stat.json.Mark;
import com.raltarel.qp.stat.json.Queue;
import com.raltarel.qp.stat.json.QueueTypeEnum;
import com.raltarel.qp.stat.json.ServicePoint;
import com.raltarel.qp.stat.util.DimUtils;

import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

@Repository("factMarkDAO")
public class FactMarkDAO extends JdbcDaoSupport {

    private static final Logger log = LoggerFactory.getLogger(FactMarkDAO.class);

    @Autowired
    private DimServiceRepository dimServiceRepository;

    @Autowired
    private DimServicePointRepository dimServicePointRepository;

    @Autowired
    private DimQueueRepository dimQueueRepository;

    @Autowired
    private DimMarkRepository dimMarkRepository;

    @Autowired
    private DimMarkTypeRepository dimMarkTypeRepository;

    @Autowired
    private DimStaffDAO dimStaffDAO;

    /**
     * Constructor injection of the DataSource; setDataSource lets JdbcDaoSupport build the
     * JdbcTemplate that insert later gets from getJdbcTemplate.
     */
    @Autowired
    public FactMarkDAO(DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * The mark's service, service point, mark type, mark time and ids are dereferenced without
     * checks, so they must be non-null; staff and queue may be null. clientKey and visitKey go
     * into the row unchanged. serviceWaitingTimeMap must be non-null and is keyed by service
     * dimension id, not by the service's origin id.
     */
    public void insert(Mark mark, Long clientKey, Long visitKey, DimBranch branch, Map<Long, Integer> serviceWaitingTimeMap) {

        log.debug("Persisting mark " + mark.getName());

        // Stays null when the mark has no staff, so staff_key is bound as SQL NULL.
        Long staffKey = null;

        // Resolved first because lookupDimMark stores this key on the mark dimension it looks up
        // or creates.
        Long markTypeKey = getMarkTypeKey(mark, branch);
        Long markKey = lookupDimMark(branch, mark, markTypeKey, clientKey).getId();

        DimService dimService = new DimService();
        dimService.setBranchOriginId(branch.getOriginId());
        dimService.setTransactionTimeSl(mark.getService().getTrtLevel());
        dimService.setName(mark.getService().getName());
        dimService.setOriginId(mark.getService().getId());
        // The service dimension is created or updated, unlike the mark, queue and service point,
        // which are only fetched or created; the returned id is both a column value and the
        // waiting time lookup key.
        Long serviceKey = dimServiceRepository.getCreateOrUpdateDimService(dimService).getId();

        Long servicePointKey = getServicePointKey(branch, mark.getServicePoint());

        if (mark.getStaff() != null) {
            staffKey = dimStaffDAO.createOrUpdateDimension(mark.getStaff(), clientKey);
        }

        // Example: with map {42 → 120} and service key 42 the row gets 120; a service key absent
        // from the map gives 0 and a debug log.
        Integer serviceWaitingTime = serviceWaitingTimeMap.get(serviceKey);
        if (serviceWaitingTime == null) {
            log.debug("Lookup for mark waiting time failed. Setting waiting time to 0 for " + mark.getName());
            serviceWaitingTime = 0;
        }

        DimQueue dimQueue = null;
        // Queueless marks share the placeholder queue, whose type key is fixed rather than derived
        // from QueueTypeEnum.
        if (mark.getQueue() != null) {
            dimQueue = lookupDimQueue(branch, mark.getQueue());
        } else {
            dimQueue = lookupNullQueue(branch);
        }

        Long queueKey = dimQueue.getId();
        Long queueTypeKey = dimQueue.getQueueTypeKey();

        final String insertSql = "INSERT INTO fact_mark "
                + "(client_key, branch_key, date_key, time_key, time_seconds, visit_key, service_key, queue_key, queue_type_key, service_point_key, staff_key, mark_key, mark_type_key, waiting_time, transaction_time) "
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Order must match the fifteen columns above. The date key, time key and seconds all come
        // from the mark time. transaction_time is DimUtils.diffSeconds of mark time and service
        // start time, passed in that order.
        Object[] values = new Object[] { clientKey, branch.getId(), DimUtils.getDimDateIdFromDate(mark.getMarkTime()),
                DimUtils.getDimTimeIdFromDate(mark.getMarkTime()), DimUtils.getSecondsFromDate(mark.getMarkTime()),
                visitKey, serviceKey, queueKey, queueTypeKey, servicePointKey, staffKey, markKey, markTypeKey,
                serviceWaitingTime, DimUtils.diffSeconds(mark.getMarkTime(), mark.getServiceStartTime()) };

        log.debug("INSERT SQL: {}", insertSql);
        // update returns the affected row count, which is only logged here.
        int rows = getJdbcTemplate().update(insertSql, values);
        log.debug("{} fact_mark rows added.", rows);
    }

    /**
     * Builds the mark type from its origin id, narrowed to int with intValue, its name and the
     * branch origin id, and returns the id of the row the repository creates or updates.
     */
    private Long getMarkTypeKey(Mark mark, DimBranch branch) {
        DimMarkType markType = new DimMarkType();
        markType.setOriginId(mark.getMarkType().getId().intValue());
        markType.setName(mark.getMarkType().getName());
        markType.setBranchOriginId(branch.getOriginId());
        return dimMarkTypeRepository.getCreateOrUpdateMarkType(markType).getId();
    }

    /**
     * Links the mark to its type through markTypeKey; getOrCreateMark returns the existing or new
     * mark dimension, and insert uses only its id.
     */
    private DimMark lookupDimMark(DimBranch branch, Mark mark, Long markTypeKey, Long clientKey) {
        DimMark dimMark = new DimMark();
        dimMark.setOriginId(mark.getId().intValue());
        dimMark.setName(mark.getName());
        dimMark.setBranchOriginId(branch.getOriginId());
        dimMark.setMarkTypeKey(markTypeKey);
        return dimMarkRepository.getOrCreateMark(dimMark);
    }

    /**
     * Copies the queue's id, name, waiting time level and description, plus both branch
     * identifiers. The queue type is mapped through QueueTypeEnum.fromValue to an Integer before
     * being boxed to Long; a null result from fromValue would throw NullPointerException when new
     * Long unboxes it.
     */
    private DimQueue lookupDimQueue(DimBranch branch, Queue queue) {
        DimQueue dimQueue = new DimQueue();
        dimQueue.setOriginId(queue.getId().intValue());
        dimQueue.setName(queue.getName());
        dimQueue.setWaitingTimeSl(queue.getWtLevel());
        dimQueue.setBranchKey(branch.getId());
        dimQueue.setBranchOriginId(branch.getOriginId());
        dimQueue.setDescription(queue.getDescription());
        Integer queueType = QueueTypeEnum.fromValue(queue.getType());
        Long queueTypeKey = new Long(queueType);
        dimQueue.setQueueTypeKey(queueTypeKey);
        return dimQueueRepository.getOrCreateQueue(dimQueue);
    }

    // Placeholder queue used for marks that have no queue attached
    private DimQueue lookupNullQueue(DimBranch branch) {
        // Every call passes the same fixed origin id, name, description and queue type key; only
        // the branch key and branch origin id vary.
        DimQueue dummyQueue = new DimQueue();
        dummyQueue.setOriginId(-10);
        dummyQueue.setName("Null");
        dummyQueue.setDescription("Null queue");
        dummyQueue.setBranchKey(branch.getId());
        dummyQueue.setBranchOriginId(branch.getOriginId());
        dummyQueue.setQueueTypeKey(new Long(1));
        return dimQueueRepository.getOrCreateQueue(dummyQueue);
    }

    /**
     * Sets both branch key and branch origin id on the service point before
     * getOrCreateServicePoint, and returns only the resulting id.
     */
    private Long getServicePointKey(DimBranch branch, ServicePoint servicePoint) {
        DimServicePoint dimServicePoint = new DimServicePoint();
        dimServicePoint.setName(servicePoint.getName());
        dimServicePoint.setOriginId(servicePoint.getId().intValue());
        dimServicePoint.setBranchOriginId(branch.getOriginId());
        dimServicePoint.setBranchKey(branch.getId());
        final DimServicePoint newDimServicePoint = dimServicePointRepository.getOrCreateServicePoint(dimServicePoint);
        return newDimServicePoint.getId();
    }
}
