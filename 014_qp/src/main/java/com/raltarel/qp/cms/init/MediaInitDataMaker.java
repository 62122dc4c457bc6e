/*
 * Seeds the media agent's system parameters, each filed under the id
 * QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID. createInitData runs seven add methods in a fixed
 * order. Each one asks CentralSystemManager whether its parameter exists and, only if not,
 * persists a SystemParameterDefinitionJpa and then a SystemParameterJpa built from it. Existing
 * parameters are skipped, so a repeated startup adds only the missing ones and never changes
 * stored values. No state is kept between calls; the system manager is passed in each time.
 */
package com.raltarel.qp.cms.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;

public class MediaInitDataMaker {

    public MediaInitDataMaker() {
    }

    /**
     * A QException from any step propagates at once, so the steps after it are not run.
     */
    public void createInitData(CentralSystemManager systemManager) throws QException {
        // No step reads what an earlier one created, so the order only decides the order of
        // creation.
        addMediaAgentContentServletMaxOpenConnectionsParam(systemManager);
        addMediaAgentContentServletRetryIntervalParam(systemManager);
        addMediaAgentMaxDownloadSizeBytesParam(systemManager);
        addMediaDeleteScheduleParam(systemManager);
        addMediaDownloadIntervalParam(systemManager);
        addMediaPredownloadNoOfDaysParam(systemManager);
        addMediaDownloadScheduleParam(systemManager);
    }

    private void addMediaAgentContentServletMaxOpenConnectionsParam(CentralSystemManager systemManager) throws QException {
        // The check is given both the agent default id and the parameter name; only when it
        // reports false is anything written.
        boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "media.agent.contentServlet.maxOpenConnections");
        if (!parameterExists) {
            /* Create SystemParameterDefinition instance */
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("media.agent.contentServlet.maxOpenConnections");
            // The default here and the value passed to SystemParameterJpa below are both "20";
            // change them together so the stored value matches the definition's default.
            paramDef.setDefaultValue("20");
            paramDef.setOverride(true);
            // Accepts positive whole numbers without a leading zero: "20" and "1" pass, while "0",
            // "020" and "" fail.
            paramDef.setValidation("^[1-9][0-9]*$");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
            // Hidden parameter with view index 3; the later parameters use indexes 4 to 8.
            paramDef.setViewIndex(3);
            paramDef.setVisible(false);

            // The definition is persisted first because the parameter below is constructed around
            // paramDef.
            systemManager.createSystemParameterDefinitionJpa(paramDef);

            /* Create SystemParameter instance */
            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    "20", paramDef);

