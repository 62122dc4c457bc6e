/*
 * Upgrade step that moves system settings from old parameter tables into system parameter
 * definitions and values. upgrade takes the central manager from the system init manager and looks
 * up the jdbc/qp_central data source through JNDI. It prepares two single-key queries and hands
 * them to upgradeSystemParametersAndDefinitions, which creates nine parameters. For each
 * parameter, createDefinitionAndParam stores a definition under the new key. It then reads the
 * value under the old key from general_parameters, falling back to the default, and stores it for
 * the default agent profile. Any failure is logged and rethrown as QException, and the statements
 * and connection are closed in every case.
 */
package com.raltarel.qp.core.system.init;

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

@SuppressWarnings("deprecation")
public class UpgradeTo2 extends ApplicationUpgrade {

    /**
     * Old keys that were renamed. Parameters whose key did not change pass the same string as both
     * old and new key.
     */
    private static final String GENERAL_SYSTEM_LOCALE_OLD_KEY = "system.locale";
    private static final String GENERAL_CONNECTOR_DATE_TIME_FORMAT_OLD_KEY = "connector.date.time.format";
    private static final String GENERAL_CONNECTOR_CUSTOMER_EXTERNAL_JNDI_NAME_OLD_KEY = "connector.customer.external.jndi.name";
    private static final String GENERAL_LICENSE_LICENSEE_OLD_KEY = "license.licensee";
    private static final String GENERAL_BEAT_ENABLED_OLD_KEY = "beat.enabled";

    Logger log = LoggerFactory.getLogger(UpgradeTo2.class);

    /**
     * Each query binds its one placeholder to the old key and reads only the value column.
     */
    private final String SQLGetValueFromApplicationParameters = "SELECT value FROM application_parameters WHERE id=?";
    private final String SQLGetValueFromGeneralParameters = "SELECT value FROM general_parameters WHERE id=?";

    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        try {
            // The cast requires the system init manager. Any other manager causes a
            // ClassCastException, which the outer catch wraps in QException.
            CentralSystemManager centralSystemManager = (CentralSystemManager) ((SystemApplicationInitManagerSingleton) initManager)
                    .getSystemManager();

            Connection conn = null;
            Context ctx = new InitialContext();

            DataSource ds = (DataSource) ctx.lookup("jdbc/qp_central");
            // Declared outside the inner try so the finally block can close whatever was opened
            // before a failure.
            PreparedStatement getValueFromApplicationParameters = null, getValueFromGeneralParameters = null;
            try {
                conn = ds.getConnection();
                getValueFromApplicationParameters = conn.prepareStatement(SQLGetValueFromApplicationParameters);
                getValueFromGeneralParameters = conn.prepareStatement(SQLGetValueFromGeneralParameters);

                upgradeSystemParametersAndDefinitions(centralSystemManager, getValueFromApplicationParameters,
                        getValueFromGeneralParameters);
            } finally {
                // Cleanup runs whether or not the upgrade succeeded. The null check on conn covers
                // a failed getConnection.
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

    /**
     * All nine lookups run against general_parameters. Each call creates one definition and one
     * value, in this order.
     */
    private void upgradeSystemParametersAndDefinitions(CentralSystemManager centralSystemManager,
            PreparedStatement getValueFromApplicationParameters, PreparedStatement getValueFromGeneralParameters)
            throws QException {
        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, GENERAL_SYSTEM_LOCALE_OLD_KEY,
                "general.system.locale", false, SystemParameterDefinitionJpa.ValueType.STRING, 1, "en", "", "", false,
                false);

        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters,
                GENERAL_CONNECTOR_DATE_TIME_FORMAT_OLD_KEY, "general.connector.date.time.format", false,
                SystemParameterDefinitionJpa.ValueType.STRING, 1, "HH:mm", "", "", false, false);

        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters,
                GENERAL_CONNECTOR_CUSTOMER_EXTERNAL_JNDI_NAME_OLD_KEY, "general.connector.customer.external.jndi.name",
                false, SystemParameterDefinitionJpa.ValueType.STRING, 2,
                "java:global/customCustomerDb/customerdbintegration/CustomerCentralManagerBean", "", "", true, false);

