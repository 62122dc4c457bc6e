/*
 * Writes one fact_appointment row per appointment and client, identified by the appointment's id
 * as origin_id together with client_key. insertOrUpdate looks up that pair first. When nothing
 * matches, it resolves the branch, service and resource dimension keys and inserts a row. When a
 * row already exists, it rewrites only the date, time and status columns. When a TempVisit is
 * supplied, both paths also fill the arrival status and five interval columns from the visit's
 * timestamps, so visit timings can reach an existing row later through an update. All SQL runs on
 * the JdbcTemplate built from the constructor's DataSource.
 */
package com.raltarel.qp.stat.db.fact.dao;

import com.raltarel.qp.stat.db.fact.TempVisit;
import com.raltarel.qp.stat.db.scd.DimBranch;
import com.raltarel.qp.stat.db.scd.dao.DimBranchDAO;
import com.raltarel.qp.stat.db.scd.dao.DimQueueDAO;
import com.raltarel.qp.stat.journey.dto.DimResource;
import com.raltarel.qp.stat.journey.dto.DimService;
import com.raltarel.qp.stat.journey.repository.DimResourceRepository;
import com.raltarel.qp.stat.journey.repository.DimServiceRepository;
import com.raltarel.qp.stat.json.Appointment;
import com.raltarel.qp.stat.json.AppointmentStatusEnum;
import com.raltarel.qp.stat.json.Resource;
import com.raltarel.qp.stat.util.DimUtils;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Repository;

@Deprecated
@Repository("factAppointmentDAO")
public class FactAppointmentDAO extends JdbcDaoSupport {
    private static final Logger log = LoggerFactory.getLogger(FactAppointmentDAO.class);

    @Autowired
    private DimBranchDAO dimBranchDAO;

    @Autowired
    private DimServiceRepository dimServiceRepository;

    @Autowired
    private DimResourceRepository dimResourceRepository;

    @Autowired
    private DimQueueDAO dimQueueDAO;

    /**
     * Spring injects the DataSource through this constructor, while the four dimension
     * collaborators are field-injected after construction, so they cannot be used inside the
     * constructor.
     */
    @Autowired
    public FactAppointmentDAO(DataSource dataSource) {
        setDataSource(dataSource);
    }

    /**
     * Picks one of four paths, depending on whether a row already exists and whether a visit is
     * given. A row is identified by origin_id plus client_key, so the same appointment id under
     * two clients produces two rows. An existing row never has its branch, service, resource or
     * customer changed.
     */
    public void insertOrUpdate(Appointment appointment, Long clientKey, TempVisit visit) {
        Long id = fetchAppointment(appointment, clientKey);
        if (id == null) {
            if (visit != null) {
                insertAppointment(appointment, clientKey, visit);
            } else {
                insertAppointment(appointment, clientKey, null);
            }
        } else {
            // update
            if (visit == null) {
                // Without a visit only the scheduling columns change, so timings stored by an
                // earlier call that had a visit stay as they were.
                updateAppointment(id, appointment);
            } else {
                updateAppointment(id, appointment, visit);
            }
        }
    }

    /**
     * Returns the row id, or null when no row matches: queryForObject throws
     * EmptyResultDataAccessException when it finds zero rows, and that exception is turned into
     * null here. If more than one row matches, queryForObject throws
     * IncorrectResultSizeDataAccessException, which is not caught and propagates out of
     * insertOrUpdate.
     */
    private Long fetchAppointment(Appointment appointment, Long clientKey) {
        try {
            return getJdbcTemplate().queryForObject(
                    "SELECT id " +
                            "FROM fact_appointment " +
                            "WHERE origin_id=? AND client_key=?",
                    new Object[]{appointment.getId(), clientKey}, Long.class);
        } catch (EmptyResultDataAccessException x) {
            // Nothing found
            return null;
        }
    }

