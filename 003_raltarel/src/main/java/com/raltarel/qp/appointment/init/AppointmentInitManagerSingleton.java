/*
 * Registers the appointment module at container startup and seeds seven system parameters under
 * the default system-parameter id, each with a definition and an initial value. The container
 * creates the singleton, injects the central system manager and the index creator, then calls
 * init. init runs the base-class application setup, the parameter seeding and the customer-index
 * creation, in that order. Each parameter method first asks the central manager whether the
 * parameter exists and writes nothing when it does, so later startups leave stored values as they
 * are. The same central manager is handed to the base class through getSystemManager.
 */
package com.raltarel.qp.appointment.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Startup
@Singleton
public class AppointmentInitManagerSingleton extends ApplicationInitManager {
    private final static Logger log = LoggerFactory.getLogger(ApplicationInitManager.class);

    /**
     * Used for both the existence checks and the writes below, and returned to the base class and
     * to UpgradeTo2 through getSystemManager.
     */
    @EJB private CentralSystemManager centralSystemManager;
    
    /**
     * Called only after the application setup and the parameter seeding in init have finished
     * without a QException.
     */
    @EJB AppointmentIndexCreator appointmentIndexCreator;

    @PostConstruct
    public void init() {
        // A QException from any step skips the remaining steps and is only logged, so it does not
        // abort the bean's creation; for example, a failure in addModuleParameters means no
        // customer indexes are created. Other exception types are not caught here.
        try {
            super.initApplication(DefaultApplication.APPOINTMENT);
            addModuleParameters();
            appointmentIndexCreator.createCustomerIndexesIfNotExists();
        } catch (QException e) {
            log.error("Init failed", QException.getQPStackTrace(e));
        }
    }

    /**
     * No extra data is seeded through this hook; the module's parameters are added from init
     * instead.
     */
    @Override
    public void createInitData(Application application) throws QException {
    }
    
    /**
     * Hands the injected central manager to the base class; UpgradeTo2 casts this same object back
     * to CentralSystemManager.
     */
    @Override
    protected SystemManager getSystemManager() {
        return centralSystemManager;
    }

    /**
     * The call order matches the view indexes 0 to 6 assigned inside the methods. Each call is
     * independent, but a QException in one skips every call after it.
     */
    private void addModuleParameters() throws QException {
        addDeleteOlderThanNoOfDaysParam();
        addDeleteStartTimeParam();
        addAppointmentSyncFetchParam();
        addAppointmentSyncDeleteParam();
        addAppointmentCallbackEnabledParam();
        addAppointmentCallbackUrlsParam();
        addAppointmentEventsEnabledParam();
    }

    private void addDeleteOlderThanNoOfDaysParam() throws QException {
        // Checks by default-parameter id and key; when the parameter is found, nothing is written,
        // so a value changed after the first startup survives restarts.
        final boolean parameterExists = centralSystemManager
                .checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"appointment.sync.delete.older.than.noofdays");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("appointment.sync.delete.older.than.noofdays");
            paramDef.setDefaultValue("1");
            paramDef.setOverride(true);
            // Accepts 0 to 99 with no leading zero: "0", "1" and "45" pass, while "05" and "100"
            // fail.
            paramDef.setValidation("^(0|[1-9][0-9]?)$");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
            paramDef.setViewIndex(0);
            paramDef.setVisible(true);
    
            // The definition is stored before the value because the value object built next is
            // tied to it.
            centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
    
