/*
 * Stores and looks up vertical message dimension rows in dim_vertical_message, where a row is
 * identified by its origin id together with the branch's origin id. The class supplies
 * EventBaseDAO with the table name, the insert columns and their values, the lookup columns and a
 * row mapper. The mapper is installed in the constructor and turns result rows back into
 * DimVerticalMessage objects. getVerticalMessage is the public lookup.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimVerticalMessage;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository( "dimVerticalMessageDAOwithBranchOrigId" )
public class DimVerticalMessageDAO extends EventBaseDAO<DimVerticalMessage>{
	
	protected final String TABLE_NAME = "dim_vertical_message";
	protected final String CLIENT_KEY = "client_key";
	protected final String BRANCH_ORIGIN_ID = "branch_origin_id";

	@Autowired
	public DimVerticalMessageDAO(DataSource dataSource) {
		super(dataSource, DimVerticalMessage.class);
		super.setCustomRowMapper(createRowMapper());
	}
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	protected String[] getColumns() {
		// Each of these six names has a matching key in setParametersForInsert, and values are set
		// by column name rather than by position. Adding a column here means adding its put there
		// as well.
		return new String[] { 
				"origin_id", 
				"name", 
				BRANCH_ORIGIN_ID, 
				CLIENT_KEY, 
				"start_date",
				"end_date" };
	}

	@Override
	protected String[] getSelectColumns() {
		return new String[] { "origin_id", BRANCH_ORIGIN_ID, "end_date" };
	}

	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, DimVerticalMessage dimVerticalMessage) {
		parameters.put("origin_id", dimVerticalMessage.getOriginId());
		parameters.put(BRANCH_ORIGIN_ID, dimVerticalMessage.getBranchOriginId());
		parameters.put("name", dimVerticalMessage.getName());
		parameters.put(CLIENT_KEY, dimVerticalMessage.getClientKey());
		parameters.put("start_date", dimVerticalMessage.getStartDate());
		parameters.put("end_date", dimVerticalMessage.getEndDate());
	}
	
	private RowMapper<DimVerticalMessage> createRowMapper() {
		RowMapper<DimVerticalMessage> rowMapper = new RowMapper<DimVerticalMessage>() {
			@Override
			public DimVerticalMessage mapRow(ResultSet rs, int rowNum) throws SQLException {
				DimVerticalMessage dimVerticalMessage = new DimVerticalMessage();
				// The id column name comes from the base class, so the mapper follows whatever key
				// column that class defines.
				dimVerticalMessage.setId(rs.getLong(getIdColumnName()));
				// origin_id is read as an int and branch_origin_id as a long, matching the Integer
				// and Long parameters of getVerticalMessage. A SQL NULL in either column reads as
				// 0, while NULL dates come back as null.
				dimVerticalMessage.setOriginId(rs.getInt("origin_id"));
				dimVerticalMessage.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
				dimVerticalMessage.setName(rs.getString("name"));
				dimVerticalMessage.setStartDate(rs.getTimestamp("start_date"));
				dimVerticalMessage.setEndDate(rs.getTimestamp("end_date"));
				return dimVerticalMessage;
			}
		};
		return rowMapper;
	}
	public DimVerticalMessage getVerticalMessage( Integer originId, Long branchOriginId){
		// The values are given in the same order as origin_id and branch_origin_id, which lead
		// getSelectColumns. For origin id 5 in branch 9 the array is {5, 9L}.
		return getSingleResult(new Object[] { originId, branchOriginId });
	}

}
