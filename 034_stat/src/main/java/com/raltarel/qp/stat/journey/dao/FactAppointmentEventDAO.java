/*
 * Maps the fact_appointment_event table for EventBaseDAO and adds no operations of its own. It
 * names the table, lists the sixteen insert columns, fills their values from a
 * FactAppointmentEvent, and installs a row mapper that rebuilds the entity from all of them plus
 * the id. Inserts and lookups therefore run through the inherited methods, driven by these
 * overrides.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.FactAppointmentEvent;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class FactAppointmentEventDAO extends EventBaseDAO<FactAppointmentEvent> {
    private static final String TABLE_NAME = "fact_appointment_event";
    private static final String BRANCH_KEY = "branch_key";
    private static final String APPOINTMENT_ID = "appointment_id";
    /**
     * Start, end and event times each take three columns: a date key, a time key and a full
     * timestamp; the keys are read back through getInteger and the timestamps as
     * java.sql.Timestamp.
     */
    private static final String START_DATE_KEY = "start_date_key";
    private static final String START_TIME_KEY = "start_time_key";
    private static final String START_TIMESTAMP = "start_timestamp";
    private static final String END_DATE_KEY = "end_date_key";
    private static final String END_TIME_KEY = "end_time_key";
    private static final String END_TIMESTAMP = "end_timestamp";
    private static final String EVENT_DATE_KEY = "event_date_key";
    private static final String EVENT_TIME_KEY = "event_time_key";
    private static final String EVENT_TIMESTAMP = "event_timestamp";
    private static final String APPOINTMENT_EVENT_TYPE_KEY = "appointment_event_type_key";
    private static final String STAFF_KEY = "staff_key";
    private static final String RESOURCE_KEY = "resource_key";
    private static final String APPOINTMENT_TRANSACTION_AGGREGATED = "apptmt_transaction_aggregated";

    @Autowired
    public FactAppointmentEventDAO(DataSource dataSource) {
        super(dataSource, FactAppointmentEvent.class);
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Sixteen columns, and setParametersForInsert puts a value under each of them by the same
     * constant, so adding a column here means adding a matching put there and a read in mapRow.
     */
    @Override
    protected String[] getColumns() {
        return new String[] {BRANCH_KEY, APPOINTMENT_ID, START_DATE_KEY, START_TIME_KEY, START_TIMESTAMP,
                END_DATE_KEY, END_TIME_KEY, END_TIMESTAMP, EVENT_DATE_KEY, EVENT_TIME_KEY, EVENT_TIMESTAMP,
                APPOINTMENT_EVENT_TYPE_KEY, STAFF_KEY, RESOURCE_KEY, "json_params", APPOINTMENT_TRANSACTION_AGGREGATED };
    }

    /**
     * branch_key and appointment_id are the select columns reported to the base class; the other
     * fourteen columns are not among them.
     */
    @Override
    protected String[] getSelectColumns() {
        return new String[] {BRANCH_KEY, APPOINTMENT_ID};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, FactAppointmentEvent entity) {
        parameters.put(BRANCH_KEY, entity.getBranchKey());
        parameters.put(APPOINTMENT_ID, entity.getAppointmentId());
        parameters.put(START_DATE_KEY, entity.getStartDateKey());
        parameters.put(START_TIME_KEY, entity.getStartTimeKey());
        parameters.put(START_TIMESTAMP, entity.getStartTimestamp());
        parameters.put(END_DATE_KEY, entity.getEndDateKey());
        parameters.put(END_TIME_KEY, entity.getEndTimeKey());
        parameters.put(END_TIMESTAMP, entity.getEndTimestamp());
        parameters.put(EVENT_DATE_KEY, entity.getEventDateKey());
        parameters.put(EVENT_TIME_KEY, entity.getEventTimeKey());
        parameters.put(EVENT_TIMESTAMP, entity.getEventTimestamp());
        parameters.put(APPOINTMENT_EVENT_TYPE_KEY, entity.getAppointmentEventTypeKey());
        parameters.put(STAFF_KEY, entity.getStaffKey());
        parameters.put(RESOURCE_KEY, entity.getResourceKey());
        // json_params is stored and read back as a plain string; nothing in this class parses it.
        parameters.put("json_params", entity.getJsonParams());
        parameters.put(APPOINTMENT_TRANSACTION_AGGREGATED, entity.getAppointmentTransactionAggregated());
    }

    private RowMapper<FactAppointmentEvent> createRowMapper() {
        return new RowMapper<FactAppointmentEvent>() {
            public FactAppointmentEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
                FactAppointmentEvent factAppointmentEvent = new FactAppointmentEvent();
                // The id comes from the base class's id column, which is not one of the sixteen
                // listed insert columns.
                factAppointmentEvent.setId(rs.getLong(getIdColumnName()));
                factAppointmentEvent.setBranchKey(rs.getLong(BRANCH_KEY));
                factAppointmentEvent.setAppointmentId(rs.getInt(APPOINTMENT_ID));
                // The date and time keys go through the inherited getInteger helper, while the
                // branch, type, staff and resource keys use getLong and appointment_id uses
                // getInt, and those two turn SQL NULL into 0.
                factAppointmentEvent.setStartDateKey(getInteger(rs, START_DATE_KEY));
                factAppointmentEvent.setStartTimeKey(getInteger(rs, START_TIME_KEY));
                factAppointmentEvent.setStartTimestamp(rs.getTimestamp(START_TIMESTAMP));
                factAppointmentEvent.setEndDateKey(getInteger(rs, END_DATE_KEY));
                factAppointmentEvent.setEndTimeKey(getInteger(rs, END_TIME_KEY));
                factAppointmentEvent.setEndTimestamp(rs.getTimestamp(END_TIMESTAMP));
                factAppointmentEvent.setEventDateKey(getInteger(rs, EVENT_DATE_KEY));
                factAppointmentEvent.setEventTimeKey(getInteger(rs, EVENT_TIME_KEY));
                factAppointmentEvent.setEventTimestamp(rs.getTimestamp(EVENT_TIMESTAMP));
                factAppointmentEvent.setAppointmentEventTypeKey(rs.getLong(APPOINTMENT_EVENT_TYPE_KEY));
                factAppointmentEvent.setStaffKey(rs.getLong(STAFF_KEY));
                factAppointmentEvent.setResourceKey(rs.getLong(RESOURCE_KEY));
                factAppointmentEvent.setJsonParams(rs.getString("json_params"));
                // apptmt_transaction_aggregated is read with getInt, so a NULL value loads as 0.
                factAppointmentEvent.setAppointmentTransactionAggregated(rs.getInt(APPOINTMENT_TRANSACTION_AGGREGATED));
                return factAppointmentEvent;
            }
        };
    }
}
