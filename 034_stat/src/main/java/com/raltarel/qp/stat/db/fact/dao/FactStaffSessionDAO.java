/*
 * Turns one staff session message into fact_staff_session rows. The branch key and staff key are
 * resolved once, then the message's events are run through a fresh SessionTimeCalculator. One row
 * is inserted for each TempSession the calculator produces. The column layout matches the service
 * point session fact, with staff_key in place of service_point_key and idle time derived in the
 * same way.
 */
package com.raltarel.qp.stat.db.fact.dao;

import com.raltarel.qp.stat.db.fact.TempSession;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.db.scd.dao.DimStaffDAO;
import com.raltarel.qp.stat.json.StaffSession;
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
@Repository("factStaffSessionDAO")
public class FactStaffSessionDAO extends JdbcDaoSupport {

    private static final Logger log = LoggerFactory.getLogger(FactStaffSessionDAO.class);

    @Autowired
    private DimBranchDAO dimBranchDAO;

    @Autowired
    private DimStaffDAO dimStaffDAO;

    @Autowired
    public FactStaffSessionDAO(DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * Only the branch id is kept, whereas the service point variant needs the whole branch. The
     * staff dimension is created or updated before sessions are computed, even if none result.
     */
    public void insert(StaffSession staffSession, Long clientKey) {
        Long branchKey = dimBranchDAO.findOrCreateDimension(clientKey, staffSession.getBranch()).getId();
        Long staffKey = dimStaffDAO.createOrUpdateDimension(staffSession.getStaff(), clientKey);

        // Each message gets its own calculator, so no session timing is shared across calls.
        SessionTimeCalculator calculator = new SessionTimeCalculator("StaffSession");
        calculator.processEvents(staffSession.getEvents());
        List<TempSession> resultingSessions = calculator.getProducedSessions();

        for (TempSession session : resultingSessions) {
            insertStaffSession(session, clientKey, branchKey, staffKey);
        }
    }

    private void insertStaffSession(TempSession tempSession, Long clientKey, Long branchKey, Long staffKey) {

        log.debug("Persisting fact_staff_session.");

        final String insertSql = "INSERT INTO fact_staff_session " +
                "(client_key, branch_key, date_key, time_key, time_seconds, staff_key, total_time, serving_time, wrapup_time, idle_time, visits_served) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    
        // Values follow the eleven columns in order. idle_time is session time minus transaction
        // time, for example 900 and 700 give 200. The start time supplies the date key, time key
        // and seconds columns.
        Object[] values = new Object[] {
                clientKey,
                branchKey,
                DimUtils.getDimDateIdFromDate(tempSession.getStartTime()),
                DimUtils.getDimTimeIdFromDate(tempSession.getStartTime()),
                DimUtils.getSecondsFromDate(tempSession.getStartTime()),
                staffKey,
                tempSession.getSessionTime(),
                tempSession.getTransactionTime(),
                tempSession.getWrapupTime(),
                tempSession.getSessionTime() - tempSession.getTransactionTime(),
                tempSession.getVisitsServed()
        };

        log.debug("INSERT SQL: {}", insertSql);
        // The affected row count from this single insert is only logged.
        int rows = getJdbcTemplate().update(insertSql, values);
        log.debug("{} fact_staff_session rows added.", rows);
    }
}
