/*
 * Keeps the dim_visit_event_type table, in which each visit event type has a name and a generic
 * flag. Inserts write both the name and the flag, while getVisitEventType looks a type up by name
 * alone. The constructor passes DimVisitEventType.class to EventBaseDAO, which holds the shared
 * insert and lookup logic.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimVisitEventType;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimVisitEventTypeDAO extends EventBaseDAO<DimVisitEventType> {

	private static final String TABLE_NAME = "dim_visit_event_type";
	private static final String NAME = "name";
	private static final String GENERIC = "generic";

	@Autowired
	public DimVisitEventTypeDAO(DataSource dataSource) {
		super(dataSource, DimVisitEventType.class);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getColumns() {
		return new String[] { NAME, GENERIC };
	}

	@Override
	protected String[] getSelectColumns() {
		return new String[] { NAME };
	}

	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, DimVisitEventType dimVisitEventType) {
		parameters.put(NAME, dimVisitEventType.getName());
		// The flag comes from isGeneric and is stored in the generic column as a boolean.
		parameters.put(GENERIC, dimVisitEventType.isGeneric());
	}

	private RowMapper<DimVisitEventType> createRowMapper() {
		RowMapper<DimVisitEventType> rowMapper = new RowMapper<DimVisitEventType>() {
			@Override
			public DimVisitEventType mapRow(ResultSet rs, int rowNum) throws SQLException {
				DimVisitEventType dimVisitEventType = new DimVisitEventType();
				dimVisitEventType.setId(rs.getLong(getIdColumnName()));
				dimVisitEventType.setName(rs.getString(NAME));
				dimVisitEventType.setGeneric(rs.getBoolean(GENERIC));
				return dimVisitEventType;
			}

		};
		return rowMapper;
	}
	
	public DimVisitEventType getVisitEventType(String name) {
		// The lookup uses only the name, which is the single select column, so the generic flag
		// plays no part in finding a type.
		return getSingleResult(new Object[] { name });
	}
}
