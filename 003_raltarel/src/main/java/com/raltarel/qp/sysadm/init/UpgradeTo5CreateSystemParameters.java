/*
 * Copies one legacy setting into the new system-parameter store during an upgrade.
 * createSystemParameters obtains the jdbc/qp_central data source through JNDI, opens a connection,
 * prepares lookups against the application_parameters and general_parameters tables, and passes
 * them on. createDefinitionAndParam creates a parameter definition, reads the old value by its old
 * key, and stores a parameter holding that value or the default. The statements and the connection
 * are closed in a finally block, and any failure is logged and rethrown as a QException.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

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

public class UpgradeTo5CreateSystemParameters {

    private static final String GENERAL_WIDGETS_INSTALLED_OLD_KEY = "widgets.installed";

    private Logger log = LoggerFactory.getLogger(UpgradeTo5CreateSystemParameters.class);

    private final String SQLGetValueFromApplicationParameters = "SELECT value FROM application_parameters WHERE id=?";
    private final String SQLGetValueFromGeneralParameters = "SELECT value FROM general_parameters WHERE id=?";
    
    public UpgradeTo5CreateSystemParameters() {

    }

    public void createSystemParameters(ApplicationInitManager initManager) throws QException {
        try {
            // The cast assumes the sysadm init manager; a ClassCastException here is caught below
            // and wrapped like any other failure.
            CentralSystemManager centralSystemManager = (CentralSystemManager) ((SysadmApplicationInitManagerSingleton) initManager).getSystemManager();
            Connection conn = null;
            Context ctx = new InitialContext();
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
                // conn stays null when getConnection throws, so the close is guarded.
                if (conn != null) {
                    conn.close();
                }
            }
        } catch (Exception e) {
            log.error("Error when upgrading", e);
            throw new QException(e);
        }
    }

    private void upgradeSystemParametersAndDefinitions(CentralSystemManager centralSystemManager, PreparedStatement getValueFromApplicationParameters,
            PreparedStatement getValueFromGeneralParameters) throws QException {
        // Maps the old general_parameters key to the new key as a hidden, central boolean with
        // view index 13, default "false" and a true/false validation pattern. For example, a
        // stored old value "true" becomes the new parameter's value, while a missing row leaves
        // "false".
        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, GENERAL_WIDGETS_INSTALLED_OLD_KEY, "widgets.init.installed", false,
                SystemParameterDefinitionJpa.ValueType.BOOLEAN, 13, (Boolean.FALSE).toString(), "^(true|false)$", null, true, true);
    }

    private void createDefinitionAndParam(CentralSystemManager centralSystemManager, PreparedStatement stmtGetOldValue,
            String oldKey, String key, boolean override, SystemParameterDefinitionJpa.ValueType type, int viewIndex, String defaultValue, String validation, String extra,
            boolean central, boolean isHidden) throws QException {
        SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa(key, override, type, viewIndex, defaultValue, validation, extra, central);
        // The definition returned by the manager replaces the local one, and the visibility flag
        // is the inverse of isHidden.
        paramDef = centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
        paramDef.setVisible(!isHidden);
        // find non default value if exists
        String value = defaultValue;
        boolean foundOldValue = false;
        ResultSet rs = null;
        try {
            stmtGetOldValue.setString(1, oldKey);
            rs = stmtGetOldValue.executeQuery();
            // If several rows match the old key, each one overwrites value, so the last row read
            // wins.
            while (rs.next()) {
                value = rs.getString("value");
                foundOldValue = true;
            }
        } catch (SQLException e) {
            // A failed read is not fatal: the default is restored and the parameter is still
            // created.
            value = defaultValue;
            log.error("Failed to get old value for parameter = '" + oldKey + "' when upgrading. Using default value = '" + value + "'", e);
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        if (foundOldValue)
            log.info("Creating system parameter [key=" + key + ", value=" + value + "], copied value from old tables,");
        else
            log.info("Creating system parameter [key=" + key + ", value=" + value + "], no value found in old tables, using default value");
        // The parameter is stored under QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID and linked
        // to the definition created above.
        SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, value, paramDef);
        centralSystemManager.createSystemParameterJpa(param);
    }

}
