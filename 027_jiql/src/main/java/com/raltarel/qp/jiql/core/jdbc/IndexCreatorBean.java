/*
 * Runs once at bean startup and creates a list of database indexes that depends on the database
 * vendor. It reads the JDBC metadata to choose the list, then runs each statement through the
 * JdbcTemplate from JdbcDaoSupport. It skips all work when product.environment is "cloud". A
 * statement that fails, for example because its index already exists, is skipped, and the log
 * reports only how many succeeded. The injected dataSource has to be passed to setDataSource
 * before getJdbcTemplate can run any statement.
 */
package com.raltarel.qp.jiql.core.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

/**
 * Bean responsible for creating most relevant indexes upon startup.
 */
@Component
public class IndexCreatorBean extends JdbcDaoSupport {
	private static final Logger log = LoggerFactory.getLogger(IndexCreatorBean.class);

	/**
	 * Uses bracketed identifiers. Unlike the other lists, it includes sp_unit_id and lacks
	 * queue_elem_queue_prev_idx.
	 */
	private String[] mssqlIndexes = new String[] {
			"CREATE NONCLUSTERED INDEX [serv_del_ids] ON [cfm_service_delivered_service] ([service_id] ASC,[delivered_service_id] ASC)",
			"CREATE NONCLUSTERED INDEX [serv_del_service_id] ON [cfm_service_delivered_service] ([service_id] ASC)",
			"CREATE NONCLUSTERED INDEX [serv_del_delserv_id] ON [cfm_service_delivered_service] ([delivered_service_id] ASC)",
			"CREATE NONCLUSTERED INDEX [serv_out_ids] ON [cfm_service_outcome] ([service_id] ASC,[outcome_id] ASC)",
			"CREATE NONCLUSTERED INDEX [serv_out_outcome_id] ON [cfm_service_outcome] ([outcome_id] ASC)",
			"CREATE NONCLUSTERED INDEX [serv_out_service_id] ON [cfm_service_outcome] ([service_id] ASC)",

			"CREATE NONCLUSTERED INDEX [servpointevent_event_unit] ON [cfm_service_point_event] ([event_name] ASC, [unit_id] ASC)",
			"CREATE NONCLUSTERED INDEX [sp_unit_id] ON [cfm_service_point_event] ([unit_id] ASC)",
			"CREATE NONCLUSTERED INDEX [queue_pp] ON [cfm_queue_to_pp] ([branch_id] ASC, [queue_id] ASC)" };
	/**
	 * Holds the same statements as postgresIndexes. Both lists use plain identifiers without sort
	 * order.
	 */
	private String[] oracleIndexes = new String[] {
			"CREATE INDEX serv_del_ids ON cfm_service_delivered_service (service_id,delivered_service_id)",
			"CREATE INDEX serv_del_service_id ON cfm_service_delivered_service (service_id)",
			"CREATE INDEX serv_del_delserv_id ON cfm_service_delivered_service (delivered_service_id)",
			"CREATE INDEX serv_out_ids ON cfm_service_outcome (service_id,outcome_id)",
			"CREATE INDEX serv_out_outcome_id ON cfm_service_outcome (outcome_id)",
			"CREATE INDEX serv_out_service_id ON cfm_service_outcome (service_id)",

			"CREATE INDEX servpointevent_event_unit ON cfm_service_point_event (event_name, unit_id)",
			"CREATE INDEX queue_pp ON cfm_queue_to_pp (branch_id, queue_id)",
			"CREATE INDEX queue_elem_queue_prev_idx ON cfm_queue_elements (queue_id, prev)" };

	private String[] postgresIndexes = new String[] {
			"CREATE INDEX serv_del_ids ON cfm_service_delivered_service (service_id,delivered_service_id)",
			"CREATE INDEX serv_del_service_id ON cfm_service_delivered_service (service_id)",
			"CREATE INDEX serv_del_delserv_id ON cfm_service_delivered_service (delivered_service_id)",
			"CREATE INDEX serv_out_ids ON cfm_service_outcome (service_id,outcome_id)",
			"CREATE INDEX serv_out_outcome_id ON cfm_service_outcome (outcome_id)",
			"CREATE INDEX serv_out_service_id ON cfm_service_outcome (service_id)",

			"CREATE INDEX servpointevent_event_unit ON cfm_service_point_event (event_name, unit_id)",
			"CREATE INDEX queue_pp ON cfm_queue_to_pp (branch_id, queue_id)",
			"CREATE INDEX queue_elem_queue_prev_idx ON cfm_queue_elements (queue_id, prev)" };

	/**
	 * Empty, so an H2 database leads to a log line reporting 0 indexes created.
	 */
	private String[] h2Indexes = new String[] {};

	@Autowired
	@Qualifier("dataSource")
	private DataSource dataSource;

	@PostConstruct
	public void init() {
		// This must come before createIndexes, because getJdbcTemplate builds on the data source
		// set here.
		setDataSource(dataSource);
		String environment = System.getProperty("product.environment");

		if (environment != null && environment.equals("cloud")) {
			// No indexes are created in the cloud environment
			return;
		}
		// Try-with-resources closes this connection, which is used only for reading metadata.
		// JdbcTemplate gets its own connections for the CREATE statements.
		try (Connection connection = dataSource.getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			String driverName = metaData.getDriverName();

			String productName = metaData.getDatabaseProductName();

			// The checks run in order, and the first match wins. Each one compares a lowercased
			// product name or a driver-name substring. For example, the product name "PostgreSQL"
			// becomes "postgresql" and matches only the last branch.
			if (productName.toLowerCase().contains("oracle") || driverName.toLowerCase().contains(".oracle.")) {
				createIndexes(oracleIndexes, productName);
			} else if (productName.toLowerCase().contains("microsoft") || driverName.toLowerCase().contains(".microsoft.")) {
				createIndexes(mssqlIndexes, productName);
			} else if (productName.toLowerCase().contains("h2") || driverName.toLowerCase().contains(".h2.")) {
				createIndexes(h2Indexes, productName);
			} else if (productName.toLowerCase().contains("postgres") || driverName.toLowerCase().contains(".postgres.")) {
				createIndexes(postgresIndexes, productName);
			} else {
				log.warn("Could not resolve any database vendor for database product name {} or driver name {}. Indexes not created.",
						productName, driverName);
			}

		} catch (SQLException e) {
			// Only the message is logged, and startup continues without any indexes being created.
			log.error(e.getMessage());
		}
	}

	/**
	 * Package-private. Each statement runs on its own, so one failure does not stop the rest.
	 */
	void createIndexes(String[] indexes, String vendor) {
		int created = 0;
		for (String sql : indexes) {
			try {
				this.getJdbcTemplate().execute(sql);
				// This count goes up only after execute returns normally. For example, 9
				// statements with 3 existing indexes log 6.
				created++;
			} catch (Exception e) {
				// Failures are ignored; only successful creations are counted
			}
		}
		// The count is turned into a string with "" + created before it is passed as the first
		// placeholder argument.
		log.info("Successfully created {} database indexes for '{}'", "" + created, vendor);
	}
}