            // The initial value repeats the definition's default "1" as a separate literal, so
            // changing the default means editing both places.
            SystemParameterJpa deleteOlderThanNoOfDays = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "1", paramDef);
            centralSystemManager.createSystemParameterJpa(deleteOlderThanNoOfDays);
        }
    }

    private void addDeleteStartTimeParam() throws QException {
        final boolean parameterExists = centralSystemManager
                .checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"appointment.sync.delete.time");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("appointment.sync.delete.time");
            paramDef.setDefaultValue("02:00");//Time (24 hours)
            paramDef.setOverride(false);
            // Hour 0 to 23 with an optional leading zero, then two-digit minutes: "2:00", "02:00"
            // and "23:59" match, while "24:00" and "2:60" do not.
            paramDef.setValidation("([01]?[0-9]|2[0-3]):[0-5][0-9]");
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
            paramDef.setViewIndex(1);
            paramDef.setVisible(true);
            // Unlike the first parameter, this one is not overridable and is marked central;
            // UpgradeTo2 creates the same definition with these flags.
            paramDef.setCentral(true);
    
            centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
    
            SystemParameterJpa deleteTime = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "02:00", paramDef);
            centralSystemManager.createSystemParameterJpa(deleteTime);
        }
    }

    private void addAppointmentSyncFetchParam() throws QException{
        final boolean parameterExists = centralSystemManager
                .checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"appointment.sync.fetch");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("appointment.sync.fetch");
            // Six space-separated fields, which pass the pattern below as one field plus five
            // repeats.
            paramDef.setDefaultValue("0 0 3 * * *");
            paramDef.setOverride(true);
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
            paramDef.setViewIndex(2);
            paramDef.setVisible(true);
            // Requires six or seven fields made of letters, digits and * / , - # ?, separated by
            // single spaces. The reluctant {5,6}? must still reach $, so it changes only the
            // matching order, not which values pass.
            paramDef.setValidation("^[0-9A-Za-z\\*/\\,\\-\\#\\?]+( [0-9A-Za-z\\*/\\,\\-\\#\\?]+){5,6}?$");

            centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

            SystemParameterJpa appointmentSyncFetch = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "0 0 3 * * *", paramDef);
            centralSystemManager.createSystemParameterJpa(appointmentSyncFetch);
        }
    }

    private void addAppointmentSyncDeleteParam() throws QException{
        final boolean parameterExists = centralSystemManager
                .checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"appointment.sync.delete");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("appointment.sync.delete");
            // Same shape as the fetch schedule, differing only in the third field (2 instead of
            // 3).
            paramDef.setDefaultValue("0 0 2 * * *");
            paramDef.setOverride(true);
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
            paramDef.setViewIndex(3);
            paramDef.setVisible(true);
            paramDef.setValidation("^[0-9A-Za-z\\*/\\,\\-\\#\\?]+( [0-9A-Za-z\\*/\\,\\-\\#\\?]+){5,6}?$");

            centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

            SystemParameterJpa appointmentSyncDelete = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "0 0 2 * * *", paramDef);
            centralSystemManager.createSystemParameterJpa(appointmentSyncDelete);
        }
    }

    private void addAppointmentCallbackEnabledParam() throws QException {
        final boolean parameterExists = centralSystemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"appointment.sync.callback.enabled");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("appointment.sync.callback.enabled");
            paramDef.setCentral(true);
            paramDef.setDefaultValue("true");
            paramDef.setOverride(false);
            // No pattern is set for this boolean parameter; its BOOLEAN type is the only
            // constraint given here.
            paramDef.setValidation(null);
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.BOOLEAN);
            paramDef.setViewIndex(4);
            paramDef.setVisible(true);

            centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

            SystemParameterJpa appointmentCallbackUrls = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "true", paramDef);
            centralSystemManager.createSystemParameterJpa(appointmentCallbackUrls);
        }
    }

    private void addAppointmentCallbackUrlsParam() throws QException{
        final boolean parameterExists = centralSystemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"appointment.sync.callback.urls");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("appointment.sync.callback.urls");
            paramDef.setCentral(true);
            // A path rather than a full URL, written as both the default and the stored value.
            paramDef.setDefaultValue("/calendar-backend/public/api/v1/appointments/callback");
            paramDef.setOverride(false);
            paramDef.setValidation(null);
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
            paramDef.setViewIndex(5);
            paramDef.setVisible(true);

            centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

            SystemParameterJpa appointmentCallbackUrls = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "/calendar-backend/public/api/v1/appointments/callback", paramDef);
            centralSystemManager.createSystemParameterJpa(appointmentCallbackUrls);
        }
    }

    private void addAppointmentEventsEnabledParam() throws QException{
        final boolean parameterExists = centralSystemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"appointment.sync.cfm.events.enabled");
        if (!parameterExists) {
            SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
            paramDef.setId("appointment.sync.cfm.events.enabled");
            paramDef.setCentral(true);
            // Defaults to false, so the value stays off until it is changed; view index 6 places
            // it after the other six.
            paramDef.setDefaultValue("false");
            paramDef.setOverride(false);
            paramDef.setValidation(null);
            paramDef.setType(SystemParameterDefinitionJpa.ValueType.BOOLEAN);
            paramDef.setViewIndex(6);
            paramDef.setVisible(true);

            centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

            SystemParameterJpa appointmentCallbackUrls = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false", paramDef);
            centralSystemManager.createSystemParameterJpa(appointmentCallbackUrls);
        }
    }
}
