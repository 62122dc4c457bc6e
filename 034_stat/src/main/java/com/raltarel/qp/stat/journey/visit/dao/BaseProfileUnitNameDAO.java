/*
 * Shared base for DAOs of name tables keyed by branch origin id and name. It fixes the insert and
 * select columns, fills insert parameters, and offers a row-filling helper. Subclasses supply the
 * table name and call that helper from their own row mappers.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.BaseProfileUnitName;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

public abstract class BaseProfileUnitNameDAO<BaseProfileUnitNameClass extends BaseProfileUnitName> extends EventBaseDAO<BaseProfileUnitNameClass> {

	protected final String BRANCH_ORIGIN_ID = "branch_origin_id";

	public BaseProfileUnitNameDAO(DataSource dataSource, Class baseTypeClass) {
		super(dataSource, baseTypeClass);
	}

	@Override
	protected String[] getColumns() {
		return new String[] { BRANCH_ORIGIN_ID, "name" };
	}

	@Override
	protected String[] getSelectColumns() {
		return new String[] { BRANCH_ORIGIN_ID, "name" };
	}

	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, BaseProfileUnitNameClass entity) {
		parameters.put(BRANCH_ORIGIN_ID, entity.getBranchOriginId());
		parameters.put("name", entity.getName());
	}

	public BaseProfileUnitNameClass loadByBranchOriginIdAndTypeName(Long branchOriginId, String name) {
		// The two arguments follow the order of getSelectColumns: branch origin id first, then
		// name.
		return loadByMultipleIds(branchOriginId, name);
	}
	
	/**
	 * Fills id, branch origin id and name on the given object and returns that same object;
	 * getLong turns SQL NULL into 0.
	 */
	protected BaseProfileUnitNameClass setTypeNamePropertiesFromResultSet(BaseProfileUnitNameClass typeName, ResultSet rs) throws SQLException {
		typeName.setId(rs.getLong(getIdColumnName()));
		typeName.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
		typeName.setName(rs.getString("name"));
		return typeName;
	}
	
}
