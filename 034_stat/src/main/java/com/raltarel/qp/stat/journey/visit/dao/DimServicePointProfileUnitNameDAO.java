/*
 * Reads rows of the dim_sp_profile_unit_name table as DimServicePointProfileUnitName objects. The
 * behaviour shared with other profile unit name tables is inherited from BaseProfileUnitNameDAO,
 * so this class only supplies the table name and a row mapper.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimServicePointProfileUnitName;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimServicePointProfileUnitNameDAO extends BaseProfileUnitNameDAO<DimServicePointProfileUnitName> {

	@Autowired
	public DimServicePointProfileUnitNameDAO(DataSource dataSource) {
		super(dataSource, DimServicePointProfileUnitName.class);
		// The mapper is installed in the constructor, so it is in place before any query on this
		// repository bean can run.
		setCustomRowMapper(createRowMapper());
	}

	private RowMapper<DimServicePointProfileUnitName> createRowMapper() {
		RowMapper<DimServicePointProfileUnitName> rowMapper = new RowMapper<DimServicePointProfileUnitName>() {
			@Override
			public DimServicePointProfileUnitName mapRow(ResultSet rs, int rowNum) throws SQLException {
				// The inherited setTypeNamePropertiesFromResultSet fills the fields. The mapper
				// only supplies a fresh instance for each row, so rows never share an object.
				return setTypeNamePropertiesFromResultSet(new DimServicePointProfileUnitName(), rs);
			}
		};
		return rowMapper;
	}

	@Override
	protected String getTableName() {
		return "dim_sp_profile_unit_name";
	}
}
