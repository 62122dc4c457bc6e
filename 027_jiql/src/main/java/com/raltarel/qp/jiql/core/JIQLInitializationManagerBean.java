/*
 * Runs agent start-up in a fixed order and removes message routing on shutdown. init first settles
 * the agent.http.port system property and may start the H2 web console. It then installs the Shiro
 * security manager and syncs media checksums. Next it registers command handlers and event
 * listeners by type name in the connection manager's registries, and only then opens the
 * connection and sets the static initialized flag. Collaborators arrive through setters, plus one
 * Spring-autowired field, and must all be in place before init. destroy clears both registries.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.core.resolver.BasicCommandHandlerResolver;
import com.raltarel.qp.core.resolver.BasicEventListenerResolver;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.appointment.AppointmentSyncManager;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.cm.content.ContentSyncManager;
import com.raltarel.qp.jiql.core.connection.JIQLConnectionManager;
import com.raltarel.qp.jiql.core.customer.CustomerUpdateEventListener;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.sql.SQLException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.util.Factory;
import org.h2.tools.Console;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("WeakerAccess")
public class JIQLInitializationManagerBean {
    private static final Logger log = LoggerFactory.getLogger(JIQLInitializationManagerBean.class);
    public static final String DEFAULT_CENTRAL_LISTEN_PORT = "8080";
    public static final String DEFAULT_AGENT_LISTEN_PORT = "18080";
    /**
     * Public static flag that is set true only as the last step of a successful init. destroy does
     * not reset it.
     */
    public static boolean initialized = false;

    JIQLConnectionManager connectionManager;
    ConfigurationManager configurationManager;

    CommandHandler restProxy;
    EventListener widgetEventHandler;
    EventListener mediaEventHandler;
    CommandHandler ticketCommandHandler;
    private ContentSyncManager contentSyncManager;
    private CommandHandler cfmTransformerCommandManagerBean;
    private CommandHandler mediaCommandHandlerBean;
    private AppointmentSyncManager appointmentSyncManager;

    @Autowired
    private CustomerUpdateEventListener customerUpdateEventListener;

    /**
     * Initialize class.
     */
    public void init() throws Exception {
        // A property already set on the JVM wins. Otherwise the configured agent.http.port is
        // stored as a system property, so later readers find it there. If nothing is configured,
        // the default depends on the agent type: 8080 for the central agent and 18080 for any
        // other.
        if (System.getProperty("agent.http.port") == null) {
            String port = PropertiesUtil.getProperty("agent.http.port", (PropertiesUtil.isCentralAgent() ? DEFAULT_CENTRAL_LISTEN_PORT : DEFAULT_AGENT_LISTEN_PORT));
            System.setProperty("agent.http.port", port);
        }
        // Each step can throw and abort init. Handlers and listeners are registered before
        // initializeConnection runs, and initialized stays false unless every step completes.
        h2databaseConsole();
        initializeShiro();
        syncMediaRepo();
        // This timer covers only handler and listener registration, not the earlier steps.
        long start = System.currentTimeMillis();
        registerGlobalCommandHandlers();
        registerGlobalEventListeners();
        if (log.isDebugEnabled()) {
            log.debug("Initialized command- and event-handlers in {} seconds ",
                    ((System.currentTimeMillis() - start) / 1000));
        }
        connectionManager.initializeConnection();
        log.info("Initializing JIQL");
        initialized = true;
    }

    public void destroy() {
        // Only the two registries are cleared. The connection itself is not closed here, and the
        // initialized flag keeps its value.
        connectionManager.getCommandHandlerRegistryBean().clear();
        connectionManager.getEventListenerRegistryBean().clear();
    }

    /**
     * synchronize checksum of all media content in db with checksum of media files on disk
     */
    private void syncMediaRepo() throws QException {
        long start = System.currentTimeMillis();
        // A QException from the checksum sync propagates out of init before any handler is
        // registered.
        contentSyncManager.syncChecksums();
        if (log.isDebugEnabled()) {
            log.debug("Initialized and synched media repository in {} seconds ", ((System.currentTimeMillis() - start) / 1000));
        }
    }

    /**
     * load shiro configration and set up shiro interface used later
     */
    private void initializeShiro() {
        long start = System.currentTimeMillis();
        // The Shiro configuration is read from shiro.ini on the classpath.
        Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory("classpath:shiro.ini");
        org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
        // Installs the manager globally through SecurityUtils, so later Shiro lookups anywhere in
        // the JVM use it.
        SecurityUtils.setSecurityManager(securityManager);
        if (log.isDebugEnabled()) {
            log.debug("Initialized Shiro security framework in {} seconds ", ((System.currentTimeMillis() - start) / 1000));
        }
    }

    /**
     * start h2 database console server
     */
    private void h2databaseConsole() {
        String enableH2 = "false";
        // The console is considered only for the H2 dialect. With any other dialect, enableH2
        // stays "false".
        if (PropertiesUtil.getProperty("database.agent.jpa.dialect").equals("org.hibernate.dialect.H2Dialect")) {
            // Under H2 the console is on unless database.h2.webconsole.enable parses as something
            // other than true.
            enableH2 = PropertiesUtil.getProperty("database.h2.webconsole.enable","true");
        }
        String port = PropertiesUtil.getProperty("database.h2.webconsole.port", "11111");
        // The console is never started on the central agent, even under H2. For example, with the
        // H2 dialect, no enable property and a non-central agent, it starts on port 11111.
        if (Boolean.parseBoolean(enableH2) && !(PropertiesUtil.isCentralAgent())) {
            long start = System.currentTimeMillis();
            String[] h2args = {"-web", "-webPort", port};
            try {
                // A SQLException from the console is logged, and start-up continues without it.
                new Console().runTool(h2args);
                log.info("Starting H2 database console on port {}", port);
            } catch (SQLException e) {
                log.error("Failed to start H2 database console [{}]", e.getMessage());
            }
            if (log.isDebugEnabled()) {
                log.debug("Started H2 database console in {} seconds ", ((System.currentTimeMillis() - start) / 1000));
            }
        }
    }

    /**
     * register all global command handlers
     */
    private void registerGlobalCommandHandlers() {
        // Each command type name maps to a resolver wrapping a single handler. CFM_LOGIC and
        // QAGENT both route to the configuration manager.
        connectionManager.getCommandHandlerRegistryBean().registerCommandHandler(CommandType.PROXY.name(), new BasicCommandHandlerResolver(restProxy));
        connectionManager.getCommandHandlerRegistryBean().registerCommandHandler(CommandType.TICKET.name(), new BasicCommandHandlerResolver(ticketCommandHandler));
        connectionManager.getCommandHandlerRegistryBean().registerCommandHandler(CommandType.CFM.name(), new BasicCommandHandlerResolver(cfmTransformerCommandManagerBean));
        connectionManager.getCommandHandlerRegistryBean().registerCommandHandler(CommandType.MEDIA.name(), new BasicCommandHandlerResolver(mediaCommandHandlerBean));
        connectionManager.getCommandHandlerRegistryBean().registerCommandHandler(CommandType.CFM_LOGIC.name(), new BasicCommandHandlerResolver(configurationManager));
        connectionManager.getCommandHandlerRegistryBean().registerCommandHandler(CommandType.QAGENT.name(), new BasicCommandHandlerResolver(configurationManager));
    }

    /**
     * register all global event listeners
     */
    private void registerGlobalEventListeners() {
        // Six event types go to the configuration manager: CONNECTION, AAA_CONFIG, SYS_CONFIG,
        // CFM, CFM_CONFIG and CUSTOMER_JOURNEY. The remaining four each go to their own listener.
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.CONNECTION.name(), new BasicEventListenerResolver(configurationManager));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.AAA_CONFIG.name(), new BasicEventListenerResolver(configurationManager));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.SYS_CONFIG.name(), new BasicEventListenerResolver(configurationManager));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.CFM.name(), new BasicEventListenerResolver(configurationManager));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.CFM_CONFIG.name(), new BasicEventListenerResolver(configurationManager));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.CUSTOMER_JOURNEY.name(), new BasicEventListenerResolver(configurationManager));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.WIDGET.name(), new BasicEventListenerResolver(widgetEventHandler));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.CMS.name(), new BasicEventListenerResolver(mediaEventHandler));
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.APPOINTMENT.name(), new BasicEventListenerResolver(appointmentSyncManager));
        // The customer listener comes from @Autowired field injection rather than a setter. It is
        // set only when Spring processes this bean's annotations.
        connectionManager.getEventListenerRegistryBean().registerEventListener(EventType.CUSTOMER.name(), new BasicEventListenerResolver(customerUpdateEventListener));
    }

    public void setConnectionManager(JIQLConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public void setRestProxy(CommandHandler restProxy) {
        this.restProxy= restProxy;
    }

    public void setWidgetEventHandler(EventListener widgetEventHandler) {
        this.widgetEventHandler = widgetEventHandler;
    }

    public void setMediaEventHandler(EventListener mediaEventHandler) {
        this.mediaEventHandler = mediaEventHandler;
    }

    public void setTicketCommandHandler(CommandHandler ticketCommandHandler) {
        this.ticketCommandHandler = ticketCommandHandler;
    }

    public void setAppointmentSyncManager(AppointmentSyncManager appointmentSyncManager) {
        this.appointmentSyncManager = appointmentSyncManager;
    }

    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }

    /**
     * The setter name differs from the field name, so bean configuration must refer to the
     * cfmTransformerCommandManager property.
     */
    public void setCfmTransformerCommandManager(CommandHandler commandHandler) {
        this.cfmTransformerCommandManagerBean = commandHandler;
    }

    public void setMediaCommandHandlerBean(CommandHandler mediaCommandHandlerBean) {
        this.mediaCommandHandlerBean = mediaCommandHandlerBean;
    }
}
