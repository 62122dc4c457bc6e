/*
 * Migrates LDAP, user and single sign-on settings into the central system parameter tables for the
 * upgrade to version 3. upgrade looks up the jdbc/qp_central DataSource over JNDI and prepares two
 * lookup queries, one on application_parameters and one on general_parameters. It passes both to
 * upgradeSystemParametersAndDefinitions, which calls createDefinitionAndParam once per setting
 * with the query for the table that held it. For each setting, createDefinitionAndParam stores a
 * definition and then fetches the old value by id. It checks that value against the definition's
 * regex, falling back to the default, and stores the result as a parameter. The connection and
 * statements live only for the length of upgrade.
 */
package com.raltarel.qp.core.aaa.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType;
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
 * Upgrade step that carries old values forward instead of always writing defaults as UpgradeTo2
 * does.
 */
public class UpgradeTo3 extends ApplicationUpgrade {

    /**
     * An instance field, not static. It is shared by upgrade and createDefinitionAndParam for
     * error and info logging.
     */
    Logger log = LoggerFactory.getLogger(UpgradeTo3.class);
    /**
     * The single placeholder is bound to the parameter name in createDefinitionAndParam. Old rows
     * are therefore found by the new dotted key, for example "aaa.ldap.urls".
     */
    private final String SQLGetValueFromApplicationParameters = "SELECT value FROM application_parameters WHERE id=?";
    /**
     * Same shape as the application query, but reads the table that createDefinitionAndParam uses
     * for the global aaa.user.* settings.
     */
    private final String SQLGetValueFromGeneralParameters = "SELECT value FROM general_parameters WHERE id=?";
    
    /**
     * Any failure is logged and rethrown as QException, including JNDI lookup, connection, and
     * errors thrown by the manager. A QException is wrapped again inside a new QException.
     */
    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {

        try {
            
            // Same precondition as UpgradeTo2: the init manager must be a
            // UserApplicationInitManagerSingleton, otherwise the ClassCastException is caught
            // below and wrapped.
            CentralSystemManager cSysMngr = (CentralSystemManager)((UserApplicationInitManagerSingleton)initManager).getSystemManager();
            
            Connection conn = null;

            Context ctx = new InitialContext();
            // The JNDI name must be bound in the runtime environment. If it is not, lookup throws
            // NamingException and nothing is created.
            DataSource ds = (javax.sql.DataSource) ctx.lookup("jdbc/qp_central");
            PreparedStatement getValueFromApplicationParameters = null;
            PreparedStatement getValueFromGeneralParameters = null;
            
            try {
                // One connection and two prepared statements serve every parameter. Each statement
                // is re-bound per call rather than prepared again.
                conn = ds.getConnection();
                getValueFromApplicationParameters = conn.prepareStatement(SQLGetValueFromApplicationParameters);
                getValueFromGeneralParameters = conn.prepareStatement(SQLGetValueFromGeneralParameters);
                upgradeSystemParametersAndDefinitions(cSysMngr, getValueFromApplicationParameters, getValueFromGeneralParameters);
            } finally {
                // The statements are closed before the connection that created them. They are
                // still null if prepareStatement failed, which is why the close is in finally.
                JdbcUtils.closeStatement(getValueFromApplicationParameters);
                JdbcUtils.closeStatement(getValueFromGeneralParameters);
                if (conn != null) {
                    // A SQLException from close escapes the finally and is caught and wrapped by
                    // the outer catch.
                    conn.close();
                }
            }
        } catch (Exception e) {
            log.error("Error when upgrading", e);
            // The original exception becomes the cause, so the stack trace survives in the
            // QException.
            throw new QException(e);
        }
    }

