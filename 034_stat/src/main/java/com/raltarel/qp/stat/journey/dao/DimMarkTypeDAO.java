/*
 * Maps mark types to the dim_mark_type table through EventBaseDAO. It supplies the table name,
 * insert columns, select columns, insert values and a custom row mapper. It declares no lookup or
 * update methods of its own, so every read and write goes through the inherited base-class
 * methods.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.DimMarkType;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimMarkTypeDAO extends EventBaseDAO<DimMarkType> {
    protected static final String CLIENT_KEY = "client_key";
    protected static final String BRANCH_ORIGIN_ID = "branch_origin_id";

    protected static final String TABLE_NAME = "dim_mark_type";

    @Autowired
    public DimMarkTypeDAO(DataSource dataSource) {
        super(dataSource, DimMarkType.class);
        // Installs the mapper below on the base class, in place of whatever default mapping it
        // would otherwise use.
        super.setCustomRowMapper(createRowMapper());
    }


    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[] { "origin_id", CLIENT_KEY, "name", BRANCH_ORIGIN_ID, "start_date", "end_date" };
    }

    @Override 
    protected String[] getSelectColumns() {
        // Lists branch_origin_id before origin_id, which is the reverse of DimMarkDao and
        // DimResourceDAO. Values supplied positionally against this list must follow this order.
        return new String[] { BRANCH_ORIGIN_ID, "origin_id", "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimMarkType markType) {
        parameters.put("origin_id", markType.getOriginId());
        parameters.put(CLIENT_KEY, markType.getClientKey());
        parameters.put(BRANCH_ORIGIN_ID, markType.getBranchOriginId());
        parameters.put("name", markType.getName());
        parameters.put("start_date", markType.getStartDate());
        parameters.put("end_date", markType.getEndDate());
    }

    /**
     * Reads the id through the base class's id column name. It maps origin id, branch, name and
     * both dates, and a null end_date stays null.
     */
    private RowMapper<DimMarkType> createRowMapper() {
        return new RowMapper<DimMarkType>() {
            public DimMarkType mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimMarkType dimMarkType = new DimMarkType();
                dimMarkType.setId(rs.getLong(getIdColumnName()));
                dimMarkType.setOriginId(rs.getInt("origin_id"));
                dimMarkType.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
                dimMarkType.setName(rs.getString("name"));
                dimMarkType.setStartDate(rs.getTimestamp("start_date"));
                dimMarkType.setEndDate(rs.getTimestamp("end_date"));
                return dimMarkType;
            }
        };
    }
}
