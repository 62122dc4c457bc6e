/*
 * Maps appointment event types to the dim_appointment_event_type table through EventBaseDAO. The
 * overrides here supply the table name, insert columns, select columns and insert values. Each row
 * holds a name and a generic flag, and lookups use the name alone.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.DimAppointmentEventType;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimAppointmentEventTypeDao extends EventBaseDAO<DimAppointmentEventType> {

    private static final String TABLE_NAME = "dim_appointment_event_type";
    private static final String NAME = "name";
    private static final String GENERIC = "generic";

    @Autowired
    public DimAppointmentEventTypeDao(DataSource dataSource) {
        super(dataSource, DimAppointmentEventType.class);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[] {NAME, GENERIC};
    }

    @Override protected String[] getSelectColumns() {
        // Only name appears here, matching the single value getAppointmentEventType passes. The
        // generic flag is written on insert but is not part of this list.
        return new String[] {NAME};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimAppointmentEventType dimAppointmentEventType) {
        parameters.put(NAME, dimAppointmentEventType.getName());
        parameters.put(GENERIC, dimAppointmentEventType.isGeneric());
    }

    
    public DimAppointmentEventType getAppointmentEventType(String appointmentEventTypeName) {
        // Wraps the name in a one-element array, in the order given by getSelectColumns.
        return getSingleResult(new Object[]{appointmentEventTypeName});
    }
}
