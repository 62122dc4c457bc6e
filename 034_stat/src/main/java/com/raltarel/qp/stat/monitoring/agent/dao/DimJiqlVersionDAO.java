/*
 * Data access for table dim_jiql_version, naming its value column version so that
 * DoubleColumnStatDAO can build the column lists and bind the entity's value.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlVersion;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimJiqlVersionDAO extends DoubleColumnStatDAO<DimJiqlVersion> {

  @Autowired
  public DimJiqlVersionDAO(DataSource dataSource) {
    // DimJiqlVersion is the entity type handed to the base class for this table.
    super(dataSource, DimJiqlVersion.class);
  }

  @Override
  protected String getTableName() {
    return "dim_jiql_version";
  }

  @Override
  public String getValueColumnName() {
    return "version";
  }

}