    private void insertAppointment(Appointment appointment, Long clientKey, TempVisit visit) {
        // The branch dimension is created or refreshed first and then read back, because its
        // origin id is what ties the service and resource dimensions to the branch.
        Long branchKey = dimBranchDAO.createOrUpdateDimension(clientKey, appointment.getBranch());
        DimBranch branch= dimBranchDAO.findById(branchKey);
        DimService dimService = new DimService();
        dimService.setBranchOriginId(branch.getOriginId());
        // Only the first listed service is recorded for the appointment; an empty or null service
        // list makes this line throw before anything is inserted.
        dimService.setTransactionTimeSl(appointment.getServices().get(0).getTrtLevel());
        dimService.setName(appointment.getServices().get(0).getName());
        dimService.setOriginId(appointment.getServices().get(0).getId());
        Long serviceKey = dimServiceRepository.getCreateOrUpdateDimService(dimService).getId();
        // Null when the appointment has no resource, and that null is then stored in resource_key.
        Long resourceKey = getOrCreateResource(appointment.getResource(), branch);

        String insertSql;
        Object[] values;
        if (visit == null) {
            insertSql = "INSERT INTO fact_appointment (" +
                    "client_key, " +
                    "branch_key, " +
                    "origin_id, " +
                    "date_key, " +
                    "start_time_key, " +
                    "end_time_key, " +
                    "appointment_status_key, " +
                    "arrival_status_key, " +
                    "service_key, " +
                    "resource_key, " +
                    "customer_id)" +
                    "VALUES(" +
                    "?,?,?,?,?,?,?,?,?,?,?)";
            // Without a visit there are no arrival timings, so arrival_status_key is the constant
            // 1 and the timing columns are left out of the insert; the status is mapped through
            // AppointmentStatusEnum.fromValue.
            values = new Object[]{
                    clientKey,
                    branchKey,
                    appointment.getId(),
                    DimUtils.getDimDateIdFromDate(appointment.getStartTime()),
                    DimUtils.getDimTimeIdFromDate(appointment.getStartTime()),
                    DimUtils.getDimTimeIdFromDate(appointment.getEndTime()),
                    AppointmentStatusEnum.fromValue(appointment.getStatus()),
                    1,
                    serviceKey,
                    resourceKey,
                    appointment.getCustomerId()
            };
        } else {
            insertSql = "INSERT INTO fact_appointment (" +
                    "client_key, " +
                    "branch_key, " +
                    "origin_id, " +
                    "date_key, " +
                    "start_time_key, " +
                    "end_time_key, " +
                    "appointment_status_key, " +
                    "arrival_status_key, " +
                    "service_key, " +
                    "resource_key, " +
                    "customer_id, " +
                    "waiting_time, " +
                    "tardiness, " +
                    "transaction_time, " +
                    "walking_time, " +
                    "wrapup_time) " +
                    "VALUES(" +
                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Each interval is diffSeconds over two timestamps in a fixed order: waiting_time from
            // visit create to call, tardiness from the booked start to visit create,
            // transaction_time from call to end, walking_time from call to confirm, and
            // wrapup_time from the wrap-up time to end. The arrival status is derived from the
            // booked start together with the visit's create and call times.
            values = new Object[]{
                    clientKey,
                    branchKey,
                    appointment.getId(),
                    DimUtils.getDimDateIdFromDate(appointment.getStartTime()),
                    DimUtils.getDimTimeIdFromDate(appointment.getStartTime()),
                    DimUtils.getDimTimeIdFromDate(appointment.getEndTime()),
                    AppointmentStatusEnum.fromValue(appointment.getStatus()),
                    DimUtils.getArrivalStatus(appointment.getStartTime(), visit.getCreateTime(), visit.getCallTime()),
                    serviceKey,
                    resourceKey,
                    appointment.getCustomerId(),
                    DimUtils.diffSeconds(visit.getCreateTime(), visit.getCallTime()),
                    DimUtils.diffSeconds(appointment.getStartTime(), visit.getCreateTime()),
                    DimUtils.diffSeconds(visit.getCallTime(), visit.getEndTime()),
                    DimUtils.diffSeconds(visit.getCallTime(), visit.getConfirmTime()),
                    DimUtils.diffSeconds(visit.getWrapupTime(), visit.getEndTime())
            };
        }

        log.debug("INSERT SQL: {}", insertSql);
        int rows = getJdbcTemplate().update(insertSql, values);
        log.debug("{} fact_appointment rows added.", rows);
    }

