/*
 * Registers the notification administration application when the container starts, and seeds its
 * default global variables. The startup singleton's init passes the application to the inherited
 * initApplication. createInitData is the base-class hook overridden here: it builds five named
 * GlobalVariableJpa objects and then persists them through the injected CentralSystemManager.
 * Those five are the SMS gateway settings as a JSON string, confirmation and reminder email
 * messages holding only the QR-code placeholder, and two time variables. getSystemManager hands
 * the same central manager back to the base class.
 */
package com.raltarel.qp.core.notification.init;

import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.connectors.GlobalVariableJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * A JPA-aware manager for managing initialization of the Application's Administration interface
 */
@Singleton
@Startup
public class NotificationInitManagerSingleton extends ApplicationInitManager {

    /**
     * Central manager that stores the seeded variables; getSystemManager also returns it to the
     * base class.
     */
    @EJB
    CentralSystemManager centralSystemManager;

    @EJB
    UnitTemplateManager unitTemplateManager;

    /**
     * Prefix shared by the gateway and email-message variable names; the two time variables use
     * their own upper-case names without it.
     */
    private static final String VARIABLE_PREFIX = "notification";

    private static final String BEEPSEND_GATEWAY_VARIABLE_NAME = VARIABLE_PREFIX + "GatewayBeepsend";

    /**
     * The concatenation yields "notificationAppReminderMessageEmail_0"; the confirm name below is
     * built the same way.
     */
    private static final String APP_REMINDER_DEFAULT_VARIABLE_NAME = VARIABLE_PREFIX + "AppReminderMessageEmail_0";

    private static final String APP_CONFIRM_DEFAULT_VARIABLE_NAME = VARIABLE_PREFIX + "AppConfirmMessageEmail_0";

    private static final String APP_CONFIRM_TIME = "NOTIFICATION_APP_CONFIRM_TIME";

    private static final String APP_CANCELLATION_TIME = "NOTIFICATION_APP_CANCELLATION_TIME";

    /**
     * Placeholder in double braces; each default email message consists of this token alone.
     */
    private static final String QR_CODE_REF = "{{qrCodeInternalId}}";

    @PostConstruct
    public void init() {
        try {
            super.initApplication(DefaultApplication.NOTIFICATION_ADMIN);
        } catch (QException e) {
            // The QException is logged with its QP stack trace and not rethrown, so the bean still
            // finishes construction and the failure shows only in the log.
            log.error("Init failed", QException.getQPStackTrace(e));
        }
    }

    /**
     * Creates default initial data for the given application
     * @param application the application to create data for
     * @throws com.raltarel.qp.exception.QException
     */
    @Override
    public void createInitData(Application application) throws QException {
        log.debug("Inserting default configuration data for Notification");

        // Create global variable data:
        GlobalVariableJpa smsGatewaySettings = new GlobalVariableJpa();
        smsGatewaySettings.setName(BEEPSEND_GATEWAY_VARIABLE_NAME);

        // The value is one JSON object of gateway connection fields built by string concatenation,
        // so every key and value must stay quoted and comma-separated for it to parse.
        smsGatewaySettings.setValue(
                "{" +
                        "\"protocol\":\"https\"," +
                        "\"host\":\"api.beepsend.com\"," +
                        "\"port\":\"80\"," +
                        "\"path\":\"/2/send/?api_token=\"," +
                        "\"token\":\"\"," +
                        "\"user\":\"\"," +
                        "\"pw\":\"\"," +
                        "\"method\":\"POST\"," +
                        "\"contentType\":\"application/json\"," +
                        "\"auth\":\"NONE\"," +
                        "\"from\":\"\"" +
                        "}");

        GlobalVariableJpa defaultReminderEmailMessageVariable = new GlobalVariableJpa();
        defaultReminderEmailMessageVariable.setName(APP_REMINDER_DEFAULT_VARIABLE_NAME);

        defaultReminderEmailMessageVariable.setValue(QR_CODE_REF);

        GlobalVariableJpa defaultConfirmationEmailMessageVariable = new GlobalVariableJpa();
        defaultConfirmationEmailMessageVariable.setName(APP_CONFIRM_DEFAULT_VARIABLE_NAME);

        defaultConfirmationEmailMessageVariable.setValue(QR_CODE_REF);

        GlobalVariableJpa defaultAppConfirmTime = new GlobalVariableJpa();
        defaultAppConfirmTime.setName(APP_CONFIRM_TIME);

        // Both time variables start with this same fixed timestamp string, which has milliseconds
        // and a numeric zone offset.
        defaultAppConfirmTime.setValue("1970-01-01T00:00:00.000+0000");

        GlobalVariableJpa defaultAppCancellationTime = new GlobalVariableJpa();
        defaultAppCancellationTime.setName(APP_CANCELLATION_TIME);

        defaultAppCancellationTime.setValue("1970-01-01T00:00:00.000+0000");

        // Nothing is stored until these calls. The confirmation message is stored before the
        // reminder, the reverse of the build order. A QException from any call propagates out of
        // createInitData, and the variables after it are not created.
        centralSystemManager.createGlobalVariableJpa(smsGatewaySettings);
        centralSystemManager.createGlobalVariableJpa(defaultConfirmationEmailMessageVariable);
        centralSystemManager.createGlobalVariableJpa(defaultReminderEmailMessageVariable);
        centralSystemManager.createGlobalVariableJpa(defaultAppConfirmTime);
        centralSystemManager.createGlobalVariableJpa(defaultAppCancellationTime);
    }

    /**
     * Supplies the central manager to the inherited initialization logic.
     */
    @Override
    protected SystemManager getSystemManager() {
        return centralSystemManager;
    }

    public UnitTemplateManager getUnitTemplateManager() {
        return unitTemplateManager;
    }

    public void setUnitTemplateManager(UnitTemplateManager unitTemplateManager) {
        this.unitTemplateManager = unitTemplateManager;
    }

}