    /**
     * Creates 40 settings in a fixed order: 24 LDAP settings and 11 SSO settings read from
     * application_parameters, and 5 user settings read from general_parameters. Each line passes
     * the statement for the table where that setting's old value lives.
     */
    private void upgradeSystemParametersAndDefinitions(CentralSystemManager cSysMngr, PreparedStatement stmtGetValueFromApplicationParameters, PreparedStatement stmtGetValueFromGeneralParameters) throws QException {
        
        // LDAP settings use globalParam false and visible true. Their validation regexes decide
        // whether an old value is copied or replaced by the default.
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.enabled", true, ValueType.BOOLEAN, 300, "false", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.urls", true, ValueType.STRING, 301, "ldap://localhost:389", "^( *(ldap://|ldaps://)((((\\d{1,3}\\.){3}\\d{1,3})|([a-z,A-Z,\\.]+[a-z,A-Z]+))(:\\d{1,5})?))+$", null,false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.searchScope", true, ValueType.OPTION, 302, "SUBTREE_SCOPE", "^(SUBTREE_SCOPE|OBJECT|ONELEVEL)$", null, false,true);
        // The regex accepts "-1" or any run of digits. For example, an old "5" is copied, while
        // "-2" or "" falls back to "-1".
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.recursion", true, ValueType.STRING, 303, "-1", "^(-1|\\d+)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.searchTimeLimit", true, ValueType.INTEGER, 304, "10000", "^\\d+$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.securityAuthentication", true, ValueType.OPTION, 305, "simple", "^(simple|none|strong)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.securityProtocol", true, ValueType.OPTION, 306, "null", "^(null|none|ssl)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.baseContext", true, ValueType.STRING, 307, "CN=Users,DC=your_domain,DC=com", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.bindDn", true, ValueType.STRING, 308, "addEntryUser@domainName.se", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.bindCredential", true, ValueType.PASSWORD, 309, "<bind user secret password>", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.baseFilter", true, ValueType.STRING, 310, "(&(objectClass=user)(sAMAccountName={0}))", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.roleContextDn", true, ValueType.STRING, 311, "CN=Users,DC=your_domain,DC=com", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.roleFilter", true, ValueType.STRING, 312, "(member={1})", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.roleSearchFilter", true, ValueType.STRING, 313, "(&(objectClass=group)(cn={0}*))", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.roleAttributeIsDn", true, ValueType.BOOLEAN, 314, "true", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.roleAttributeIdName", true, ValueType.STRING, 315, "CN", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.roleAttributeId", true, ValueType.STRING, 316, "memberOf", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.userAttributes", true, ValueType.STRING, 317, "accountName,firstName,lastName,locale,rtl,loginCode", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.ua.accountName", true, ValueType.STRING, 200, "sAMAccountName", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.ua.firstName", true, ValueType.STRING, 201, "givenName", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.ua.lastName", true, ValueType.STRING, 202, "sn", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.ua.locale", true, ValueType.STRING, 203, "msExchUserCulture", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.ua.rtl", true, ValueType.STRING, 204, "rtl", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.ldap.ua.loginCode", true, ValueType.STRING, 205, "loginCode", "", null, false,true);

        // The user settings pass globalParam true. maxLoginRetries is the only definition in this
        // method created with visible false. Their validation is empty, so any old value, even
        // null, is copied.
        createDefinitionAndParam(cSysMngr, stmtGetValueFromGeneralParameters, "aaa.user.maxLoginRetries", true, ValueType.INTEGER, 2, "3", "", null, true,false);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromGeneralParameters, "aaa.user.loginCodeMin", true, ValueType.INTEGER, 3, "1000", "", null, true,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromGeneralParameters, "aaa.user.loginCodeMax", true, ValueType.INTEGER, 4, "9999", "", null, true,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromGeneralParameters, "aaa.user.usernameValidationPattern", true, ValueType.STRING, 5, "^[a-z]+[a-z,0-9]*$", "", null, true,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromGeneralParameters, "aaa.user.passwordValidationPattern", true, ValueType.STRING, 6, "^.*(?=.{8,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*$", "", null, true,true);


