/*
 * Reads and writes rows of the dim_sp_event_type table through the EventBaseDAO base class. The
 * base class gets the table name, the insert columns and the select columns from the overrides
 * here, and reads rows back with the custom row mapper. Insert writes both name and generic, while
 * lookups match on name alone.
 */
package com.raltarel.qp.stat.journey.servicepoint.dao;

import com.raltarel.qp.stat.journey.servicepoint.dto.DimServicePointEventType;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Data access object for getting persisted stat service point event types.
 */
@Repository
public class DimServicePointEventTypeDAO extends EventBaseDAO<DimServicePointEventType>{
    private static final String TABLE_NAME = "dim_sp_event_type";
    private static final String NAME = "name";
    private static final String GENERIC = "generic";

    /**
     * Replaces the base class's row mapper with one that reads the id, name and generic columns
     * explicitly.
     */
    @Autowired
	public DimServicePointEventTypeDAO(DataSource dataSource) {
		super(dataSource, DimServicePointEventType.class);
        super.setCustomRowMapper(createRowMapper());
	}

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[] { NAME, GENERIC};
    }

    @Override
    protected String[] getSelectColumns() {
        // Only name is used for selection, so a generic and a non-generic type sharing one name
        // would match the same lookup.
        return new String[] { NAME };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimServicePointEventType dimServicePointEventType) {
        parameters.put(NAME, dimServicePointEventType.getName());
        parameters.put(GENERIC, dimServicePointEventType.isGeneric());
    }

    private RowMapper<DimServicePointEventType> createRowMapper() {
        return new RowMapper<DimServicePointEventType>() {
            @Override
            public DimServicePointEventType mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimServicePointEventType dimServicePointEventType = new DimServicePointEventType();
                // The id column name comes from the base class.
                dimServicePointEventType.setId(rs.getLong(getIdColumnName()));
                dimServicePointEventType.setName(rs.getString(NAME));
                dimServicePointEventType.setGeneric(rs.getBoolean(GENERIC));
                return dimServicePointEventType;
            }
        };
    }
    
    /**
     * Passes the name as the single value that matches the one select column. Returns whatever
     * getSingleResult in the base class yields for that name.
     */
    public DimServicePointEventType getServicePointEventType(String name) {
    	return getSingleResult(new Object[] { name });
    }
}
