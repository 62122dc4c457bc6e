/*
 * Creates four stat-upload system parameters, each as a definition plus a value, and carries over
 * each value from an old key when one can be read. upgrade looks up the central data source
 * through JNDI, opens one connection and prepares the lookup statements. It hands them to
 * upgradeSystemParametersAndDefinitions, which calls createDefinitionAndParam once per parameter,
 * and the statements and connection are closed in nested finally blocks afterwards. Any exception
 * on this path is logged and rethrown as a QException.
 */
package com.raltarel.qp.core.stat.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTo2  extends ApplicationUpgrade {
	private static final String STAT_MANAGER_ENABLED_OLD_KEY = "stat.manager.enabled";
	private static final String STAT_MANAGER_ADDRESS_HOST_OLD_KEY = "stat.manager.address.host";
	private static final String STAT_MANAGER_ADDRESS_PORT_OLD_KEY = "stat.manager.address.port";
	private static final String STAT_MANAGER_ADDRESS_RESOURCE_OLD_KEY = "stat.manager.address.resource";

	Logger log = LoggerFactory.getLogger(UpgradeTo2.class);

	private final String SQLGetValueFromApplicationParameters =
			"SELECT value FROM application_parameters WHERE id=?";
	private final String SQLGetValueFromGeneralParameters =
			"SELECT value FROM general_parameters WHERE id=?";

	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		try {
			// The cast requires the init manager to be a StatApplicationInitManagerSingleton; any
			// other type throws ClassCastException, which the outer catch turns into a QException.
			CentralSystemManager centralSystemManager = (CentralSystemManager) ((StatApplicationInitManagerSingleton)initManager).getSystemManager();

			Connection conn = null;
			Context ctx = new InitialContext();
			// A NamingException from this lookup takes the same route: it is logged and wrapped as
			// a QException.
			DataSource ds = (DataSource) ctx.lookup("jdbc/qp_central");

            try {
                conn = ds.getConnection();

                PreparedStatement getValueFromApplicationParameters = null;
                PreparedStatement getValueFromGeneralParameters = null;

                try {
                    getValueFromApplicationParameters = conn.prepareStatement(SQLGetValueFromApplicationParameters);
                    getValueFromGeneralParameters = conn.prepareStatement(SQLGetValueFromGeneralParameters);

                    // The statements are prepared once and shared by all four parameter creations;
                    // each call rebinds parameter 1 before it executes, so reusing them is safe.
                    upgradeSystemParametersAndDefinitions(
                            centralSystemManager,
                            getValueFromApplicationParameters,
                            getValueFromGeneralParameters);
                } finally {
                    // The statements are closed here, before the outer finally closes the
                    // connection they came from.
                    JdbcUtils.closeStatement(getValueFromApplicationParameters);
                    JdbcUtils.closeStatement(getValueFromGeneralParameters);
                }
            } finally {
                if(conn != null) {
                    conn.close();
                }
            }
		} catch(Exception e) {
			log.error("Error when upgrading", e);
			// Every failure, whether SQL, JNDI or cast, leaves this method as a QException with
			// the original as its cause.
			throw new QException(e);
		}
	}

	private void upgradeSystemParametersAndDefinitions(
			CentralSystemManager centralSystemManager,
			PreparedStatement getValueFromApplicationParameters,
			PreparedStatement getValueFromGeneralParameters)
			throws QException {
		
		// The four calls run in order with view indexes 100 to 103, and each one maps an old
		// stat.manager.* key to a new stat.upload.* key. A failure stops the later calls, so any
		// parameters already created stay in place.
		createDefinitionAndParam(
				centralSystemManager,
				getValueFromApplicationParameters,
				STAT_MANAGER_ENABLED_OLD_KEY,						// Old Key
				"stat.upload.enabled",								// New key
				true,												// Override
				SystemParameterDefinitionJpa.ValueType.BOOLEAN,	// Type of param
				100,												// View index
				"true",												// Default value
				"^(true|false)$",									// Validation
				null,												// Extra
				false);												// Central only
		
		createDefinitionAndParam(
				centralSystemManager,
				getValueFromApplicationParameters,
				STAT_MANAGER_ADDRESS_HOST_OLD_KEY,					// Old key
				"stat.upload.address.host",							// New key
				true,												// Override
				SystemParameterDefinitionJpa.ValueType.STRING,		// Type of param
				101,												// View index
				"http://127.0.0.1",									// Default value
				"",													// Validation
				null,												// Extra
				false);												// Central only

		createDefinitionAndParam(
				centralSystemManager,
				getValueFromApplicationParameters,
				STAT_MANAGER_ADDRESS_PORT_OLD_KEY,					// Old key
				"stat.upload.address.port",							// New key
				true,												// Override
				SystemParameterDefinitionJpa.ValueType.INTEGER,		// Type of param
				102,												// View index
				"8080",												// Default value
				"",													// Validation
				null,												// Extra
				false);												// Central only

		createDefinitionAndParam(
				centralSystemManager,
				getValueFromApplicationParameters,
				STAT_MANAGER_ADDRESS_RESOURCE_OLD_KEY,				// Old key
				"stat.upload.address.resource",						// New key
				true,												// Override
				SystemParameterDefinitionJpa.ValueType.STRING,		// Type of param
				103,												// View index
				"/stat/message/",									// Default value
				"",													// Validation
				null,												// Extra
				false);												// Central only
	}

	/**
	 * The definition is persisted first, then the old value is looked up, then the value row is
	 * created against the returned definition. If the query returns several rows, the loop keeps
	 * the last one. A row whose value column is SQL NULL yields null and still counts as found.
	 */
	private void createDefinitionAndParam(
			CentralSystemManager centralSystemManager,
			PreparedStatement stmtGetOldValue,
			String oldKey,
			String key,
			boolean override,
			SystemParameterDefinitionJpa.ValueType type,
			int viewIndex,
			String defaultValue,
			String validation,
			String extra,
			boolean centralOnly) throws QException {
		SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa(
				key, override, type, viewIndex, defaultValue, validation, extra, centralOnly);
		// The value row is built from the definition the manager returns, not from the local
		// instance.
		paramDef = centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

		String value = defaultValue;

		boolean foundOldValue = false;
		ResultSet rs = null;
		try {
			stmtGetOldValue.setString(1, oldKey);
			rs = stmtGetOldValue.executeQuery();
			while (rs.next()) {
				value = rs.getString("value");
				foundOldValue = true;
			}
		} catch (SQLException e) {
			// The value is reset to the default in case a row was read before the failure.
			value = defaultValue;
			log.error("Failed to get old value for parameter = '"+ oldKey + "' when upgrading. Using default value = '" + value + "'", e);
		} finally {
            JdbcUtils.closeResultSet(rs);
        }

		if (foundOldValue) {
			log.info("Creating system parameter [key=" + key + ", value=" + value + "], copied value from old tables,");
		} else {
			log.info("Creating system parameter [key=" + key + ", value=" + value + "], no value found in old tables, using default value");
		}
		// The value is stored under the shared default system parameter id.
		SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, value, paramDef);
		centralSystemManager.createSystemParameterJpa(param);
	}

}
