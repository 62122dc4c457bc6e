/*
 * Maps resources to the dim_resource table through EventBaseDAO, with a custom row mapper.
 * getResource fetches a single row by resource origin id and branch origin id. The name, insert
 * columns, select columns and insert values all come from the overrides here.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.DimResource;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimResourceDAO extends EventBaseDAO<DimResource> {
    /**
     * Column and table names are instance constants here, where the other DAOs use static ones.
     * They are used the same way.
     */
    protected final String TABLE_NAME = "dim_resource";
    protected final String CLIENT_KEY = "client_key";
    protected final String BRANCH_KEY = "branch_key";
    protected final String BRANCH_ORIGIN_ID = "branch_origin_id";

    @Autowired
    public DimResourceDAO(DataSource dataSource) {
        super(dataSource, DimResource.class);
        // Installs the mapper below on the base class.
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        return new String[] { "origin_id", "name", BRANCH_KEY, BRANCH_ORIGIN_ID, CLIENT_KEY, "start_date", "end_date" };
    }

    @Override 
    protected String[] getSelectColumns() {
        // origin_id comes first and branch_origin_id second, the same order in which getResource
        // passes its values.
        return new String[] { "origin_id", BRANCH_ORIGIN_ID, "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimResource dimResource) {
        parameters.put("origin_id", dimResource.getOriginId());
        parameters.put(BRANCH_ORIGIN_ID, dimResource.getBranchOriginId());
        parameters.put("name", dimResource.getName());
        parameters.put(CLIENT_KEY, dimResource.getClientKey());
        parameters.put("start_date", dimResource.getStartDate());
        parameters.put("end_date", dimResource.getEndDate());
    }

    /**
     * Reads the id through the base class's id column name. It maps origin id, branch origin id,
     * name and both dates, and a null end_date stays null.
     */
    private RowMapper<DimResource> createRowMapper() {
        return new RowMapper<DimResource>() {
            public DimResource mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimResource dimResource = new DimResource();
                dimResource.setId(rs.getLong(getIdColumnName()));
                dimResource.setOriginId(rs.getInt("origin_id"));
                dimResource.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
                dimResource.setName(rs.getString("name"));
                dimResource.setStartDate(rs.getTimestamp("start_date"));
                dimResource.setEndDate(rs.getTimestamp("end_date"));
                return dimResource;
            }
        };
    }

    
    public DimResource getResource(Integer originId, Long branchOriginId) {
        // Passes origin id then branch origin id, following the first two entries of
        // getSelectColumns. The value returned is whatever getSingleResult yields for them.
        return this.getSingleResult(new Object[]{originId, branchOriginId});
    }
}
