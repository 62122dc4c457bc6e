/*
 * Stores and reads rows of the failed_jobs table through Spring's JdbcTemplate, which is built
 * from the DataSource given to the constructor. insert writes a FailedJob and returns the id the
 * database generated for it. getFailedJobs lists the ids of all rows, getFailedJob loads one row
 * by id, and delete removes one row. A caller can therefore walk the ids from getFailedJobs and
 * load each one with getFailedJob. The class-level @Transactional runs each public call in a
 * Spring-managed transaction when it is invoked through the bean proxy, and read failures are
 * turned into QException codes.
 */
package com.raltarel.qp.stat.kettle.dao;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.kettle.FailedJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Repository("failedJobDAO")
public class FailedJobDAO extends JdbcDaoSupport {

    public static final Logger log = LoggerFactory.getLogger(FailedJobDAO.class);

    /**
     * Returns ids only, and full rows are then loaded one at a time through SELECT_FAILED_JOB.
     */
    private static final String SELECT_ALL_FAILED_JOBS = "SELECT id FROM failed_jobs";
    /**
     * Selects exactly the columns that the row mapper in getFailedJob copies into a FailedJob.
     */
    private static final String SELECT_FAILED_JOB = "SELECT id, destination, exception_type, exception_message, "
            + "resend_counter, message, timestamp_first_failure, timestamp_latest_failure FROM failed_jobs WHERE id = ?";

    @Autowired
    public FailedJobDAO(DataSource dataSource) {
        // JdbcDaoSupport builds the template returned by getJdbcTemplate from this DataSource, so
        // it has to be set before any query method runs.
        setDataSource(dataSource);
    }

    public Long insert(final FailedJob failedJob) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                String sql = "INSERT INTO failed_jobs(destination,job_name,exception_type,"
                        + "exception_message,resend_counter,message,timestamp_first_failure,"
                        + "timestamp_latest_failure)" + " VALUES(?,?,?,?,?,?,?,?)";
                // Naming the "id" column asks the driver to return that generated key, and update
                // places it in keyHolder for the read after the call.
                PreparedStatement ps = con.prepareStatement(sql, new String[] { "id" });
                ps.setString(1, failedJob.getDestination());
                ps.setString(2, failedJob.getJobName());
                ps.setString(3, failedJob.getExceptionType());
                ps.setString(4, failedJob.getExceptionMessage());
                ps.setInt(5, failedJob.getResendCounter());
                ps.setString(6, failedJob.getMessage());
                // A resend counter of 0 marks a first failure, so both timestamps get the current
                // time. For a resend, such as counter 2, the first-failure time is carried over
                // from the FailedJob and only the latest-failure time becomes now.
                if (failedJob.getResendCounter() == 0) {
                    ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                    ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                } else {
                    ps.setTimestamp(7, failedJob.getTimestampFirstFailure());
                    ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                }
                return ps;
            }
        }, keyHolder);
        // Reads the single generated key that the update above captured.
        Long failedJobId = keyHolder.getKey().longValue();
        log.debug("Added failed job with id {}", failedJobId);
        return failedJobId;
    }

    public FailedJob getFailedJob(Long id) throws QException {
        try {
            // queryForObject expects exactly one row, and the mapper copies each selected column
            // into a new FailedJob.
            return getJdbcTemplate().queryForObject(FailedJobDAO.SELECT_FAILED_JOB, new Object[] { id }, new RowMapper<FailedJob>() {
                @Override
                public FailedJob mapRow(ResultSet rs, int rowNum) throws SQLException {
                    FailedJob failedJob = new FailedJob();
                    failedJob.setId(rs.getLong("id"));
                    failedJob.setDestination(rs.getString("destination"));
                    failedJob.setExceptionType(rs.getString("exception_type"));
                    failedJob.setExceptionMessage(rs.getString("exception_message"));
                    failedJob.setResendCounter(rs.getInt("resend_counter"));
                    failedJob.setMessage(rs.getString("message"));
                    failedJob.setTimestampFirstFailure(rs.getTimestamp("timestamp_first_failure"));
                    failedJob.setTimestampLatestFailure(rs.getTimestamp("timestamp_latest_failure"));
                    return failedJob;
                }
            });
        } catch (EmptyResultDataAccessException e) {
            // If no row has this id, the method throws QException E2011 with the id as text, so id
            // 42 gives the argument "42".
            throw new QException(QExceptionCode.E2011, new String[] { ("" + id) });
        }
    }

    public List<Long> getFailedJobs() throws QException {
        try {
            List<Long> failedJobs = getJdbcTemplate().query(SELECT_ALL_FAILED_JOBS, new RowMapper<Long>() {
                @Override
                public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return rs.getLong("id");
                }
            });
            return failedJobs;
        } catch (DataAccessException dae) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to retrieve failed jobs", dae);
            }
            // Any Spring data-access failure becomes QException E2000 carrying the original
            // message, and the full exception is logged only at debug level.
            throw new QException(QExceptionCode.E2000, new String[] { dae.getMessage() });
        }
    }

    public void delete(Long jobId) {
        // An id that has no row deletes nothing and raises no error.
        this.getJdbcTemplate().update("DELETE FROM failed_jobs WHERE id= ?", new Object[] { jobId });
    }
}
