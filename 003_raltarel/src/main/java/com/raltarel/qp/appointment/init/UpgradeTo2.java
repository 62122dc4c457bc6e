/*
 * An upgrade step that creates the two appointment-sync deletion parameters and carries over any
 * value stored under the same key in the application_parameters table. upgrade looks up the
 * jdbc/qp_central data source through JNDI, opens one connection, prepares the lookup statements
 * and passes them down. createDefinitionAndParam stores a definition, runs the lookup for the old
 * key, and stores either the value it finds or the default. The central manager comes from the
 * init manager passed in, and any failure is logged and rethrown as a QException.
 */
package com.raltarel.qp.appointment.init;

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

public class UpgradeTo2 extends ApplicationUpgrade {

    Logger log = LoggerFactory.getLogger(UpgradeTo2.class);

    /**
     * Both queries take the parameter id as their single placeholder and read the value column.
     */
    private final String SQLGetValueFromApplicationParameters = "SELECT value FROM application_parameters WHERE id=?";
    private final String SQLGetValueFromGeneralParameters = "SELECT value FROM general_parameters WHERE id=?";

    public void upgrade(ApplicationInitManager initManager) throws QException {
        try {
            // The cast requires initManager to be an AppointmentInitManagerSingleton; any other
            // type throws ClassCastException, which the outer catch turns into a QException. The
            // protected getSystemManager is reachable because both classes share a package.
            final CentralSystemManager centralSystemManager = (CentralSystemManager) ((AppointmentInitManagerSingleton) initManager).getSystemManager();

            Connection conn = null;
            final Context ctx = new InitialContext();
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
            log.error("Error when upgrading", e);
            throw new QException(e);
        }


    }

    private void upgradeSystemParametersAndDefinitions(
            CentralSystemManager centralSystemManager,
            PreparedStatement getValueFromApplicationParameters, PreparedStatement getValueFromGeneralParameters) throws QException {

        // Old and new keys are equal, so the lookup uses the new id. The override flag, type, view
        // index, default and pattern mirror those in AppointmentInitManagerSingleton, with an
        // empty extra.
        createDefinitionAndParam(centralSystemManager, getValueFromApplicationParameters, "appointment.sync.delete.older.than.noofdays", "appointment.sync.delete.older.than.noofdays", true, SystemParameterDefinitionJpa.ValueType.INTEGER, 0, "1", "^(0|[1-9][0-9]?)$", "", false);
        
        createDefinitionAndParam(centralSystemManager, getValueFromApplicationParameters, "appointment.sync.delete.time", "appointment.sync.delete.time", false, SystemParameterDefinitionJpa.ValueType.STRING, 1, "02:00", "([01]?[0-9]|2[0-3]):[0-5][0-9]", "", true);
        
    }

    private void createDefinitionAndParam(CentralSystemManager centralSystemManager, PreparedStatement stmtGetOldValue,
                                          String oldKey, String key, boolean override,
                                          SystemParameterDefinitionJpa.ValueType type, int viewIndex, String defaultValue, String validation, String extra, boolean central) throws QException {
        // The definition returned by the manager, not the local one, is attached to the parameter
        // created below.
        SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa(key, override, type, viewIndex, defaultValue, validation, extra, central);
        paramDef = centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

        String value = defaultValue;
        boolean foundOldValue = false;
        ResultSet rs = null;
        try {
            stmtGetOldValue.setString(1, oldKey);
            rs = stmtGetOldValue.executeQuery();
            // Zero rows keep the default, and with several rows the last one read wins. For
            // example, a row holding "03:30" for appointment.sync.delete.time gives the parameter
            // "03:30" instead of "02:00".
            while (rs.next()) {
                value = rs.getString("value");
                foundOldValue = true;
            }
        } catch (SQLException e) {
            value = defaultValue;
            log.error("Failed to get old value for parameter = '" + oldKey + "' when upgrading. Using default value = '" + value + "'", e);
        } finally {
              JdbcUtils.closeResultSet(rs);
        }
        
        if(foundOldValue) {
            log.info("Creating system parameter [key=" + key + ", value=" + value + "], copied value from old tables,");
        }else {
            log.info("Creating system parameter [key=" + key + ", value=" + value + "], no value found in old tables, using default value");   
        }
        
        
        // Created under the default system-parameter id, after the definition it points to has
        // been stored.
        SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, value, paramDef);
        centralSystemManager.createSystemParameterJpa(param);
    }

}
