/*
 * Stores and looks up work profile dimension rows in dim_work_profile, where a row is identified
 * by the profile's origin id together with the branch's origin id. The class gives EventBaseDAO
 * the table name, six insert columns with their values, the lookup columns and a row mapper
 * installed in the constructor. getWorkProfile is the lookup offered to callers. Column for
 * column, it mirrors DimVerticalMessageDAO, with only the table and entity type differing.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimWorkProfile;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository( "dimWorkProfileDAOwithBranchOrigId" )
public class DimWorkProfileDAO extends EventBaseDAO<DimWorkProfile>{
	
	protected final String TABLE_NAME = "dim_work_profile";
	protected final String CLIENT_KEY = "client_key";
	protected final String BRANCH_ORIGIN_ID = "branch_origin_id";

	@Autowired
	public DimWorkProfileDAO(DataSource dataSource) {
		super(dataSource, DimWorkProfile.class);
		super.setCustomRowMapper(createRowMapper());
	}
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	protected String[] getColumns() {
		// These are the same six names as the keys set in setParametersForInsert. The order here
		// differs from the order of the put calls, because each value is set under its column name
		// rather than by position.
		return new String[] { "origin_id", "name", BRANCH_ORIGIN_ID, CLIENT_KEY, "start_date","end_date" };
	}

	@Override
	protected String[] getSelectColumns() {
		// The first two entries line up with the two values that getWorkProfile passes.
		return new String[] { "origin_id", BRANCH_ORIGIN_ID, "end_date" };
	}

	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, DimWorkProfile dimWorkProfile) {
		parameters.put("origin_id", dimWorkProfile.getOriginId());
		parameters.put(BRANCH_ORIGIN_ID, dimWorkProfile.getBranchOriginId());
		parameters.put("name", dimWorkProfile.getName());
		parameters.put(CLIENT_KEY, dimWorkProfile.getClientKey());
		parameters.put("start_date", dimWorkProfile.getStartDate());
		parameters.put("end_date", dimWorkProfile.getEndDate());
	}
	
	private RowMapper<DimWorkProfile> createRowMapper() {
		RowMapper<DimWorkProfile> rowMapper = new RowMapper<DimWorkProfile>() {
			@Override
			public DimWorkProfile mapRow(ResultSet rs, int rowNum) throws SQLException {
				DimWorkProfile dimWorkProfile = new DimWorkProfile();
				// Each call builds a new DimWorkProfile. origin_id is read as an int and
				// branch_origin_id as a long, and a NULL in either becomes 0. The start and end
				// dates are read as Timestamps and stay null when the column is NULL.
				dimWorkProfile.setId(rs.getLong(getIdColumnName()));
				dimWorkProfile.setOriginId(rs.getInt("origin_id"));
				dimWorkProfile.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
				dimWorkProfile.setName(rs.getString("name"));
				dimWorkProfile.setStartDate(rs.getTimestamp("start_date"));
				dimWorkProfile.setEndDate(rs.getTimestamp("end_date"));
				return dimWorkProfile;
			}
		};
		return rowMapper;
	}
	public DimWorkProfile getWorkProfile( Integer originId, Long branchOriginId){
		// The argument order follows origin_id and then branch_origin_id from getSelectColumns.
		// For origin id 3 in branch 12 the array is {3, 12L}.
		return getSingleResult(new Object[] { originId, branchOriginId });
	}

}