        // The key is unchanged here, so the old row is looked up under the same name.
        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, "license.serial.number",
                "license.serial.number", false, SystemParameterDefinitionJpa.ValueType.STRING, 0,
                "XXXX-XXXX-XXXX-XXXX", "", "", false, true);

        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, "license.product.name",
                "license.product.name", false, SystemParameterDefinitionJpa.ValueType.STRING, 0, "Orchestra",
                "", "", false, true);

        // The licensee value moves from license.licensee to license.licensee.name.
        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, GENERAL_LICENSE_LICENSEE_OLD_KEY,
                "license.licensee.name", false, SystemParameterDefinitionJpa.ValueType.STRING, 0, "", "", "", false,
                true);

        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, GENERAL_BEAT_ENABLED_OLD_KEY,
                "general.beat.enabled", false, SystemParameterDefinitionJpa.ValueType.BOOLEAN, 1, "false",
                "^(true|false)$", "", true, false);

        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, "mobile.api.user",
                "mobile.api.user", false, SystemParameterDefinitionJpa.ValueType.STRING, 1, "mobile",
                "^[a-z]+[a-z,0-9]*$", "", true, false);

        // Declared as STRING here. Because the key ends in ".pass", its value is still masked in
        // the log.
        createDefinitionAndParam(centralSystemManager, getValueFromGeneralParameters, "mobile.api.pass",
                "mobile.api.pass", false, SystemParameterDefinitionJpa.ValueType.STRING, 2, "",
                "^.*(?=.{8,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*$", "", true, false);
    }

    /**
     * Creates one parameter definition under key, then one value for the default agent profile.
     * The value is the one found under oldKey through stmtGetOldValue, or defaultValue when no row
     * exists or the query fails.
     */
    private void createDefinitionAndParam(CentralSystemManager centralSystemManager,
            PreparedStatement stmtGetOldValue, String oldKey, String key, boolean override,
            SystemParameterDefinitionJpa.ValueType type, int viewIndex, String defaultValue, String validation,
            String extra, boolean central, boolean isHidden) throws QException {
        SystemParameterDefinitionJpa paramDefinition = new SystemParameterDefinitionJpa(key, override, type, viewIndex,
                defaultValue, validation, extra, central);
        // Visibility is set before the create call, so it goes to the manager together with the
        // rest of the definition.
        paramDefinition.setVisible(!isHidden);
        paramDefinition = centralSystemManager.createSystemParameterDefinitionJpa(paramDefinition);

        // Stays the default unless a row is read.
        String value = defaultValue;
        boolean foundOldValue = false;
        ResultSet rs = null;
        try {
            stmtGetOldValue.setString(1, oldKey);
            rs = stmtGetOldValue.executeQuery();
            // Zero rows keep the default. With several rows, the last one read wins. A row whose
            // value is SQL NULL sets value to null while still counting as found.
            while (rs.next()) {
                value = rs.getString("value");
                foundOldValue = true;
            }
        } catch (SQLException e) {
            value = defaultValue;
            log.error("Failed to get old value for parameter = '" + oldKey + "' when upgrading. Using default value = '"
                    + value + "'", e);
        } finally {
            // The result set is closed here, while the prepared statement stays open for the next
            // parameter's lookup.
            JdbcUtils.closeResultSet(rs);
        }

        // Password values are masked in the log
        String loggedValue = (type == SystemParameterDefinitionJpa.ValueType.PASSWORD || key.endsWith(".pass"))
                ? "*****" : value;
        // The log tells whether the value came from the old tables or is the default; a password
        // value appears as "*****".
        if (foundOldValue) {
            log.info(
                    "Creating system parameter [key=" + key + ", value=" + loggedValue + "], copied value from old tables,");
        } else {
            log.info("Creating system parameter [key=" + key + ", value=" + loggedValue
                    + "], no value found in old tables, using default value");
        }

        // Stored against the default agent profile, using the definition returned by the manager.
        SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, value, paramDefinition);
        centralSystemManager.createSystemParameterJpa(param);
    }
}