            // Uses the same id given to the existence check above, so a later run finds this
            // parameter and skips the block.
            systemManager.createSystemParameterJpa(param);
        }
    }

    /**
     * Same pattern as the max open connections parameter, with default "60" and view index 4; the
     * positive-number rule keeps the interval from being set to 0.
     */
    private void addMediaAgentContentServletRetryIntervalParam(CentralSystemManager systemManager) throws QException {
        boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "media.agent.contentServlet.retryInterval");
        if (!parameterExists) {
            /* Create SystemParameterDefinition instance */
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("media.agent.contentServlet.retryInterval");
            paramDef.setDefaultValue("60");
            paramDef.setOverride(true);
            paramDef.setValidation("^[1-9][0-9]*$");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
            paramDef.setViewIndex(4);
            paramDef.setVisible(false);

            systemManager.createSystemParameterDefinitionJpa(paramDef);

            /* Create SystemParameter instance */
            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    "60", paramDef);

            systemManager.createSystemParameterJpa(param);
        }
    }

    /**
     * Unlike the two parameters before it, this one defaults to "0" and its validation admits
     * zero.
     */
    private void addMediaAgentMaxDownloadSizeBytesParam(CentralSystemManager systemManager) throws QException {
        boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "media.agent.maxDownloadSizeBytes");
        if (!parameterExists) {
            /* Create SystemParameterDefinition instance */
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("media.agent.maxDownloadSizeBytes");
            // The stored value is also "0", which the positive-number rule used by the other
            // integer parameters would reject.
            paramDef.setDefaultValue("0");
            paramDef.setOverride(true);
            // Matches an empty value or any run of digits, so "0" and "10" both pass.
            paramDef.setValidation("^[0-9]*$");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
            paramDef.setViewIndex(5);
            paramDef.setVisible(false);

            systemManager.createSystemParameterDefinitionJpa(paramDef);

            /* Create SystemParameter instance */
            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    "0", paramDef);

            systemManager.createSystemParameterJpa(param);
        }
    }

    /**
     * Visible string parameter holding a schedule of six or seven space-separated fields, with
     * view index 6.
     */
    private void addMediaDeleteScheduleParam(CentralSystemManager systemManager) throws QException {
        boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "media.agent.delete.schedule");
        if (!parameterExists) {
            /* Create SystemParameterDefinition instance */
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("media.agent.delete.schedule");
            // Six fields, so this default passes the pattern set below.
            paramDef.setDefaultValue("0 0 23 * * *");
            paramDef.setOverride(true);
            // This null is replaced by the later setValidation call before the definition is
            // saved, so the pattern there is the one stored.
            paramDef.setValidation(null);
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
            paramDef.setViewIndex(6);
            paramDef.setVisible(true);
            // One token of letters, digits or * / , - # ? is followed by five or six more, each
            // after a single space. "0 0 23 * * *" has six tokens and passes, while five tokens or
            // a double space fail. The lazy {5,6}? must still reach $, so exactly six or seven
            // tokens match.
            paramDef.setValidation("^[0-9A-Za-z\\*/\\,\\-\\#\\?]+( [0-9A-Za-z\\*/\\,\\-\\#\\?]+){5,6}?$");

            systemManager.createSystemParameterDefinitionJpa(paramDef);

            /* Create SystemParameter instance */
            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    "0 0 23 * * *", paramDef);

            systemManager.createSystemParameterJpa(param);
        }
    }

    /**
     * Visible string parameter for a time window written as HH:MM-HH:MM, with view index 7.
     */
    private void addMediaDownloadIntervalParam(CentralSystemManager systemManager) throws QException {
        boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "media.agent.download.interval");
        if (!parameterExists) {
            /* Create SystemParameterDefinition instance */
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("media.agent.download.interval");
            paramDef.setDefaultValue("00:00-23:59");
            paramDef.setOverride(true);
            // Both sides of the hyphen need two-digit hours 00 to 23 and minutes 00 to 59:
            // "00:00-23:59" passes, while "24:00-23:59" and "0:00-23:59" fail.
            paramDef.setValidation("^([0-1][0-9]|2[0-3]):[0-5][0-9]\\-([0-1][0-9]|2[0-3]):[0-5][0-9]$");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
            paramDef.setViewIndex(7);
            paramDef.setVisible(true);

            systemManager.createSystemParameterDefinitionJpa(paramDef);

            /* Create SystemParameter instance */
            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    "00:00-23:59", paramDef);

            systemManager.createSystemParameterJpa(param);
        }
    }

    /**
     * Visible integer parameter with default "5" and view index 8; the positive-number rule
     * rejects 0 days.
     */
    private void addMediaPredownloadNoOfDaysParam(CentralSystemManager systemManager) throws QException {
        boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "media.agent.download.preDownload.noDays");
        if (!parameterExists) {
            /* Create SystemParameterDefinition instance */
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("media.agent.download.preDownload.noDays");
            paramDef.setDefaultValue("5");
            paramDef.setOverride(true);
            paramDef.setValidation("^[1-9][0-9]*$");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
            paramDef.setViewIndex(8);
            paramDef.setVisible(true);

            systemManager.createSystemParameterDefinitionJpa(paramDef);

            /* Create SystemParameter instance */
            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    "5", paramDef);

            systemManager.createSystemParameterJpa(param);
        }
    }

    /**
     * Built like the delete schedule: the null validation is replaced before saving, and the same
     * six-or-seven-token pattern applies. The default "0 0 3 * * *" differs only in its third
     * token, 3 instead of 23.
     */
    private void addMediaDownloadScheduleParam(CentralSystemManager systemManager) throws QException {
        boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "media.agent.download.schedule");
        if (!parameterExists) {
            /* Create SystemParameterDefinition instance */
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("media.agent.download.schedule");
            paramDef.setDefaultValue("0 0 3 * * *");
            paramDef.setOverride(true);
            paramDef.setValidation(null);
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
            paramDef.setViewIndex(8);
            paramDef.setVisible(true);
            paramDef.setValidation("^[0-9A-Za-z\\*/\\,\\-\\#\\?]+( [0-9A-Za-z\\*/\\,\\-\\#\\?]+){5,6}?$");

            systemManager.createSystemParameterDefinitionJpa(paramDef);

            /* Create SystemParameter instance */
            SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
                    "0 0 3 * * *", paramDef);

            systemManager.createSystemParameterJpa(param);
        }
    }
}
