/*
 * Maps rows of dim_ep_profile_unit_name into DimEntryPointProfileUnitName objects. Columns, insert
 * parameters and the branch-and-name lookup come from BaseProfileUnitNameDAO; this class supplies
 * only the table name and a row mapper.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimEntryPointProfileUnitName;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimEntryPointProfileUnitNameDAO extends BaseProfileUnitNameDAO<DimEntryPointProfileUnitName> {
	
	@Autowired
	public DimEntryPointProfileUnitNameDAO(DataSource dataSource) {
		super(dataSource, DimEntryPointProfileUnitName.class);
		setCustomRowMapper(createRowMapper());
	}
	
	/**
	 * Each row gets a fresh entity filled by the base helper, so only id, branch origin id and
	 * name are set.
	 */
	private RowMapper<DimEntryPointProfileUnitName> createRowMapper() {
		return new RowMapper<DimEntryPointProfileUnitName>() {
			@Override
			public DimEntryPointProfileUnitName mapRow(ResultSet rs, int rowNum) throws SQLException {
				return setTypeNamePropertiesFromResultSet(new DimEntryPointProfileUnitName(), rs);
			}
		};
	}

	@Override
	protected String getTableName() {
		return "dim_ep_profile_unit_name";
	}
	
}
