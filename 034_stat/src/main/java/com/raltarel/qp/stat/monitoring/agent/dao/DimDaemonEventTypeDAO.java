/*
 * Binds daemon event types to the dim_daemon_event_type table and names "name" as the value column
 * for the DoubleColumnStatDAO base, which supplies all other behaviour.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonEventType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimDaemonEventTypeDAO extends DoubleColumnStatDAO<DimDaemonEventType> {

    @Autowired
	public DimDaemonEventTypeDAO(DataSource dataSource) {
		super(dataSource, DimDaemonEventType.class);
	}

	@Override
	protected String getTableName() {
		return "dim_daemon_event_type";
	}

	@Override
	public String getValueColumnName() {
		return "name";
	}

}
