/*
 * Maps rows of dim_staff_event_type, each holding a name and a generic flag, onto
 * DimStaffEventType objects through the shared EventBaseDAO. The constructor installs a custom row
 * mapper, the overrides supply the table name, columns and insert parameters, and
 * getStaffEventType looks up one row by its name.
 */
package com.raltarel.qp.stat.journey.staff.dao;

import com.raltarel.qp.stat.journey.staff.dto.DimStaffEventType;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimStaffEventTypeDAO extends EventBaseDAO<DimStaffEventType> {

    private final static String TABLE_NAME = "dim_staff_event_type";

    private final static String NAME = "name";
    private final static String GENERIC = "generic";


    @Autowired
    public DimStaffEventTypeDAO(DataSource dataSource) {
        super(dataSource, DimStaffEventType.class);
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[]{NAME, GENERIC};
    }

    @Override
    protected String[] getSelectColumns() {
        // Only the name is listed, matching the single value that getStaffEventType passes to
        // getSingleResult.
        return new String[]{NAME};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimStaffEventType dimStaffEventType) {
        // The keys must equal the names returned by getColumns so each listed column gets a value.
        parameters.put(NAME, dimStaffEventType.getName());
        parameters.put(GENERIC, dimStaffEventType.isGeneric());
    }

    private RowMapper<DimStaffEventType> createRowMapper() {
        return new RowMapper<DimStaffEventType>() {
            @Override
            public DimStaffEventType mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimStaffEventType dimStaffEventType = new DimStaffEventType();
                dimStaffEventType.setId(rs.getLong(getIdColumnName()));
                dimStaffEventType.setName(rs.getString(NAME));
                // JDBC getBoolean returns false for a SQL NULL, so a row with no generic value
                // reads back as not generic.
                dimStaffEventType.setGeneric(rs.getBoolean(GENERIC));
                return dimStaffEventType;
            }
        };
    }

    public DimStaffEventType getStaffEventType(String name) {
        return getSingleResult(new Object[]{name});
    }
}
