/*
 * Registers the global variable command handler with the central command registry once, when the
 * container eagerly starts this singleton.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.core.resolver.BasicCommandHandlerResolver;
import com.raltarel.qp.core.websocket.server.CentralCommandHandlerRegistryBean;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Singleton
@Startup
public class VariableCentralManagerResolverSingleton {

    private static final String JNDI_CENTRAL_EAR_PATH_BASE_PATH = "java:global/qSystem";
    private static final String JNDI_CONNECTOR_WAR = "/connectors-web";

    @EJB
    CentralCommandHandlerRegistryBean commandHandlerRegistry;

    @EJB
    VariableCentralCommandManager variableCentralCommandManager;


    /**
     * Runs after injection, so both EJBs are available here. From then on, commands of type
     * GLOBAL_VARIABLE are routed through a BasicCommandHandlerResolver that wraps the injected
     * handler.
     */
    @PostConstruct
    public void registerResolvers() {
        commandHandlerRegistry.registerCommandHandler(CommandType.GLOBAL_VARIABLE.name(), new BasicCommandHandlerResolver(variableCentralCommandManager));
    }

}
