/*
 * Turns one service point session message into fact_service_point_session rows. insert resolves
 * the branch first and then the service point, which needs that branch. It feeds the session's
 * events to a fresh SessionTimeCalculator and writes one row for each TempSession the calculator
 * produces. Every row shares the same client, branch and service point keys. Date, time and
 * seconds columns come from each session's own start time, and idle time is derived from total
 * session time and transaction time.
 */
package com.raltarel.qp.stat.db.fact.dao;

import com.raltarel.qp.stat.db.fact.TempSession;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.journey.repository.DimServicePointRepository;
import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.json.ServicePoint;
import com.raltarel.qp.stat.json.ServicePointSession;
import com.raltarel.qp.stat.util.DimUtils;
import com.raltarel.qp.stat.util.SessionTimeCalculator;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

@Deprecated
@Repository("factServicePointSessionDAO")
public class FactServicePointSessionDAO extends JdbcDaoSupport {

    private static final Logger log = LoggerFactory.getLogger(FactServicePointSessionDAO.class);


    @Autowired
    private DimBranchDAO dimBranchDAO;

    @Autowired
    private DimServicePointRepository dimServicePointRepository;

    @Autowired
    public FactServicePointSessionDAO(DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * The branch and service point dimensions are resolved before any session is computed, so they
     * can be created even when the calculator produces no sessions and nothing is inserted.
     */
    public void insert(ServicePointSession servicePointSession, Long clientKey) {

        DimBranch branch = dimBranchDAO.findOrCreateDimension(clientKey, servicePointSession.getBranch());
        Long servicePointKey = getServicePointKey(branch, servicePointSession.getServicePoint());

        // A new calculator on every call keeps session state from one message out of the next.
        SessionTimeCalculator calculator = new SessionTimeCalculator("ServicePointSession");
        calculator.processEvents(servicePointSession.getEvents());
        List<TempSession> resultingSessions = calculator.getProducedSessions();

        for (TempSession session : resultingSessions) {
            insertServicePointSession(session, clientKey, branch.getId(), servicePointKey);
        }
    }

    private Long getServicePointKey(DimBranch branch, ServicePoint servicePoint) {
        // Uses the DimServicePoint constructor taking the message object and branch, and returns
        // only the id of the row found or created.
        return dimServicePointRepository.getOrCreateServicePoint(new DimServicePoint(servicePoint, branch)).getId();
    }

    private void insertServicePointSession(TempSession tempSession, Long clientKey, Long branchKey, Long servicePointKey) {

        log.debug("Persisting fact_service_point_session.");

        final String insertSql = "INSERT INTO fact_service_point_session " +
                "(client_key, branch_key, date_key, time_key, time_seconds, service_point_key, total_time, serving_time, wrapup_time, idle_time, visits_served) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    
        // Order must match the eleven columns listed. idle_time is session time minus transaction
        // time, so a session of 600 with transaction time 450 gives 150. Wrap-up time is stored on
        // its own and is not subtracted.
        Object[] values = new Object[] {
                clientKey,
                branchKey,
                DimUtils.getDimDateIdFromDate(tempSession.getStartTime()),
                DimUtils.getDimTimeIdFromDate(tempSession.getStartTime()),
                DimUtils.getSecondsFromDate(tempSession.getStartTime()),
                servicePointKey,
                tempSession.getSessionTime(),
                tempSession.getTransactionTime(),
                tempSession.getWrapupTime(),
                tempSession.getSessionTime() - tempSession.getTransactionTime(),
                tempSession.getVisitsServed()
        };

        log.debug("INSERT SQL: {}", insertSql);
        // One update per session; each call's row count is logged on its own.
        int rows = getJdbcTemplate().update(insertSql, values);
        log.debug("{} fact_service_point_session rows added.", rows);
    }
}