        // Same eleven SSO names, types, positions and defaults as UpgradeTo2, here visible and
        // taking old values when present.
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.enabled", true, ValueType.BOOLEAN, 206, "false", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.allow.basic", true, ValueType.BOOLEAN, 207, "false", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.allow.localhost", true, ValueType.BOOLEAN, 208, "true", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.allow.unsecure.basic", true, ValueType.BOOLEAN, 209, "false", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.login.client.module", true, ValueType.STRING, 210, "spnego-client", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.preauth.username", true, ValueType.STRING, 213, "preauthuser", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.preauth.password", true, ValueType.PASSWORD, 214, "somethingsecret", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.login.server.module", true, ValueType.STRING, 215, "spnego-server", "", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.prompt.ntlm", true, ValueType.BOOLEAN, 216, "false", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.allow.delegation", true, ValueType.BOOLEAN, 217, "true", "^(true|false)$", null, false,true);
        createDefinitionAndParam(cSysMngr, stmtGetValueFromApplicationParameters, "aaa.sso.spnego.logger.level", true, ValueType.STRING, 218, "1", "", null, false,true);
    }

    /**
     * True only for a usable regex. For example, null, "" and the literal text "null" all return
     * false, and then old values are copied without any check.
     */
    private boolean isValidValidation(String validation) {
        return validation != null && validation.length()>0 && !validation.equals("null");
    }
    
    /**
     * The definition is stored first and then used by the parameter, so a definition can exist
     * even if reading or storing the value fails. If no row or no valid row is found, the value is
     * defaultValue.
     */
    private void createDefinitionAndParam(CentralSystemManager cSysMngr, PreparedStatement stmtGetOldValue, String paramName, boolean overwriteable, ValueType type, int guiOrder, String defaultValue, String validation, String validationText, boolean globalParam, boolean isVisible) throws QException {
        
        SystemParameterDefinitionJpa def = new SystemParameterDefinitionJpa(
                paramName, 
                overwriteable,
                type,
                guiOrder,
                defaultValue,
                validation,
                validationText,
                globalParam);
        
        // Visibility is not a constructor argument, so it must be set before the definition is
        // handed to the manager.
        def.setVisible(isVisible);
        
        // Replaced with the manager's returned instance so the parameter below references the
        // stored definition.
        def = cSysMngr.createSystemParameterDefinitionJpa(def);

        ResultSet rs = null;
        boolean foundOldValue = false;
        // Starting from the default covers the case where the query returns no rows, and the loop
        // never runs.
        String paramValue = defaultValue;
        try {
            // Re-binding parameter 1 on each call replaces the name from the previous setting,
            // since the statement is shared across calls.
            stmtGetOldValue.setString(1,paramName);
            rs = stmtGetOldValue.executeQuery(); 

            // Each row found overwrites paramValue in turn, so with several rows the last one
            // processed decides the stored value.
            while (rs.next()) {
                
                paramValue = rs.getString("value");
                
                // String.matches needs the whole value to match. For example, searchTimeLimit with
                // rule ^\d+$ copies "10000" but turns "10s" or null into the default "10000".
                if (isValidValidation(validation) && (paramValue == null || !paramValue.matches(validation))) {
                    
                    paramValue = defaultValue;
                    log.error("Found old value for parameter = '" + paramName + "' when upgrading, but it is not valid according to validation rule ='" + validation + "'. Using default value = '" + paramValue + "'");
                    
                } else {
                    // The flag only changes which info message is logged below; the value itself
                    // is already in paramValue.
                    foundOldValue = true;
                }
            }
        } catch (SQLException e) {
            // A query failure does not stop the upgrade. This setting falls back to its default
            // and the next call reuses the same statement.
            paramValue = defaultValue;
            log.error("Failed to get old value for parameter = '" + paramName + "' when upgrading. Using default value = '" + paramValue + "'", e);
        } finally {
            // The result set is closed on every path so the shared statement can be executed again
            // on the next call.
            JdbcUtils.closeResultSet(rs);
        }
        
        // keep password values out of the log
        String loggedValue = type == ValueType.PASSWORD ? "****" : paramValue;
        // The two messages differ only in saying where the value came from. Both use loggedValue,
        // so PASSWORD values appear as stars.
        if(foundOldValue) {
            log.info("Creating system parameter [key="+paramName+", value="+loggedValue+"], copied value from old tables,");
        } else {
            log.info("Creating system parameter [key="+paramName+", value="+loggedValue+"], no value found in old tables, using default value");
        }

        // Stored under QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID with the copied or default
        // value, linked to the definition stored above.
        SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, paramValue, def);
        cSysMngr.createSystemParameterJpa(param);
    }
    
}
