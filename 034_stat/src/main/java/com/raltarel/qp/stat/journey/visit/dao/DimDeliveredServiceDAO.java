/*
 * Reads and writes dim_delivered_service rows through EventBaseDAO. This subclass names the table,
 * the columns written on insert and the columns used for selection. The row mapper is installed in
 * the constructor, and lookups by branch and delivered service origin id go through
 * getSingleResult.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.journey.visit.dto.DimDeliveredService;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimDeliveredServiceDAO extends EventBaseDAO<DimDeliveredService> {

	private static final String TABLE_NAME = "dim_delivered_service";
	private static final String BRANCH_ORIGIN_ID = "branch_origin_id";
	private static final String CLIENT_KEY = "client_key";

	@Autowired
	public DimDeliveredServiceDAO(DataSource dataSource) throws QException {
		super(dataSource, DimDeliveredService.class);
		// The mapper is set in the constructor, so it is in place before any lookup method on this
		// instance can run.
		super.setCustomRowMapper(createRowMapper());
	}

	/**
	 * Returns dim_delivered_service as TABLE_NAME.
	 */
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Returns the columns written on insert.
	 */
	@Override
	protected String[] getColumns() {
		// Insert writes these six columns and not the id column. Each name here has a matching key
		// put in setParametersForInsert.
		return new String[] { CLIENT_KEY, BRANCH_ORIGIN_ID, "origin_id", "name", "start_date", "end_date" };
	}

	@Override
	protected String[] getSelectColumns() {
		// Selection uses only branch origin id, origin id and end date, a narrower set than the
		// insert columns. getDeliveredService passes its arguments in this same order.
		return new String[] { BRANCH_ORIGIN_ID, "origin_id", "end_date" };
	}

	/**
	 * Sets parameters in Map of DimDeliveredService entity properties.
	 */
	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, DimDeliveredService entity) {
		parameters.put(CLIENT_KEY, entity.getClientKey());
		parameters.put(BRANCH_ORIGIN_ID, entity.getBranchOriginId());
		parameters.put("origin_id", entity.getOriginId());
		parameters.put("name", entity.getName());
		parameters.put("start_date", entity.getStartDate());
		parameters.put("end_date", entity.getEndDate());
	}

	/**
	 * Sets mapping for dim_delivered_service ResultSet to DimDeliveredService
	 * 
	 * @return RowMapper<DimDeliveredService>
	 */
	private RowMapper<DimDeliveredService> createRowMapper() {
		return new RowMapper<DimDeliveredService>() {
			@Override
			public DimDeliveredService mapRow(ResultSet rs, int rowNum) throws SQLException {
				DimDeliveredService deliveredService = new DimDeliveredService();
				deliveredService.setId(rs.getLong(getIdColumnName()));
				deliveredService.setClientKey(rs.getLong(CLIENT_KEY));
				deliveredService.setOriginId(rs.getInt("origin_id"));
				deliveredService.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
				deliveredService.setName(rs.getString("name"));
				deliveredService.setStartDate(rs.getTimestamp("start_date"));
				deliveredService.setEndDate(rs.getTimestamp("end_date"));
				return deliveredService;
			}
		};
	}

	/**
	 * Retrieves a single delivered service of a branch.
	 * 
	 * @param branchOriginId
	 * @param deliveredServiceOriginId
	 * @return the delivered service
	 */
	public DimDeliveredService getDeliveredService(Long branchOriginId, Integer deliveredServiceOriginId) {
		// Unlike the entry point, outcome and queue DAOs, this one puts the branch origin id
		// first, matching the order of getSelectColumns.
		return getSingleResult(branchOriginId, deliveredServiceOriginId);
	}

}
