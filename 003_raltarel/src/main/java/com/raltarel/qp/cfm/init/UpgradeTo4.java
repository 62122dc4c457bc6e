package com.raltarel.qp.cfm.init;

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

/**
 * Upgrade the database to version 4
 * 
 * <br/> <b>Database upgrade</b><br/> Does the following:
 * <ul>
 * <li>Create system parameters, copying values from old table application_parameters where present</li>
 * </ul>
 */
public class UpgradeTo4 extends ApplicationUpgrade {

	Logger log = LoggerFactory.getLogger(UpgradeTo4.class);

	private final String SQLGetValueFromApplicationParameters = "SELECT value FROM application_parameters WHERE id=?";
	private final String SQLGetValueFromGeneralParameters = "SELECT value FROM general_parameters WHERE id=?";

	@Override
	public void upgrade(ApplicationInitManager initManager) throws QException {
		try {			
			CentralSystemManager centralSystemManager = (CentralSystemManager) ((CFMApplicationInitManagerSingleton) initManager).getSystemManager();
			
			Connection conn = null;
			Context ctx = new InitialContext();
			// The data source must be bound under this JNDI name. A lookup failure is wrapped as a
			// QException below.
			DataSource ds = (DataSource) ctx.lookup("jdbc/qp_central");
			PreparedStatement getValueFromApplicationParameters = null;
			PreparedStatement getValueFromGeneralParameters = null;
			try {
				conn = ds.getConnection();
				getValueFromApplicationParameters = conn.prepareStatement(SQLGetValueFromApplicationParameters);
				getValueFromGeneralParameters = conn.prepareStatement(SQLGetValueFromGeneralParameters);
				upgradeSystemParametersAndDefinitions(centralSystemManager, getValueFromApplicationParameters, getValueFromGeneralParameters);
			} finally {
				JdbcUtils.closeStatement(getValueFromApplicationParameters);
				JdbcUtils.closeStatement(getValueFromGeneralParameters);
				if (conn != null) {
					conn.close();
				}
			}
		} catch (Exception e) {
			// Naming, SQL and DAO failures are all logged and rethrown as QException, so the
			// upgrade stops.
			log.error("Error when upgrading", e);
			throw new QException(e);
		}
	}

	private void upgradeSystemParametersAndDefinitions(CentralSystemManager centralSystemManager, PreparedStatement getValueFromApplicationParameters,
			PreparedStatement getValueFromGeneralParameters) throws QException {
		// Old and new keys are identical. The defaults are 3 recycles and an insert delay of 60.
		// View indexes 0 and 1 order the two parameters.
		createDefinitionAndParam(centralSystemManager, getValueFromApplicationParameters, "cfm.recycle.max.no.recycles", "cfm.recycle.max.no.recycles", true, SystemParameterDefinitionJpa.ValueType.INTEGER, 0, "3",
				"", null, false);

		createDefinitionAndParam(centralSystemManager, getValueFromApplicationParameters, "cfm.recycle.insert.delay", "cfm.recycle.insert.delay", true,
				SystemParameterDefinitionJpa.ValueType.INTEGER, 1, "60", "", null, false);
	}

	/**
	 * Create SystemParametersDefinition with given settings. Try to get old value with the given statement. If a value is found for given name it is used,
	 * otherwise given default value is used. Finally a SystemParameter is created with new value.
	 * 
	 * @param centralSystemManager
	 * @param stmtGetOldValue
	 * @param oldKey
	 * @param key
	 * @param override
	 * @param type
	 * @param viewIndex
	 * @param defaultValue
	 * @param validation
	 * @param extra
	 * @param central
	 * @throws QException
	 */
	private void createDefinitionAndParam(CentralSystemManager centralSystemManager, PreparedStatement stmtGetOldValue, String oldKey, String key, boolean override,
			SystemParameterDefinitionJpa.ValueType type, int viewIndex, String defaultValue, String validation, String extra, boolean central) throws QException {
		SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa(key, override, type, viewIndex, defaultValue, validation, extra, central);
		// The definition is created before the old value is read, so it exists even if that read
		// fails. The returned instance is the one the parameter links to.
		paramDef = centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
		// Now check if we can get old value
		String value = defaultValue;
		boolean foundOldValue = false;
		ResultSet rs = null;
		try {
			stmtGetOldValue.setString(1, oldKey);
			rs = stmtGetOldValue.executeQuery();
			// With no row, the default stays. With several rows, the last one wins. A row's value,
			// even a null one, replaces the default.
			while (rs.next()) {
				value = rs.getString("value");
				foundOldValue = true;
			}
		} catch (SQLException e) {
			// If we can't read old value for some reason just use default value
			value = defaultValue;
			log.error("Failed to get old value for parameter = '" + oldKey + "' when upgrading. Using default value = '" + value + "'", e);
		} finally {
			// The result set is closed after each lookup so the shared statement can be run again
			// for the next key.
			JdbcUtils.closeResultSet(rs);
		}
		if(foundOldValue){
			log.info("Creating system parameter [key=" + key + ", value=" + value + "], copied value from old tables,");
		}else{
			log.info("Creating system parameter [key=" + key + ", value=" + value + "], no value found in old tables, using default value");
		}
		// Each parameter is stored under the default system-parameter id with the chosen value.
		SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, value, paramDef);
		centralSystemManager.createSystemParameterJpa(param);
	}
}
