/*
 * Persists and fetches dim_outcome rows for a branch. The constructor installs a row mapper, and
 * inserts pair getColumns with setParametersForInsert. getOutcome reads a single row by outcome
 * origin id and branch origin id through the inherited getSingleResult.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimOutcome;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimOutcomeDAO extends EventBaseDAO<DimOutcome> {

	protected final String TABLE_NAME = "dim_outcome";
	protected final String CLIENT_KEY = "client_key";
	protected final String BRANCH_ORIGIN_ID = "branch_origin_id";

	@Autowired
	public DimOutcomeDAO(DataSource dataSource) {
		super(dataSource, DimOutcome.class);
		super.setCustomRowMapper(createRowMapper());
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getColumns() {
		// Six insert columns, each matched by a key in setParametersForInsert. No branch_key
		// column is written here, unlike dim_entry_point and dim_queue, and neither is the id
		// column.
		return new String[] {"origin_id", "name", BRANCH_ORIGIN_ID, CLIENT_KEY, "start_date", "end_date" };
	}

	@Override
	protected String[] getSelectColumns() {
		// Selection relies on origin id, branch origin id and end date, in the same order as the
		// arguments getOutcome passes.
		return new String[] {"origin_id", BRANCH_ORIGIN_ID, "end_date" }; //Outcome does not require id
	}

	@Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimOutcome dimOutcome) {
		parameters.put("origin_id", dimOutcome.getOriginId());
		parameters.put(BRANCH_ORIGIN_ID, dimOutcome.getBranchOriginId());
		parameters.put("name", dimOutcome.getName());
		parameters.put(CLIENT_KEY, dimOutcome.getClientKey());
		parameters.put("start_date", dimOutcome.getStartDate());
		parameters.put("end_date", dimOutcome.getEndDate());
	}

	private RowMapper<DimOutcome> createRowMapper() {
		return new RowMapper<DimOutcome>() {
			@Override
			public DimOutcome mapRow(ResultSet rs, int rowNum) throws SQLException {
				DimOutcome dimOutcome = new DimOutcome();
				dimOutcome.setId(rs.getLong(getIdColumnName()));
				dimOutcome.setOriginId(rs.getInt("origin_id"));
				dimOutcome.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
				dimOutcome.setName(rs.getString("name"));
				dimOutcome.setStartDate(rs.getTimestamp("start_date"));
				dimOutcome.setEndDate(rs.getTimestamp("end_date"));
				return dimOutcome;
			}
		};
	}

	/**
	 * Retrieves a single outcome of a branch.
	 *
	 * @param originId
	 * @param branchOriginId
	 * @return the outcome
	 */
	public DimOutcome getOutcome(Integer originId, Long branchOriginId) {
		return getSingleResult(originId, branchOriginId);
	}

}
