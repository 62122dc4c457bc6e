/*
 * Adds the single sign-on settings to the central system parameters during the upgrade to version
 * 2. It gets the CentralSystemManager from the init manager. It first creates eleven parameter
 * definitions, each with a name, a value type, a display position, a default and an optional
 * validation regex. It then creates one SystemParameterJpa per definition under
 * QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID. Each parameter points at the definition returned
 * by the manager, so all definitions must exist before any parameter is built.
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

/**
 * Upgrade step that only adds new rows. It reads no earlier values, so every parameter starts at
 * its default.
 */
public class UpgradeTo2 extends ApplicationUpgrade {

    /**
     * The initManager must be a UserApplicationInitManagerSingleton, or the cast below throws
     * ClassCastException before anything is created.
     */
    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        // ADD SSO PARAMETERS

        CentralSystemManager cSysMngr = (CentralSystemManager)((UserApplicationInitManagerSingleton)initManager).getSystemManager();
        
        // Arguments follow the order that UpgradeTo3.createDefinitionAndParam labels as name,
        // overwriteable, type, guiOrder, defaultValue, validation, validationText, globalParam.
        // The returned definition is kept because the parameters below must reference the one the
        // manager stored.
        SystemParameterDefinitionJpa aaaSsoEnableDef = cSysMngr.createSystemParameterDefinitionJpa(
        new SystemParameterDefinitionJpa(
                "aaa.sso.enabled", 
                true, 
                ValueType.BOOLEAN,
                206,
                "false",
                "^(true|false)$",
                null, 
                false));
        
        // The BOOLEAN definitions use the regex ^(true|false)$, so only the lowercase words match.
        // For example, "TRUE" would be rejected when this regex is applied.
        SystemParameterDefinitionJpa aaaSsoSpnegoAllowBasicDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.allow.basic", 
                        true, 
                        ValueType.BOOLEAN,
                        207,
                        "false",
                        "^(true|false)$",
                        null, 
                        false));
        
        SystemParameterDefinitionJpa aaaSsoSpnegoAllowLocalHostDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.allow.localhost", 
                        true, 
                        ValueType.BOOLEAN,
                        208,
                        "true",
                        "^(true|false)$",
                        null, 
                        false));
        
        SystemParameterDefinitionJpa aaaSsoSpnegoAllowUnsecureBasicDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.allow.unsecure.basic", 
                        true, 
                        ValueType.BOOLEAN,
                        209,
                        "false",
                        "^(true|false)$",
                        null, 
                        false));

        // An empty validation string means no rule. UpgradeTo3.isValidValidation treats an empty
        // string, null and "null" alike as no validation.
        SystemParameterDefinitionJpa aaaSsoSpnegoLoginClientModuleDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.login.client.module", 
                        true, 
                        ValueType.STRING,
                        210,
                        "spnego-client",
                        "",
                        null, 
                        false));

        SystemParameterDefinitionJpa aaaSsoSpnegoPreauthUsernameDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.preauth.username", 
                        true, 
                        ValueType.STRING,
                        213,
                        "preauthuser",
                        "", 
                        null, 
                        false));
        
        // PASSWORD is its own value type. In UpgradeTo3 that type is what makes the logged value
        // show as stars; this method logs nothing.
        SystemParameterDefinitionJpa aaaSsoSpnegoPreauthPasswordDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.preauth.password", 
                        true, 
                        ValueType.PASSWORD,
                        214,
                        "somethingsecret",
                        "", 
                        null, 
                        false));

        SystemParameterDefinitionJpa aaaSsoSpnegoLoginServerModuleDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.login.server.module", 
                        true, 
                        ValueType.STRING,
                        215, 
                        "spnego-server", 
                        "", 
                        null,  
                        false));

        SystemParameterDefinitionJpa aaaSsoSpnegoPromptNtlmDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.prompt.ntlm", 
                        true, 
                        ValueType.BOOLEAN,
                        216,
                        "false",
                        "^(true|false)$",
                        null, 
                        false));

        SystemParameterDefinitionJpa aaaSsoSpnegoAllowDelegationDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.allow.delegation", 
                        true, 
                        ValueType.BOOLEAN,
                        217,
                        "true",
                        "^(true|false)$",
                        null, 
                        false));
        
        // The logger level is stored as STRING with no validation, so any text is accepted here,
        // not only digits.
        SystemParameterDefinitionJpa aaaSsoSpnegoLoggerLevelDef = cSysMngr.createSystemParameterDefinitionJpa(
                new SystemParameterDefinitionJpa(
                        "aaa.sso.spnego.logger.level", 
                        true, 
                        ValueType.STRING,
                        218,
                        "1",
                        "",
                        null, 
                        false));

        // Each value passed here repeats its definition's default string. If you change a default
        // above, change the matching value here as well.
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false", aaaSsoEnableDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false", aaaSsoSpnegoAllowBasicDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "true", aaaSsoSpnegoAllowLocalHostDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false", aaaSsoSpnegoAllowUnsecureBasicDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "spnego-client", aaaSsoSpnegoLoginClientModuleDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "preauthuser", aaaSsoSpnegoPreauthUsernameDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "somethingsecret", aaaSsoSpnegoPreauthPasswordDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "spnego-server", aaaSsoSpnegoLoginServerModuleDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false", aaaSsoSpnegoPromptNtlmDef));
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "true", aaaSsoSpnegoAllowDelegationDef));
        // There is no try/catch in this method. If any create call throws, the definitions and
        // parameters made before it are not undone here.
        cSysMngr.createSystemParameterJpa(new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "1", aaaSsoSpnegoLoggerLevelDef));

    }

}