    /**
     * Builds a resource dimension keyed by the resource's origin id and the branch's origin id,
     * and returns its key from the repository; a null resource skips the repository entirely and
     * yields null.
     */
    private Long getOrCreateResource(Resource resource, DimBranch branch) {
        Long resourceKey = null;
        if (resource != null) {
            DimResource dimResource = new DimResource();
            dimResource.setName(resource.getName());
            dimResource.setOriginId(resource.getId().intValue());
            dimResource.setBranchOriginId(branch.getOriginId());
            resourceKey = dimResourceRepository.getOrCreateResource(dimResource);
        }
        return resourceKey;
    }

    /**
     * Rewrites only date_key, the start and end time keys and the status, all recomputed from the
     * appointment. The order of the values array must match the placeholders, with id last for the
     * WHERE clause.
     */
    private void updateAppointment(Long id, Appointment appointment) {
        String updateSql = "UPDATE fact_appointment SET " +
                "date_key=?, " +
                "start_time_key=?, " +
                "end_time_key=?, " +
                "appointment_status_key=? " +
                "WHERE id=?";
        Object[] values = new Object[]{
                DimUtils.getDimDateIdFromDate(appointment.getStartTime()),
                DimUtils.getDimTimeIdFromDate(appointment.getStartTime()),
                DimUtils.getDimTimeIdFromDate(appointment.getEndTime()),
                AppointmentStatusEnum.fromValue(appointment.getStatus()),
                id
        };

        log.debug("UPDATE SQL: {}", updateSql);
        int rows = getJdbcTemplate().update(updateSql, values);
        log.debug("{} fact_appointment rows updated.", rows);
    }

    /**
     * Does the same as the shorter update, plus the arrival status and the five interval columns,
     * computed exactly as in the visit branch of insertAppointment. The service, resource, branch
     * and customer columns keep their first inserted values.
     */
    private void updateAppointment(Long id, Appointment appointment, TempVisit visit) {
        String updateSql = "UPDATE fact_appointment SET " +
                "date_key=?, " +
                "start_time_key=?, " +
                "end_time_key=?, " +
                "appointment_status_key=?, " +
                "arrival_status_key=?, " +
                "waiting_time=?, " +
                "tardiness=?, " +
                "transaction_time=?, " +
                "walking_time=?, " +
                "wrapup_time=? " +
                "WHERE id=?";
        Object[] values = new Object[]{
                DimUtils.getDimDateIdFromDate(appointment.getStartTime()),
                DimUtils.getDimTimeIdFromDate(appointment.getStartTime()),
                DimUtils.getDimTimeIdFromDate(appointment.getEndTime()),
                AppointmentStatusEnum.fromValue(appointment.getStatus()),
                DimUtils.getArrivalStatus(appointment.getStartTime(), visit.getCreateTime(), visit.getCallTime()),
                DimUtils.diffSeconds(visit.getCreateTime(), visit.getCallTime()),
                DimUtils.diffSeconds(appointment.getStartTime(), visit.getCreateTime()),
                DimUtils.diffSeconds(visit.getCallTime(), visit.getEndTime()),
                DimUtils.diffSeconds(visit.getCallTime(), visit.getConfirmTime()),
                DimUtils.diffSeconds(visit.getWrapupTime(), visit.getEndTime()),
                id
        };

        log.debug("UPDATE SQL: {}", updateSql);
        // The affected row count is only logged, so a count of 0 is not treated as an error.
        int rows = getJdbcTemplate().update(updateSql, values);
        log.debug("{} fact_appointment rows updated.", rows);
    }
}
