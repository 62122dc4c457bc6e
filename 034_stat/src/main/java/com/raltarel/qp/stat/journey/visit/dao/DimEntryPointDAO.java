/*
 * Persists and looks up dim_entry_point rows, each carrying an origin id, a branch key, a branch
 * origin id and an ep_profile_unit_name_key. The constructor installs the row mapper. Inserts take
 * their columns from getColumns and their values from setParametersForInsert. getEntryPoint
 * fetches one row by origin id and branch origin id, and updateRptName rewrites rpt_name directly
 * with SQL.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimEntryPoint;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimEntryPointDAO extends EventBaseDAO<DimEntryPoint> {
	protected static final Logger log = LoggerFactory.getLogger(DimEntryPointDAO.class);

	protected final String TABLE_NAME = "dim_entry_point";
	protected final String CLIENT_KEY = "client_key";
	protected final String BRANCH_KEY = "branch_key";
	protected final String BRANCH_ORIGIN_ID = "branch_origin_id";
	/**
	 * This column stores, and reads back into, the entity's entryPointUnitTypeNameKey property.
	 */
	protected final String ENTRY_POINT_PROFILE_UNIT_NAME = "ep_profile_unit_name_key";

	@Autowired
	public DimEntryPointDAO(DataSource dataSource) {
		super(dataSource, DimEntryPoint.class);
		super.setCustomRowMapper(createRowMapper());
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getColumns() {
		// Eight insert columns, each with a matching parameter in setParametersForInsert; the id
		// column is not written.
		return new String[] {"origin_id", "name", BRANCH_KEY, BRANCH_ORIGIN_ID, ENTRY_POINT_PROFILE_UNIT_NAME, CLIENT_KEY, "start_date", "end_date" };
	}

	@Override
	protected String[] getSelectColumns() {
		return new String[] {"origin_id", BRANCH_ORIGIN_ID, "end_date" }; //entry point does not require id
	}

	@Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimEntryPoint dimEntryPoint) {
		parameters.put("origin_id", dimEntryPoint.getOriginId());
		parameters.put(BRANCH_KEY, dimEntryPoint.getBranchKey());
		parameters.put(BRANCH_ORIGIN_ID, dimEntryPoint.getBranchOriginId());
		parameters.put("name", dimEntryPoint.getName());
		parameters.put(CLIENT_KEY, dimEntryPoint.getClientKey());
		parameters.put("start_date", dimEntryPoint.getStartDate());
		parameters.put("end_date", dimEntryPoint.getEndDate());
		parameters.put(ENTRY_POINT_PROFILE_UNIT_NAME, dimEntryPoint.getEntryPointUnitTypeNameKey());
	}

	/**
	 * Package-private rather than private, so other classes in this package can build the same
	 * mapper. SQL NULL in the key columns reads back as 0 because of getLong and getInt.
	 */
	RowMapper<DimEntryPoint> createRowMapper() {
		return new RowMapper<DimEntryPoint>() {
			@Override
			public DimEntryPoint mapRow(ResultSet rs, int rowNum) throws SQLException {
				DimEntryPoint dimEntryPoint = new DimEntryPoint();
				dimEntryPoint.setId(rs.getLong(getIdColumnName()));
				dimEntryPoint.setOriginId(rs.getInt("origin_id"));
				dimEntryPoint.setBranchKey(rs.getLong(BRANCH_KEY));
				dimEntryPoint.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
				dimEntryPoint.setName(rs.getString("name"));
				dimEntryPoint.setStartDate(rs.getTimestamp("start_date"));
				dimEntryPoint.setEndDate(rs.getTimestamp("end_date"));
				dimEntryPoint.setEntryPointUnitTypeNameKey(rs.getLong(ENTRY_POINT_PROFILE_UNIT_NAME));
				return dimEntryPoint;
			}
		};
	}

	/**
	 * Retrieves a single entry point of a branch.
	 *
	 * @param entryPointOriginId
	 * @param branchOriginId
	 * @return the entry point
	 */
	public DimEntryPoint getEntryPoint(Integer entryPointOriginId, Long branchOriginId) {
		// Arguments follow the order of getSelectColumns: origin id first, then branch origin id.
		return getSingleResult(entryPointOriginId, branchOriginId);
	}

	/**
	 * Copies the entity's current name into rpt_name for every row with that origin id and branch
	 * origin id. end_date is not in the WHERE clause, so all dated versions of the entry point
	 * change. If no row matches, nothing happens.
	 */
	public void updateRptName(DimEntryPoint entryPoint) {
		log.debug("Updating rpt_name with value: " + entryPoint.getName() + " for entry point with origin_id: " + entryPoint.getOriginId());
		getJdbcTemplate().update("UPDATE dim_entry_point SET rpt_name = ? WHERE origin_id = ? AND branch_origin_id = ?",
				entryPoint.getName(),
				entryPoint.getOriginId(),
				entryPoint.getBranchOriginId());
	}
}
