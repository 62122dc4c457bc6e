/*
 * Maps rel_appointment_customer, the link between an appointment and its customers with booked and
 * served flags, for EventBaseDAO. Besides the inherited insert and mapping, it deletes every
 * customer link of an appointment, fetches one link by appointment and customer, and rewrites the
 * served flag of one link. booked is written only on insert.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.RelAppointmentCustomer;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class RelAppointmentCustomerDAO extends EventBaseDAO<RelAppointmentCustomer> {
    public static final String TABLE_NAME = "rel_appointment_customer";
    private static final String APPOINTMENT_ID = "appointment_id";
    private static final String CUSTOMER_ID = "customer_id";
    private static final String BOOKED = "booked";
    private static final String SERVED = "served";
    /**
     * Cached delete statement, built on first use by getDeleteAllAppointmentCustomersSql; it is
     * static, so all instances share it. Two threads racing on the first call each build the same
     * text, so either write leaves the same value.
     */
    private static String DELETE_APPOINTMENT_CUSTOMER_SQL = null;

    @Autowired
    public RelAppointmentCustomerDAO(DataSource dataSource) {
        super(dataSource, RelAppointmentCustomer.class);
        super.setCustomRowMapper(createRowMapper());
    }

    private RowMapper<RelAppointmentCustomer> createRowMapper() {
        return new RowMapper<RelAppointmentCustomer>() {
            public RelAppointmentCustomer mapRow(ResultSet rs, int rowNum) throws SQLException {
                RelAppointmentCustomer relAppointmentCustomer = new RelAppointmentCustomer();
                relAppointmentCustomer.setId(rs.getLong(getIdColumnName()));
                relAppointmentCustomer.setAppointmentId(rs.getInt(APPOINTMENT_ID));
                relAppointmentCustomer.setCustomerId(rs.getLong(CUSTOMER_ID));
                relAppointmentCustomer.setBooked(rs.getBoolean(BOOKED));
                relAppointmentCustomer.setServed(rs.getBoolean(SERVED));
                return relAppointmentCustomer;
            }
        };
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[] {APPOINTMENT_ID, CUSTOMER_ID, BOOKED, SERVED };
    }

    /**
     * appointment_id and customer_id are the same two values, in the same order, that
     * getAppointmentCustomer passes to getSingleResult.
     */
    @Override
    protected String[] getSelectColumns() {
        return new String[] {APPOINTMENT_ID, CUSTOMER_ID};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, RelAppointmentCustomer entity) {
        parameters.put(APPOINTMENT_ID, entity.getAppointmentId());
        parameters.put(CUSTOMER_ID, entity.getCustomerId());
        parameters.put(BOOKED, entity.getBooked());
        parameters.put(SERVED, entity.getServed());

    }

    private String getDeleteAllAppointmentCustomersSql() {
        if (DELETE_APPOINTMENT_CUSTOMER_SQL == null) {
            StringBuilder sb = new StringBuilder();
            // The table name is written out here rather than taken from TABLE_NAME, so renaming
            // the constant does not change this statement.
            sb.append("DELETE FROM rel_appointment_customer ");
            sb.append("WHERE appointment_id = ? ");
            DELETE_APPOINTMENT_CUSTOMER_SQL = sb.toString();
        }
        return DELETE_APPOINTMENT_CUSTOMER_SQL;
    }

    /**
     * Removes every link for the appointment in one statement; an appointment with no links
     * deletes zero rows, and the affected-row count is not returned.
     */
    public void deleteAllCustomers(Integer appointmentId) {
        Object[] queryParameters = {appointmentId};
        getJdbcTemplate().update(getDeleteAllAppointmentCustomersSql(), queryParameters);
    }

    public RelAppointmentCustomer getAppointmentCustomer(Integer appointmentId, Long customerId) {
        Object[] queryParameters = {appointmentId, customerId};
        return getSingleResult(queryParameters);
    }

    public void updateServed(RelAppointmentCustomer relAppointmentCustomer) {
        // Parameters follow the placeholder order (served, then appointment_id, then customer_id),
        // so only the one link for that pair changes.
        String sql = getUpdateServedQuery();
        Object[] queryParameters = { relAppointmentCustomer.getServed(), relAppointmentCustomer.getAppointmentId(),
                relAppointmentCustomer.getCustomerId() };
        getJdbcTemplate().update(sql, queryParameters);
    }

    /**
     * Rebuilt on every call; it yields "UPDATE rel_appointment_customer SET served=? WHERE
     * appointment_id=? AND customer_id=? ".
     */
    private String getUpdateServedQuery() {
        StringBuilder updateServedQuery = new StringBuilder();
        updateServedQuery.append("UPDATE ");
        updateServedQuery.append(getTableName());
        updateServedQuery.append(" SET ");
        updateServedQuery.append(SERVED).append("=? WHERE ");
        updateServedQuery.append(APPOINTMENT_ID).append("=? AND ");
        updateServedQuery.append(CUSTOMER_ID).append("=? ");

        return updateServedQuery.toString();
    }
}
