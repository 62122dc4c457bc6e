/*
 * Adds one fact_delivered_service row for each delivered service of a visit. For every entry,
 * insert resolves the delivered-service, staff and service point dimension keys, plus an outcome
 * key when there is an outcome. It fills a missing start or end time from the TempVisit and passes
 * everything to insertDeliveredService, which builds the row. Queue, service and waiting time come
 * from the shared TempVisit, so all rows of one visit carry the same values for them.
 */
package com.raltarel.qp.stat.db.fact.dao;

import com.raltarel.qp.stat.db.fact.TempVisit;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.journey.repository.DimServicePointRepository;
import com.raltarel.qp.stat.journey.visit.dto.DimDeliveredService;
import com.raltarel.qp.stat.journey.visit.dto.DimOutcome;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.journey.visit.repository.DimDeliveredServiceRepository;
import com.raltarel.qp.stat.journey.visit.repository.DimOutcomeRepository;
import com.raltarel.qp.stat.json.DeliveredService;
import com.raltarel.qp.stat.json.ServicePoint;
import com.raltarel.qp.stat.util.DimUtils;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

@Deprecated
@Repository("factDeliveredServiceDAO")
public class FactDeliveredServiceDAO extends JdbcDaoSupport {
    private final static Logger log = LoggerFactory.getLogger(FactDeliveredServiceDAO.class);

    @Autowired
    private DimDeliveredServiceRepository dimDeliveredServiceRepository;

    @Autowired
    private DimOutcomeRepository dimOutcomeRepository;

    @Autowired
    private DimStaffDAO dimStaffDAO;

    @Autowired
    private DimServicePointRepository dimServicePointRepository;

    /**
     * The DataSource arrives through the constructor; the repositories and the staff DAO are
     * field-injected afterwards.
     */
    @Autowired
    public FactDeliveredServiceDAO(DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * An empty list inserts nothing, and a null list throws NullPointerException at the loop.
     * Dimension lookups and inserts run one entry at a time, so a failure part-way through leaves
     * earlier rows in place unless a surrounding transaction rolls them back.
     */
    public void insert(Long clientKey, DimBranch branch, Long visitKey, TempVisit tempVisit, List<DeliveredService> deliveredServices) {
        for(DeliveredService deliveredService: deliveredServices) {
            DimDeliveredService ds = lookupDimDeliveredService(clientKey, branch, deliveredService);
            Long deliveredServiceKey = ds.getId();
            Long staffKey = dimStaffDAO.createOrUpdateDimension(deliveredService.getStaff(), clientKey);
            Long servicePointKey = getServicePointKey(branch, deliveredService.getServicePoint());

            // A service without its own start is dated from the visit's create time, and one
            // without its own end takes the visit's end time; both times feed the date and time
            // keys and transaction_time.
            Date startTime = deliveredService.getStartTime();
            if (startTime==null)
                startTime = tempVisit.getCreateTime();
            Date endTime = deliveredService.getEndTime();
            if (endTime==null)
                endTime = tempVisit.getEndTime();

            // A service without an outcome is stored with a null outcome_key; otherwise the
            // outcome dimension is found or created under the branch's origin id.
            Long outcomeKey = null;
            if(deliveredService.getOutcome()!= null){
                DimOutcome dimOutcome = new DimOutcome();
                dimOutcome.setOriginId(deliveredService.getOutcome().getId().intValue());
                dimOutcome.setName(deliveredService.getOutcome().getName());
                dimOutcome.setBranchOriginId(branch.getOriginId());

                DimOutcome dimOutcomeTemp = dimOutcomeRepository.getOrCreateOutcome(dimOutcome);
                outcomeKey = dimOutcomeTemp.getId();
            }

            insertDeliveredService(deliveredServiceKey, outcomeKey, tempVisit, clientKey, branch.getId(), visitKey, staffKey, servicePointKey, startTime, endTime);
        }
    }

    private Long getServicePointKey(DimBranch branch, ServicePoint servicePoint) {
        return dimServicePointRepository.getOrCreateServicePoint(new DimServicePoint(servicePoint, branch)).getId();
    }

    /**
     * Builds the delivered-service dimension from the service's origin id and name, the branch's
     * origin id and the client key, then lets the repository create or update it; the branch
     * origin id is also passed as a separate argument.
     */
    private DimDeliveredService lookupDimDeliveredService(Long clientKey, DimBranch branch, DeliveredService deliveredService) {
        DimDeliveredService dimDeliveredService = new DimDeliveredService();
        dimDeliveredService.setOriginId(deliveredService.getId().intValue());
        dimDeliveredService.setName(deliveredService.getName());
        dimDeliveredService.setBranchOriginId(branch.getOriginId());
        dimDeliveredService.setClientKey(clientKey);
        return dimDeliveredServiceRepository.getCreateOrUpdateDeliveredService(branch.getOriginId(), dimDeliveredService);
    }


    /**
     * Because this method is public, it can be called directly with keys that are already
     * resolved; branchKey here is the branch's dimension id, which insert passes as
     * branch.getId(), not the branch's origin id.
     */
    public void insertDeliveredService(Long deliveredServiceKey, Long outcomeKey, TempVisit tempVisit, Long clientKey, Long branchKey, Long visitKey, Long staffKey, Long servicePointKey, Date startTime, Date endTime ) {
        log.debug("Persisting fact_delivered_service.");

        String insertSql = "INSERT INTO fact_delivered_service (" +
                "client_key, " +
                "branch_key, " +
                "date_key, " +
                "time_key, " +
                "time_seconds, " +
                "visit_key, " +
                "service_key, " +
                "queue_key, " +
                "queue_type_key, " +
                "service_point_key, " +
                "staff_key, " +
                "outcome_key, " +
                "delivered_service_key, " +
                "waiting_time, " +
                "transaction_time) " +
                "VALUES(" +
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // date_key, time_key and time_seconds all come from the chosen startTime, so a service
        // without its own start is filed under the visit's create time. waiting_time is the
        // visit's create-to-call interval and so repeats on every row of that visit, while
        // transaction_time covers only this service's start to end.
        Object[] values = new Object[]{
                clientKey, // client_key
                branchKey, // branch_key
                DimUtils.getDimDateIdFromDate(startTime), // date_key
                DimUtils.getDimTimeIdFromDate(startTime), // time_key
                DimUtils.getSecondsFromDate(startTime), // time_seconds
                visitKey, // visit_key
                tempVisit.getServiceKey(), // service_key
                tempVisit.getQueueKey(), // queue_key
                tempVisit.getQueueTypeKey(), // queue_type_key
                servicePointKey, // service_point_key
                staffKey, // staff_key
                outcomeKey, // outcome_key
                deliveredServiceKey, // delivered_service_key
                DimUtils.diffSeconds(tempVisit.getCreateTime(), tempVisit.getCallTime()), // waiting_time
                DimUtils.diffSeconds(startTime, endTime) // transaction_time
        };

        log.debug("INSERT SQL: {}", insertSql);
        int rows = getJdbcTemplate().update(insertSql, values);
        log.debug("{} fact_delivered_service rows added.", rows);

    }

}
