/*
 * Describes the central WebSocket server settings as system parameter definitions with default
 * values, and writes any that are missing through CentralSystemManager. The constructor builds
 * each definition with the typed get*ParameterDefinition helpers, which all end in
 * getSystemParameterDefinition. It pairs each definition with an initial value row for the
 * internal profile in websocketParameters. createParameters then walks that list in order and
 * creates the definition and the value only when the existence checks report them absent.
 * Persistence failures are logged and skipped, so one failing entry does not stop the others.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketSystemParametersInitializer {

    private static final Logger log = LoggerFactory.getLogger(WebSocketSystemParametersInitializer.class);
    /**
     * Value rows, each carrying its definition; filled once by setupSystemParameters and walked in
     * this order by createParameters.
     */
    private List<SystemParameterJpa> websocketParameters;

    /**
     * Default ports, used both as the definition default and as the initial value row of the
     * matching parameter.
     */
    public static final Integer AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_UNSECURE_PORT_DEFAULT = 8787;
    public static final Integer AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_SECURE_PORT_DEFAULT = 9150;

    /**
     * The *_DEFAULT values seed both the definition default and the initial value row; the
     * validation patterns built in this class do not consult the MIN/MAX pairs.
     */
    public static final Integer WS_CENTRAL_NETTY_THREADS_DEFAULT = 100;
    public static final Integer WS_CENTRAL_NETTY_THREADS_MIN_VALUE = 5;
    public static final Integer WS_CENTRAL_NETTY_THREADS_MAX_VALUE = 1000;
    public static final Integer WS_CENTRAL_COMMAND_TIMEOUT_MS_DEFAULT = 60000;
    public static final Integer WS_CENTRAL_COMMAND_TIMEOUT_MS_MIN_VALUE = 500;
    public static final Integer WS_CENTRAL_COMMAND_TIMEOUT_MS_MAX_VALUE = 180000;
    public static final Integer WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_DEFAULT = 20;
    public static final Integer WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_MIN_VALUE = 5;
    public static final Integer WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_MAX_VALUE = 1000;

    public static final Integer WS_CENTRAL_CLIENT_TIMEOUT_MS_DEFAULT = 120000;
    public static final Integer WS_CENTRAL_CLIENT_TIMEOUT_MS_MIN_VALUE = 1000;
    public static final Integer WS_CENTRAL_CLIENT_TIMEOUT_MS_MAX_VALUE = 600000;
    public static final Integer WS_CENTRAL_HEARTBEAT_INTERVAL_MS_DEFAULT = 30000;
    public static final Integer WS_CENTRAL_HEARTBEAT_INTERVAL_MS_MIN_VALUE = 5000;
    public static final Integer WS_CENTRAL_HEARTBEAT_INTERVAL_MS_MAX_VALUE = 120000;
    
    /**
     * Delayed startup defaults to 0 seconds, which the generic integer pattern would reject, so
     * this parameter gets its own pattern in setupSystemParameters.
     */
    public static final Integer WS_CENTRAL_DELAYED_STARTUP_S_DEFAULT = 0;
    public static final Integer WS_CENTRAL_DELAYED_STARTUP_S_MIN_VALUE = 0;
    public static final Integer WS_CENTRAL_DELAYED_STARTUP_S_MAX_VALUE = 600;
    
    public static final Integer WS_CENTRAL_INIT_COMMAND_THREADS_DEFAULT = 5;
    public static final Integer WS_CENTRAL_OTHER_COMMAND_THREADS_DEFAULT = 5;
    public static final Integer WS_CENTRAL_EVENT_THREADS_DEFAULT = 5;

    public static final Integer WS_CENTRAL_THREADS_MAX = 500;
    public static final Integer WS_CENTRAL_THREADS_MIN = 1;

    /**
     * Profile id under which every value row is stored, and with which both existence checks query
     * the manager.
     */
    private final Integer internalProfileId = QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID;
    private CentralSystemManager centralSystemManager;

    /**
     * Builds the parameter list at once, so the object is ready for createParameters; nothing is
     * persisted and the manager is not called until then.
     */
    public WebSocketSystemParametersInitializer(CentralSystemManager centralSystemManager) {
        this.centralSystemManager = centralSystemManager;
        setupSystemParameters();
    }

    /**
     * Each definition gets its own view index, 40 to 55 in declaration order; the four port and
     * enable settings are created hidden (isVisible false) and the rest visible.
     */
    private void setupSystemParameters() {
        final SystemParameterDefinitionJpa webSocketUnsecurePort = getIntegerParameterDefinition("agent.runtime.central.websocket.server.unsecure.port",
                AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_UNSECURE_PORT_DEFAULT.toString(), 40, false);

        final SystemParameterDefinitionJpa webSocketUnsecureEnabled = getBooleanParameterDefinition("agent.runtime.central.websocket.server.unsecure.enabled", "false", 41, false);

        final SystemParameterDefinitionJpa webSocketSecurePort = getIntegerParameterDefinition("agent.runtime.central.websocket.server.secure.port",
                AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_SECURE_PORT_DEFAULT.toString(), 42, false);

        final SystemParameterDefinitionJpa webSocketSecureEnabled = getBooleanParameterDefinition("agent.runtime.central.websocket.server.secure.enabled", "true", 43, false);

        // Thread counts, pool size, timeouts and intervals use the four-argument overload and so
        // the generic positive-integer pattern.
        final SystemParameterDefinitionJpa webSocketCentralNettyExecutorThreads = getIntegerParameterDefinition("ws.central.netty.executor.threads",
                WS_CENTRAL_NETTY_THREADS_DEFAULT.toString(), 44, true);

        final SystemParameterDefinitionJpa webSocketInitCommandExecutorThreads = getIntegerParameterDefinition("ws.central.init.command.executor.threads",
                WS_CENTRAL_INIT_COMMAND_THREADS_DEFAULT.toString(), 45, true);

        final SystemParameterDefinitionJpa webSocketOtherCommandExecutorThreads = getIntegerParameterDefinition("ws.central.other.command.executor.threads",
                WS_CENTRAL_OTHER_COMMAND_THREADS_DEFAULT.toString(), 46, true);

        final SystemParameterDefinitionJpa webSocketEventExecutorThreads = getIntegerParameterDefinition("ws.central.event.executor.threads",
                WS_CENTRAL_EVENT_THREADS_DEFAULT.toString(), 47, true);

        final SystemParameterDefinitionJpa webSocketCommandFutureThreadPoolSize = getIntegerParameterDefinition("ws.central.command.future.thread.pool.size",
                WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_DEFAULT.toString(), 48, true);

        final SystemParameterDefinitionJpa webSocketCentralCommandTimeout = getIntegerParameterDefinition("ws.central.command.timeout.ms",
                WS_CENTRAL_COMMAND_TIMEOUT_MS_DEFAULT.toString(), 49, true);

        final SystemParameterDefinitionJpa webSocketReaderIdleTimeMs = getIntegerParameterDefinition("ws.central.client.timeout.ms",
                WS_CENTRAL_CLIENT_TIMEOUT_MS_DEFAULT.toString(), 50, true);

        final SystemParameterDefinitionJpa webSocketWriterIdleTimeMs = getIntegerParameterDefinition("ws.central.heartbeat.interval.ms",
                WS_CENTRAL_HEARTBEAT_INTERVAL_MS_DEFAULT.toString(), 51, true);

        final SystemParameterDefinitionJpa webSocketIPFilterEnabled = getBooleanParameterDefinition("ws.central.ip.filter.enabled", "false", 52, true);
        final SystemParameterDefinitionJpa webSocketIPFilterDefinition = getStringParameterDefinition("ws.central.ip.filter.definition", "", 53, true);
        final SystemParameterDefinitionJpa webSocketExtendedHeartbeatEnabled = getBooleanParameterDefinition("ws.central.heartbeat.extended.enabled", "false", 54, true);
        
        // Uses the five-argument overload with a range pattern for 0 to 600: one digit, 10-99,
        // 100-599 via [1-5]\d\d, or exactly 600. So "0" and "600" pass, while "601" and "05" do
        // not.
        final SystemParameterDefinitionJpa webSocketDelayedStartupS = getIntegerParameterDefinition("ws.central.delayed.startup.s",
                WS_CENTRAL_DELAYED_STARTUP_S_DEFAULT.toString(), 55, true, "^(\\d|[1-9]\\d|[1-5]\\d\\d|600)$");
        

        // Anonymous ArrayList subclass whose instance initializer adds the entries; this order is
        // the order in which createParameters creates them. Each row holds an initial value for
        // the internal profile and the definition it belongs to, which createParameters later
        // reads back.
        this.websocketParameters = new ArrayList<SystemParameterJpa>() {
            {

                add(new SystemParameterJpa(internalProfileId, AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_UNSECURE_PORT_DEFAULT.toString(), webSocketUnsecurePort));
                add(new SystemParameterJpa(internalProfileId, "true", webSocketUnsecureEnabled));

                add(new SystemParameterJpa(internalProfileId, AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_SECURE_PORT_DEFAULT.toString(), webSocketSecurePort));
                add(new SystemParameterJpa(internalProfileId, "false", webSocketSecureEnabled));

                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_NETTY_THREADS_DEFAULT.toString(), webSocketCentralNettyExecutorThreads));
                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_INIT_COMMAND_THREADS_DEFAULT.toString(), webSocketInitCommandExecutorThreads));
                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_OTHER_COMMAND_THREADS_DEFAULT.toString(), webSocketOtherCommandExecutorThreads));
                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_EVENT_THREADS_DEFAULT.toString(), webSocketEventExecutorThreads));
                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_COMMAND_FUTURE_THREAD_POOL_SIZE_DEFAULT.toString(), webSocketCommandFutureThreadPoolSize));

                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_COMMAND_TIMEOUT_MS_DEFAULT.toString(), webSocketCentralCommandTimeout));

                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_CLIENT_TIMEOUT_MS_DEFAULT.toString(), webSocketReaderIdleTimeMs));
                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_HEARTBEAT_INTERVAL_MS_DEFAULT.toString(), webSocketWriterIdleTimeMs));
                add(new SystemParameterJpa(internalProfileId, "false", webSocketIPFilterEnabled));
                add(new SystemParameterJpa(internalProfileId, "", webSocketIPFilterDefinition));
                add(new SystemParameterJpa(internalProfileId, "false", webSocketExtendedHeartbeatEnabled));
                add(new SystemParameterJpa(internalProfileId, WS_CENTRAL_DELAYED_STARTUP_S_DEFAULT.toString(), webSocketDelayedStartupS));
            }
        };
    }

    /**
     * Boolean and string definitions carry a null validation pattern.
     */
    protected SystemParameterDefinitionJpa getBooleanParameterDefinition(String parameterId, String defaultValue,
            Integer viewIndex, boolean isVisible) {
        return getSystemParameterDefinition(parameterId, defaultValue, viewIndex, SystemParameterDefinitionJpa.ValueType.BOOLEAN, null, isVisible);
    }

    /**
     * Default integer validation: a non-zero first digit followed by up to 19 digits, i.e.
     * unsigned integers of 1 to 20 digits without leading zeros. So "100" passes, but "0" and
     * "007" fail.
     */
    protected SystemParameterDefinitionJpa getIntegerParameterDefinition(String parameterId, String defaultValue,
            Integer viewIndex,boolean isVisible) {
        return getSystemParameterDefinition(parameterId, defaultValue, viewIndex, SystemParameterDefinitionJpa.ValueType.INTEGER, "^[1-9][0-9]{0,19}$", isVisible);
    }

    /**
     * Overload for integer parameters whose allowed range the generic pattern does not fit; the
     * given regexp is stored as is.
     */
    protected SystemParameterDefinitionJpa getIntegerParameterDefinition(String parameterId, String defaultValue,
            Integer viewIndex,boolean isVisible, String regexp) {
    	return getSystemParameterDefinition(parameterId, defaultValue, viewIndex, SystemParameterDefinitionJpa.ValueType.INTEGER, regexp, isVisible);
    }

    protected SystemParameterDefinitionJpa getStringParameterDefinition(String parameterId, String defaultValue,
            Integer viewIndex, boolean isVisible) {
        return getSystemParameterDefinition(parameterId, defaultValue, viewIndex, SystemParameterDefinitionJpa.ValueType.STRING, null, isVisible);
    }

    /**
     * Common factory: every definition built here is marked central and not overridable, with the
     * given type, default, validation, view index and visibility. It is only returned here, not
     * persisted.
     */
    protected SystemParameterDefinitionJpa getSystemParameterDefinition(String parameterId, String defaultValue,
            Integer viewIndex, SystemParameterDefinitionJpa.ValueType valueType, String validation, boolean isVisible) {
        SystemParameterDefinitionJpa definition = new SystemParameterDefinitionJpa();
        definition.setId(parameterId);
        definition.setCentral(true);
        definition.setDefaultValue(defaultValue);
        definition.setOverride(false);
        definition.setValidation(validation);
        definition.setType(valueType);
        definition.setViewIndex(viewIndex);
        definition.setVisible(isVisible);
        return definition;
    }

    /**
     * For each entry, the definition is checked and created first, then the value row for the
     * internal profile, so a rerun only creates what the checks report as missing. Because both
     * checks return false on a QException, an error there leads to a create attempt, whose own
     * failure is only logged.
     */
    public void createParameters() {
        for (SystemParameterJpa parameterItem : this.websocketParameters) {

            // The definition goes first so it is in place before the value row that refers to it
            // is persisted.
            if (!systemParameterDefinitionExist(parameterItem.getId())) {
                createSystemParameterDefintion(parameterItem.getSystemParameterDefinition());
            }

            if (!systemParameterExistInInternalProfile(parameterItem.getId())) {
                createSystemParameter(parameterItem);
            }
        }
    }

    /**
     * Persists a single definition; a QException is logged with the parameter id and swallowed, so
     * createParameters moves on to the next entry.
     */
    protected void createSystemParameterDefintion(SystemParameterDefinitionJpa parameterDefinition) {
        try {
            log.debug("Creating createSystemParameterDefinition : {}", parameterDefinition.getId());
            centralSystemManager.createSystemParameterDefinitionJpa(parameterDefinition);
        } catch (QException e) {
            log.error("Failed persisting systemParameterJpa {} : {}", parameterDefinition.getId(), e.getMessage());
        }
    }

    /**
     * Persists a single value row; failures are logged and swallowed like those in
     * createSystemParameterDefintion.
     */
    protected void createSystemParameter(SystemParameterJpa parameter) {
        try {
            log.debug("Creating createSystemParameter : {}", parameter.getId());
            centralSystemManager.createSystemParameterJpa(parameter);
        } catch (QException e) {
            log.error("Failed persisting createSystemParameterDefinitionJpa {} : {}", parameter.getId(),
                    e.getMessage());
        }
    }

    /**
     * True when the manager reports this id under the internal profile; a QException is logged and
     * answered with false.
     */
    protected boolean systemParameterExistInInternalProfile(String parameterId) {
        try {
            return this.centralSystemManager.checkIfSystemParameterExists(internalProfileId, parameterId);
        } catch (QException e) {
            log.error("Failed verifying systemParameterExistInInternalProfile", e);
            return false;
        }
    }

    /**
     * Asks CentralSystemManager.checkIfSystemParameterExists with the internal profile id and the
     * given id; a QException is logged and yields false, which makes createParameters attempt the
     * create.
     */
    private boolean systemParameterDefinitionExist(String parameterId) {
        try {
            return this.centralSystemManager.checkIfSystemParameterExists(internalProfileId, parameterId);
        } catch (QException e) {
            log.error("Failed verifying systemParameterDefinitionExist", e);
            return false;
        }
    }
}
