/*
 * Servlet that only performs start-up wiring. Its init reads the CometDServer and the BayeuxServer
 * that CometD published as servlet context attributes, links them, and puts the CometDServer into
 * the Spring registry bean so EventSender can reach it. It therefore has to initialise after both
 * CometD and the Spring web context are up, and it refuses every request.
 */
package com.raltarel.qp.calendar.push;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

import org.cometd.bayeux.server.BayeuxServer;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;

public class Initializer extends GenericServlet
{
    public static final String COMET_D_SERVER_REGISTRY_BEAN_NAME = "cometDServerRegistry";
    
    public Initializer() {}

    public void init()
        throws ServletException
    {
    	// get the cometD server that bayeux started and make it known to the spring application context        
        CometDServer cometDServer = (CometDServer) getServletContext().getAttribute(CometDServer.class.getName());
        
        // If the CometDServer attribute is absent, cometDServer is null and the next line throws
        // NullPointerException.
        BayeuxServer bayeuxServer = (BayeuxServer) getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        cometDServer.setBayeuxServer(bayeuxServer);
        
        ApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
    	// The lookup is by name, so the registry bean must be registered as cometDServerRegistry;
    	// getCurrentWebApplicationContext returns null when no Spring web context is loaded.
    	CometDServerRegistry cometDServerRegistry = (CometDServerRegistry) context.getBean(COMET_D_SERVER_REGISTRY_BEAN_NAME);
    	cometDServerRegistry.setCometDServer(cometDServer);   	
    }



    public void destroy() {}

    public void service( ServletRequest servletRequest, ServletResponse servletResponse )
        throws ServletException, IOException
    {
        // UnavailableException tells the container this servlet does not serve requests; it exists
        // only for init.
        throw new UnavailableException("Initializer");
    }    
}
