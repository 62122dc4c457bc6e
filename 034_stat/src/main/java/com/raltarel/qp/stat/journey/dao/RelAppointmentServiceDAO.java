/*
 * Maps rel_appointment_service, which links an appointment to service keys with a served flag, for
 * EventBaseDAO. Beyond the inherited insert and mapping, it removes all service links of an
 * appointment, updates the served flag of one link and fetches one link by appointment id and
 * service key.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.RelAppointmentService;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class RelAppointmentServiceDAO extends EventBaseDAO<RelAppointmentService> {
    public static final String TABLE_NAME = "rel_appointment_service";
    private static final String APPOINTMENT_ID = "appointment_id";
    private static final String SERVICE_KEY = "service_key";
    private static final String SERVED = "served";
    /**
     * Static cache of the delete statement, shared by all instances and filled on the first
     * getDeleteAllAppointmentServicesSql call; concurrent first calls produce identical text.
     */
    private static String DELETE_APPOINTMENT_SERVICE_SQL = null;

    @Autowired
    public RelAppointmentServiceDAO(DataSource dataSource) {
        super(dataSource, RelAppointmentService.class);
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[] {APPOINTMENT_ID, SERVICE_KEY, SERVED};
    }

    /**
     * The pair that identifies one link, in the same order in which getAppointmentService passes
     * its arguments.
     */
    @Override
    protected String[] getSelectColumns() {
        return new String[] {APPOINTMENT_ID, SERVICE_KEY};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, RelAppointmentService entity) {
        parameters.put(APPOINTMENT_ID, entity.getAppointmentId());
        parameters.put(SERVICE_KEY, entity.getServiceKey());
        parameters.put(SERVED, entity.getServed());
    }

    private RowMapper<RelAppointmentService> createRowMapper() {
        return new RowMapper<RelAppointmentService>() {
            public RelAppointmentService mapRow(ResultSet rs, int rowNum) throws SQLException {
                RelAppointmentService appointmentEventService = new RelAppointmentService();
                appointmentEventService.setId(rs.getLong(getIdColumnName()));
                appointmentEventService.setAppointmentId(rs.getInt(APPOINTMENT_ID));
                appointmentEventService.setServiceKey(rs.getLong(SERVICE_KEY));
                // getBoolean returns false for SQL NULL, so an unset served flag loads as false.
                appointmentEventService.setServed(rs.getBoolean(SERVED));
                return appointmentEventService;
            }
        };
    }

    private String getDeleteAllAppointmentServicesSql() {
        if (DELETE_APPOINTMENT_SERVICE_SQL == null) {
            StringBuilder sb = new StringBuilder();
            // The table name is spelled out instead of using TABLE_NAME, so renaming TABLE_NAME
            // alone leaves this statement pointing at rel_appointment_service.
            sb.append("DELETE FROM rel_appointment_service ");
            sb.append("WHERE appointment_id = ? ");
            DELETE_APPOINTMENT_SERVICE_SQL = sb.toString();
        }
        return DELETE_APPOINTMENT_SERVICE_SQL;
    }

    /**
     * Deletes every service link of the appointment; if no rows match, zero rows are deleted and
     * no error is raised here.
     */
    public void deleteAllServices(Integer appointmentId) {
        Object[] queryParameters = {appointmentId};
        getJdbcTemplate().update(getDeleteAllAppointmentServicesSql(), queryParameters);
    }

    /**
     * Binds served, appointment_id and service_key in placeholder order, so only one appointment
     * and service pair changes; e.g. for appointment 42 with service keys 7 and 8, an entity
     * holding key 7 updates only that row.
     */
    public void updateServed(RelAppointmentService relAppointmentService) {
        String sql = getUpdateServedQuery();
        Object[] queryParameters = { relAppointmentService.getServed(), relAppointmentService.getAppointmentId(),
                relAppointmentService.getServiceKey() };
        getJdbcTemplate().update(sql, queryParameters);
    }

    /**
     * Built fresh on each call from TABLE_NAME and the column constants, giving "UPDATE
     * rel_appointment_service SET served=? WHERE appointment_id=? AND service_key=? ".
     */
    private String getUpdateServedQuery() {
        StringBuilder updateServedQuery = new StringBuilder();
        updateServedQuery.append("UPDATE ");
        updateServedQuery.append(getTableName());
        updateServedQuery.append(" SET ");
        updateServedQuery.append(SERVED).append("=? WHERE ");
        updateServedQuery.append(APPOINTMENT_ID).append("=? AND ");
        updateServedQuery.append(SERVICE_KEY).append("=? ");

        return updateServedQuery.toString();
    }

    public RelAppointmentService getAppointmentService(Integer appointmentId, Long serviceKey) {
        Object[] queryParameters = {appointmentId, serviceKey};
        return getSingleResult(queryParameters);
    }
}
