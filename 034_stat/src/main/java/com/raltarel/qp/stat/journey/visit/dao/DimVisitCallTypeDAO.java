/*
 * Keeps the dim_visit_call_type table, where a call type is identified by its name alone. The
 * single name column is used both for inserts and for lookups. No custom row mapper is set, so
 * turning rows into DimVisitCallType objects is left to EventBaseDAO, which receives that class in
 * the constructor.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimVisitCallType;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimVisitCallTypeDAO extends EventBaseDAO<DimVisitCallType> {

	public static final String TABLE_NAME = "dim_visit_call_type";
	public static final String NAME_COLUMN = "name";

	@Autowired
	public DimVisitCallTypeDAO(DataSource dataSource) {
		super(dataSource, DimVisitCallType.class);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getColumns() {
		return new String[] { NAME_COLUMN };
	}

	@Override
	protected String[] getSelectColumns() {
		return new String[] { NAME_COLUMN };
	}

	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, DimVisitCallType entity) {
		parameters.put(NAME_COLUMN, entity.getName());
	}

	public DimVisitCallType getVisitCallType(String name) {
		// The name is the only lookup value, matching the one column that getSelectColumns
		// returns.
		return getSingleResult(new Object[] { name });
	}
}
