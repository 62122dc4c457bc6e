/*
 * Reads and saves system parameter values per agent profile through a cache manager, and keeps a
 * central WebSocket server in step with the default profile's values. A save first runs checks
 * that may throw or stop the server: bind credential encryption, an LDAP connection test and
 * WebSocket range checks. It then creates or updates each changed value in a bean-managed
 * transaction. Only after commit does it push IP-filter and heartbeat settings, restart the server
 * when enabled and send one internal update event per changed key. The delete methods use the same
 * transaction and rollback pattern, and removing profile overrides announces the default value as
 * the profile's new value.
 */
package com.raltarel.qp.sysadm.manager;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.param.SystemParameterCacheManagerBean;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.init.WebSocketSystemParametersInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean-managed transactions mean the container starts none: each writing method opens and ends its
 * own UserTransaction, so work done before tx.begin() or after tx.commit() is outside it.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class SystemParameterManagerBean implements SystemParameterManager {
    private static final Logger log = LoggerFactory.getLogger(SystemParameterManager.class);
    /**
     * Only used to obtain the UserTransaction; with bean-managed demarcation there is no other way
     * to get one here.
     */
    @Resource
    private EJBContext context;
    private MessageSender messageSender;
    private SystemParameterDefinitionDao systemParameterDefinitionDao;
    private SystemParameterCacheManagerBean systemParameterCacheManagerBean;
    private WebSocketServer webSocketServer;

    /**
     * overridableOnly chooses which DAO query runs, while visibleOnly filters in memory after
     * loading; with both false every definition is returned, in the DAO's order.
     */
    @Override
    public List<SystemParameterDefinitionDto> getParameterDefinitions(boolean overridableOnly, boolean visibleOnly) throws QException {
        List<SystemParameterDefinitionJpa> found;
        if (overridableOnly) {
            found = systemParameterDefinitionDao.getOverridableDefinitions();
        } else {
            found = systemParameterDefinitionDao.getAll();
        }
        List<SystemParameterDefinitionDto> result = new ArrayList<SystemParameterDefinitionDto>();
        for (SystemParameterDefinitionJpa jpa : found) {
            if (visibleOnly && !jpa.isVisible()) {
                continue;
            }

            // Copies six definition fields into a DTO so callers never receive the JPA entity
            // itself.
            SystemParameterDefinitionDto dto = new SystemParameterDefinitionDto(jpa.getId(), jpa.isOverride(), jpa.getType(), jpa.getViewIndex(),
                    jpa.getDefaultValue(), jpa.getValidation());
            result.add(dto);
        }

        return result;
    }

    /**
     * Builds an id-to-value map from the cached rows of the profile; an empty list gives an empty
     * map, and if two rows share an id the later one wins because HashMap.put overwrites.
     */
    @Override
    public Map<String, String> getParameterValues(Integer agentProfileId) throws QException {
        Map<String, String> result = new HashMap<String, String>();
        List<SystemParameterJpa> values = systemParameterCacheManagerBean.getParameters(agentProfileId);
        for (SystemParameterJpa jpa : values) {
            result.put(jpa.getId(), jpa.getValue());
        }
        return result;
    }

    /**
     * Same as getParameterValues, but a row is kept only when its definition is marked visible.
     */
    @Override
    public Map<String, String> getVisibleParameterValues(Integer agentProfileId) throws QException {
        Map<String, String> result = new HashMap<String, String>();
        List<SystemParameterJpa> systemParameters = systemParameterCacheManagerBean.getParameters(agentProfileId);
        for (SystemParameterJpa systemParameterItem : systemParameters) {
            if (systemParameterItem.getSystemParameterDefinition().isVisible()) {
                result.put(systemParameterItem.getId(), systemParameterItem.getValue());
            }
        }
        return result;
    }

    /**
     * The order of steps matters: every check that can throw runs before the transaction, and
     * every server change and event runs only after commit.
     */
    @Override
    public void saveParameterValues(Map<String, String> parameterSettings, Integer agentProfileId) throws QException {
        Set<String> changedParameters = new HashSet<String>();
        // Replaces the submitted bind credential with its encrypted form in the caller's map, so
        // the later compare and store see ciphertext; the map must therefore be mutable.
        this.processEncryptedLdapPassword(parameterSettings, agentProfileId);
        // Throws before any write when LDAP is enabled in the submitted map and a connection
        // cannot be opened with the submitted settings.
        this.isValidLDAPConfiguration(parameterSettings);
        // May throw a range error before the transaction, or stop a running server; a stopped
        // server is restarted after commit or after rollback.
        this.disconnectWebSocketIfNeeded(parameterSettings, agentProfileId);
        List<QPEvent> parameterUpdatedEventsToSend = new ArrayList<QPEvent>();
        UserTransaction tx = context.getUserTransaction();
        try {
            tx.begin();
            for (String key : parameterSettings.keySet()) {
                String newValue = parameterSettings.get(key);
                // Looks up the existing value for this profile and key; null means the profile has
                // no row for it yet.
                SystemParameterJpa savedSystemParameter = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, key);
                SystemParameterDefinitionJpa paramDef = (SystemParameterDefinitionJpa) systemParameterDefinitionDao.findById(key);
                boolean sendUpdate = false;
                // A missing row is always created and always counts as changed, even when the new
                // value equals the default.
                if (savedSystemParameter == null) {
                    savedSystemParameter = new SystemParameterJpa(agentProfileId, newValue, paramDef);
                    systemParameterCacheManagerBean.create(savedSystemParameter);
                    sendUpdate = true;
                } else if (isParameterChanged(newValue, savedSystemParameter)) {
                    savedSystemParameter.setValue(newValue);
                    systemParameterCacheManagerBean.update(savedSystemParameter);
                    sendUpdate = true;
                }
                // Events are only queued here and sent after commit, so a rollback discards them
                // and listeners never see values that were not saved.
                if (sendUpdate) {
                    QPEvent parameterEvent = createInternalParameterEvent(agentProfileId, key, newValue, paramDef);
                    parameterUpdatedEventsToSend.add(parameterEvent);
                    changedParameters.add(key);
                }
            }
            tx.commit();
        } catch (QException q) {
            try {
                tx.rollback();
            } catch (Throwable t) {
                log.error("Caught QException but failed to rollback transaction when updating system parameters.", t);
            }
            this.reconnectWebSocketAfterRollback(agentProfileId);
            throw q;
        } catch (Throwable t) {
            try {
                tx.rollback();
            } catch (Throwable t2) {
                log.error("Caught Throwable but failed to rollback transaction when updating system parameters.", t2);
            }
            this.reconnectWebSocketAfterRollback(agentProfileId);
            throw new QException(QExceptionCode.E1415, new String[] { t.getMessage() });
        }
        
        // changedParameters limits the server updates below to keys actually written, so
        // resubmitting an unchanged value does not touch the server.
        this.updateIPFilterOnWebSocketServer(parameterSettings, agentProfileId, changedParameters);
        this.toggleExtendedHeartbeatIfNeeded(parameterSettings, agentProfileId, changedParameters);
        // Reads the enable flags from the cache after commit, so a server stopped above, or newly
        // enabled in this save, is started here.
        this.connectWebSocketIfNeeded(agentProfileId);
        for (QPEvent eventToSend : parameterUpdatedEventsToSend) {
            if (log.isDebugEnabled()) {
                log.debug("Sending updated parameter event {}", eventToSend);
            }
            messageSender.sendObjectMessage(MessageDestination.INTERNAL, eventToSend, false);
        }
    }

    /**
     * Acts only for the default profile; each setting is pushed only when it was submitted and
     * actually changed, so for example a changed enabled value of "true" calls
     * setIPFilterEnabled(true).
     */
    private void updateIPFilterOnWebSocketServer(Map<String, String> parameterSettings, Integer agentProfileId, Set<String> changedParameters) throws QException {
        if (!(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.equals(agentProfileId))) {
            return;
        }
        final String ipFilterEnabled = parameterSettings.get("ws.central.ip.filter.enabled");
        final String ipFilterDefinition = parameterSettings.get("ws.central.ip.filter.definition");
        if (ipFilterDefinition != null && changedParameters.contains("ws.central.ip.filter.definition")) {
            webSocketServer.setIPFilterDefinition(ipFilterDefinition);
        }
        if (ipFilterEnabled != null && changedParameters.contains("ws.central.ip.filter.enabled")) {
            // Boolean.parseBoolean ignores case, so "TRUE" enables the filter, while any other
            // text such as "yes" disables it.
            final boolean enabled = Boolean.parseBoolean(ipFilterEnabled);
            webSocketServer.setIPFilterEnabled(enabled);
        }
    }

    /**
     * Same pattern as the IP filter: default profile only, and only when the submitted value was
     * saved as changed.
     */
    private void toggleExtendedHeartbeatIfNeeded(Map<String, String> parameterSettings, Integer agentProfileId, Set<String> changedParameters) {
        if (!(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.equals(agentProfileId))) {
            return;
        }
        final String isExtendedHeartbeatEnabled = parameterSettings.get("ws.central.heartbeat.extended.enabled");
        if (isExtendedHeartbeatEnabled != null && changedParameters.contains("ws.central.heartbeat.extended.enabled")) {
            final boolean enabled = Boolean.parseBoolean(isExtendedHeartbeatEnabled);
            webSocketServer.setIsExtendedHeartbeat(enabled);
        }
    }
	
    /**
     * Checks eight server settings of the default profile; a setting counts as changed only when
     * it was submitted, a saved row exists and its value differs, and each changed value must lie
     * within its range.
     */
    private void disconnectWebSocketIfNeeded(Map<String, String> parameterSettings, Integer agentProfileId) throws QException {
        if (!(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.equals(agentProfileId))) {
            return;
        }
        final String wsCentralWorkerThreadsParam = parameterSettings.get("ws.central.netty.executor.threads");
        boolean isCentralWorkerThreadsChanged = false;
        if (wsCentralWorkerThreadsParam != null) {
            SystemParameterJpa centralWorkerThreadsJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "ws.central.netty.executor.threads");
            // A key without a saved row counts as unchanged, so its value is neither range-checked
            // nor a reason to disconnect.
            isCentralWorkerThreadsChanged = centralWorkerThreadsJpa != null && isParameterChanged(wsCentralWorkerThreadsParam, centralWorkerThreadsJpa);

            if (isCentralWorkerThreadsChanged) {
                // Example: saved "4", submitted "8" means changed, so 8 is checked against this
                // setting's own bounds; a non-numeric value makes Integer.parseInt throw
                // NumberFormatException before the transaction begins.
                isValidMinMax(Integer.parseInt(wsCentralWorkerThreadsParam), WebSocketSystemParametersInitializer.WS_CENTRAL_NETTY_THREADS_MIN_VALUE,
                        WebSocketSystemParametersInitializer.WS_CENTRAL_NETTY_THREADS_MAX_VALUE, "ws.central.netty.executor.threads");
            }
        }

        final String wsCentralCommandTimeoutParam = parameterSettings.get("ws.central.command.timeout.ms");
        boolean isCentralCommandTimeoutChanged = false;
        if (wsCentralCommandTimeoutParam != null) {
            SystemParameterJpa centralCommandTimeoutJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "ws.central.command.timeout.ms");
            isCentralCommandTimeoutChanged = centralCommandTimeoutJpa != null && isParameterChanged(wsCentralCommandTimeoutParam, centralCommandTimeoutJpa);

            if (isCentralCommandTimeoutChanged) {
                isValidMinMax(Integer.parseInt(wsCentralCommandTimeoutParam), WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_TIMEOUT_MS_MIN_VALUE,
                        WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_TIMEOUT_MS_MAX_VALUE, "ws.central.command.timeout.ms");
            }
        }

        final String wsCentralCommandFutureThreadPoolSizeParam = parameterSettings.get("ws.central.command.future.thread.pool.size");
        boolean isCommandFuturePoolSizeChanged = false;
        if (wsCentralCommandFutureThreadPoolSizeParam != null) {
            SystemParameterJpa commandFutureThreadPoolSizeJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "ws.central.command.future.thread.pool.size");
            isCommandFuturePoolSizeChanged = commandFutureThreadPoolSizeJpa != null && isParameterChanged(wsCentralCommandFutureThreadPoolSizeParam, commandFutureThreadPoolSizeJpa);

            if (isCommandFuturePoolSizeChanged) {
                isValidMinMax(Integer.parseInt(wsCentralCommandFutureThreadPoolSizeParam),
                        WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_MIN_VALUE,
                        WebSocketSystemParametersInitializer.WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_MAX_VALUE,
                        "ws.central.command.future.thread.pool.size");
            }
        }
        
        final String wsCentralClientTimeoutParam = parameterSettings.get("ws.central.client.timeout.ms");
        boolean isWSClientTimeoutChanged = false;
        if (wsCentralClientTimeoutParam != null) {
            SystemParameterJpa clientTimeoutJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "ws.central.client.timeout.ms");
            isWSClientTimeoutChanged = clientTimeoutJpa != null && isParameterChanged(wsCentralClientTimeoutParam, clientTimeoutJpa);

            if (isWSClientTimeoutChanged) {
                isValidMinMax(Integer.parseInt(wsCentralClientTimeoutParam), WebSocketSystemParametersInitializer.WS_CENTRAL_CLIENT_TIMEOUT_MS_MIN_VALUE,
                        WebSocketSystemParametersInitializer.WS_CENTRAL_CLIENT_TIMEOUT_MS_MAX_VALUE, "ws.central.client.timeout.ms");
            }
        }

        final String wsCentralHeartbeatIntervalParam = parameterSettings.get("ws.central.heartbeat.interval.ms");
        boolean isWSCentralHeartbeatIntervalChanged = false;
        if (wsCentralHeartbeatIntervalParam != null) {
            SystemParameterJpa heartbeatIntervalJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "ws.central.heartbeat.interval.ms");
            isWSCentralHeartbeatIntervalChanged = heartbeatIntervalJpa != null && isParameterChanged(wsCentralHeartbeatIntervalParam, heartbeatIntervalJpa);

            if (isWSCentralHeartbeatIntervalChanged) {
                isValidMinMax(Integer.parseInt(wsCentralHeartbeatIntervalParam), WebSocketSystemParametersInitializer.WS_CENTRAL_HEARTBEAT_INTERVAL_MS_MIN_VALUE,
                        WebSocketSystemParametersInitializer.WS_CENTRAL_HEARTBEAT_INTERVAL_MS_MAX_VALUE, "ws.central.heartbeat.interval.ms");
            }
        }

        // The last three thread-count settings go through the helper below, which checks them all
        // against one shared range.
        final String wsCentralInitThreadPoolSizeParam = parameterSettings.get("ws.central.init.command.executor.threads");
        final boolean isInitPoolSizeChanged = isParameterChanged(agentProfileId, wsCentralInitThreadPoolSizeParam,
                "ws.central.init.command.executor.threads");

        final String wsCentralOtherThreadPoolSizeParam = parameterSettings.get("ws.central.other.command.executor.threads");
        final boolean isOtherPoolSizeChanged = isParameterChanged(agentProfileId, wsCentralOtherThreadPoolSizeParam,
                "ws.central.other.command.executor.threads");

        final String wsCentralEventThreadPoolSizeParam = parameterSettings.get("ws.central.event.executor.threads");
        final boolean isEventPoolSizeChanged = isParameterChanged(agentProfileId, wsCentralEventThreadPoolSizeParam,
                "ws.central.event.executor.threads");

        // Any one change stops a running server; a stopped server is left as it is, and
        // connectWebSocketIfNeeded starts it again after commit or rollback.
        if (isCentralWorkerThreadsChanged || isCentralCommandTimeoutChanged || isCommandFuturePoolSizeChanged || isWSClientTimeoutChanged || isWSCentralHeartbeatIntervalChanged
                || isInitPoolSizeChanged || isOtherPoolSizeChanged || isEventPoolSizeChanged) {
            if (webSocketServer.isWebSocketServerRunning()) {
                webSocketServer.disconnect();
            }
        }
    }

    /**
     * Overload used for the shared-range thread settings: a null value, or a key with no saved
     * row, counts as unchanged; a changed value is checked against the common thread bounds.
     */
    private boolean isParameterChanged(Integer agentProfileId, String newValue, String parameterName) throws QException {
        boolean parameterChanged = false;
        if (newValue != null) {
            final SystemParameterJpa threadPoolSizeJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, parameterName);
            parameterChanged = threadPoolSizeJpa != null && isParameterChanged(newValue, threadPoolSizeJpa);

            if (parameterChanged) {
                isValidMinMax(Integer.parseInt(newValue), WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MIN,
                        WebSocketSystemParametersInitializer.WS_CENTRAL_THREADS_MAX, parameterName);
            }
        }
        return parameterChanged;
    }

    /**
     * Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass while 0 and 11
     * throw E5005 with value, name, min and max as string arguments.
     */
    private void isValidMinMax(int inputValue, int min, int max, String parameterName) throws QException {
        if (inputValue < min || inputValue > max) {
            throw new QException(QExceptionCode.E5005, new String[] { inputValue + "", parameterName, min + "", max + "" });
        }
    }

    /**
     * Acts only for the default profile; a missing row parses as false, so the server is started
     * only when it is not running and at least one of the two enable flags is "true".
     */
    private void connectWebSocketIfNeeded(Integer agentProfileId) throws QException {
        if (!(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.equals(agentProfileId))) {
            return;
        }
        final SystemParameterJpa unsecureEnabledJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "agent.runtime.central.websocket.server.unsecure.enabled");
        final SystemParameterJpa secureEnabledJpa = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "agent.runtime.central.websocket.server.secure.enabled");
        final boolean currentUnsecureEnabled = Boolean.parseBoolean(unsecureEnabledJpa != null ? unsecureEnabledJpa.getValue() : null);
        final boolean currentSecureEnabled = Boolean.parseBoolean(secureEnabledJpa != null ? secureEnabledJpa.getValue() : null);
        if (!webSocketServer.isWebSocketServerRunning() && (currentUnsecureEnabled || currentSecureEnabled)) {
            webSocketServer.connect();
        }
    }

    /**
     * Errors are logged and swallowed so that the caller goes on to throw the original save error,
     * not the reconnect failure.
     */
    private void reconnectWebSocketAfterRollback(Integer agentProfileId) {
        try {
            this.connectWebSocketIfNeeded(agentProfileId);
        } catch (Throwable t) {
            log.error("Failed to reconnect web socket server after system parameter transaction was rolled back.", t);
        }
    }

    /**
     * Protected rather than private so subclasses in the package can reach it; acts only when the
     * bind credential was submitted and writes the result back under the same key.
     */
    protected void processEncryptedLdapPassword(Map<String, String> parameterSettings, Integer agentProfileId) throws QException {
        String value = parameterSettings.get("aaa.ldap.bindCredential");
        if (value != null) {
            SystemParameterJpa savedLdapBindCredential = systemParameterCacheManagerBean.getSystemParameter(agentProfileId, "aaa.ldap.bindCredential");
            value = getEncryptedPassword(savedLdapBindCredential, value);
            parameterSettings.put("aaa.ldap.bindCredential", value);
        }
    }

    /**
     * Keeps the stored ciphertext when the trimmed input equals either the stored ciphertext or
     * its decrypted cleartext, so resubmitting the form unchanged saves no new value and sends no
     * update event; otherwise the trimmed input is encrypted.
     */
    protected String getEncryptedPassword(SystemParameterJpa persistedLDAPBindCredentialParameter, String newPasswordCleartext) throws QException {
        String persistedCleartextLDAPBindCredential = null;
        String persistedEncryptedLDAPBindCredential = null;
        if (persistedLDAPBindCredentialParameter != null) {
            try {
                persistedEncryptedLDAPBindCredential = persistedLDAPBindCredentialParameter.getValue();
                // If decryption fails the error is only logged, the stored cleartext stays null,
                // and the branch below always encrypts the new input.
                persistedCleartextLDAPBindCredential = SecurityUtil.decrypt(persistedEncryptedLDAPBindCredential);
            } catch (AAAException e) {
                log.error("Saved LDAP bind credential could not be decrypted: {}", e.getMessage());
            }
        }

        // Null or whitespace-only input is trimmed to an empty string before it is compared and
        // encrypted.
        String newCleartextLDAPBindCredential = StringUtils.trimToEmpty(newPasswordCleartext);
        if (persistedCleartextLDAPBindCredential != null
                && (newCleartextLDAPBindCredential.equals(persistedEncryptedLDAPBindCredential) || newCleartextLDAPBindCredential.equals(persistedCleartextLDAPBindCredential))) {
            return persistedEncryptedLDAPBindCredential;
        } else {
            try {
                return SecurityUtil.encrypt(newCleartextLDAPBindCredential);
            } catch (AAAException e) {
                // An encryption failure is wrapped in E1441 with the cause kept, so the whole save
                // stops before any write.
                throw new QException(e, "QPCore", QExceptionCode.E1441, new String[] { e.getMessage() });
            }
        }
    }

    /**
     * Reads only the submitted map, so a save that does not include aaa.ldap.enabled skips the
     * connection test even if LDAP is already enabled in storage.
     */
    protected void isValidLDAPConfiguration(Map<String, String> map) throws QException {
        boolean isLDAPEnabled = Boolean.parseBoolean(map.get("aaa.ldap.enabled"));
        if (isLDAPEnabled) {
            try {
                // The submitted map, which by now holds the encrypted bind credential, supplies
                // all connection settings; the context is opened only as a test and is closed at
                // once.
                LdapContext ldapContext = LdapUtil.openDefaultContext(map);
                if (null != ldapContext) {
                    ldapContext.close();
                }

            } catch (NamingException e) {

                // The first argument is the root cause's message, or this exception's class name
                // if there is no root cause; the second is the root cause's own cause message,
                // else the root cause's class name, else empty.
                throw new QException(QExceptionCode.E3602, new String[] { (e.getRootCause() != null) ? e.getRootCause().getMessage() : e.getClass().getSimpleName(),
                        (e.getRootCause() != null && e.getRootCause().getCause() != null) ? e.getRootCause().getCause().getMessage() : (e.getRootCause() != null) ? e.getRootCause().getClass().getSimpleName() : "" });
            }

        }
    }

    /**
     * A null stored value always counts as changed; a null new value against a non-null stored one
     * also counts as changed, since equals(null) is false.
     */
    private boolean isParameterChanged(String newValue, SystemParameterJpa savedSystemParameter) {
        String oldValue = savedSystemParameter.getValue();
        return (oldValue == null || !(oldValue.equals(newValue)));
    }

    /**
     * Every update event carries the key, the new value, the profile id and the definition's
     * central flag, so a definition is needed for each event.
     */
    private QPEvent createInternalParameterEvent(Integer agentProfileId, String key, String newValue, SystemParameterDefinitionJpa paramDef) {
        QPEvent parameterEvent = new QPEvent("EVT_PARAMETER_UPDATE", EventType.SYS_CONFIG);
        parameterEvent.setParameter("parameterId", key);
        parameterEvent.setParameter("parameterValue", newValue);
        parameterEvent.setParameter("agentProfileId", agentProfileId);
        parameterEvent.setParameter("central", paramDef.isCentral());
        return parameterEvent;
    }

    /**
     * Deletes each stored row of the profile whose key is absent from the submitted map; submitted
     * keys with no stored row are ignored, and an empty map deletes every row of the profile.
     */
    @Override
    public void removeDeletedProfileParameters(Map<String, String> parametersFromGUI, Integer profileId) throws QException {
        List<QPEvent> parameterDeletedEventsToSend = new ArrayList<QPEvent>();
        UserTransaction tx = context.getUserTransaction();
        try {
            tx.begin();
            List<SystemParameterJpa> parametersFromDB = systemParameterCacheManagerBean.getParameters(profileId);
            for (SystemParameterJpa dbParameter : parametersFromDB) {
                String key = dbParameter.getId();
                if (!parametersFromGUI.containsKey(key)) {
                    // the parameter has been deleted from the profile
                    systemParameterCacheManagerBean.delete(dbParameter);
                    // the profile falls back to the default value, which is announced in the event
                    SystemParameterJpa defaultParam = systemParameterCacheManagerBean.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, key);
                    QPEvent parameterEvent = createInternalParameterEvent(profileId, key, defaultParam.getValue(), defaultParam.getSystemParameterDefinition());
                    parameterDeletedEventsToSend.add(parameterEvent);
                }

            }
            tx.commit();
        } catch (QException q) {
            try {
                tx.rollback();
            } catch (Throwable t) {
                log.error("Caught QException but failed to rollback transaction when updating system parameters.", t);
            }
            throw q;
        } catch (Throwable t) {
            try {
                tx.rollback();
            } catch (Throwable t2) {
                log.error("Caught Throwable but failed to rollback transaction when updating system parameters.", t2);
            }
            throw new QException(QExceptionCode.E1415, new String[] { t.getMessage() });
        }

        // As in saveParameterValues, events go out only after commit, so a rollback sends none.
        for (QPEvent eventToSend : parameterDeletedEventsToSend) {
            if (log.isDebugEnabled()) {
                log.debug("Sending deleted parameter event {}", eventToSend);
            }
            messageSender.sendObjectMessage(MessageDestination.INTERNAL, eventToSend, false);
        }
    }

    /**
     * Deletes only rows whose definition is overridable and sends no events and makes no server
     * changes; on rollback failure only the exception message is logged, not the stack trace.
     */
    @Override
    public void deleteAllProfileParameters(Integer profileId) throws QException {
        UserTransaction tx = context.getUserTransaction();
        try {
            tx.begin();
            List<SystemParameterJpa> parameters = systemParameterCacheManagerBean.getParameters(profileId);
            for (SystemParameterJpa parameterItem : parameters) {
                // only overridable parameters are removed from the profile
                if (parameterItem.getSystemParameterDefinition().isOverride()) {
                    systemParameterCacheManagerBean.delete(parameterItem);
                }
            }
            tx.commit();
        } catch (QException q) {
            try {
                tx.rollback();
            } catch (Throwable t) {
                log.error("Caught QException but failed to rollback transaction when updating system parameters. Error: {}", t.getMessage());
            }
            throw q;
        } catch (Throwable t) {
            try {
                tx.rollback();
            } catch (Throwable t2) {
                log.error("Caught Throwable but failed to rollback transaction when updating system parameters. Error: {}", t2.getMessage());
            }
            throw new QException(QExceptionCode.E1415, new String[] { t.getMessage() });
        }
    }

    /**
     * Container injection for the four collaborators; each method assumes its fields are already
     * set, so a bean made outside the container needs all four setters called first.
     */
    @EJB
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @EJB
    public void setSystemParameterDefinitionDao(SystemParameterDefinitionDao systemParameterDefinitionDao) {
        this.systemParameterDefinitionDao = systemParameterDefinitionDao;
    }

    @EJB
    public void setSystemParameterCacheManagerBean(SystemParameterCacheManagerBean systemParameterCacheManagerBean) {
        this.systemParameterCacheManagerBean = systemParameterCacheManagerBean;
    }

    @EJB
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }
}
