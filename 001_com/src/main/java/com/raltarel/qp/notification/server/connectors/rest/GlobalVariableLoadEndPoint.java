/*
 * Handles GET /reload by refreshing global settings. In a clustered Quartz setup it updates a
 * shared timestamp variable through the entry-point client; otherwise it reloads the settings
 * directly in this process.
 */
package com.raltarel.qp.notification.server.connectors.rest;

import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.notification.client.connectors.rest.EntryPointClient;
import com.raltarel.qp.notification.integration.sms.dataholder.DataLoader;

import java.io.IOException;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

@Component
@Scope("request")
@Path("/reload")
public class GlobalVariableLoadEndPoint extends SpringBeanAutowiringSupport {
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private Properties quartzProperties;

	@GET
	public synchronized void loadSettings() throws IOException {
		log.info("Reload global variables.");
		// Boolean.valueOf gives false for a missing property or any text other than "true", so an
		// unset key takes the local reload branch.
		Boolean isClustered = Boolean.valueOf(quartzProperties.getProperty("org.quartz.jobStore.isClustered"));
		if (isClustered) {
			GlobalVariable lastLoad = EntryPointClient.getGlobalVariable("globalPropLastUpdatedTS");
			// When the variable is absent, nothing is written, yet the debug line below is still
			// logged.
			if (lastLoad != null) {
				// The value becomes the current time in epoch milliseconds, as text, and is then
				// written back.
				lastLoad.setValue(String.valueOf(System.currentTimeMillis()));
				EntryPointClient.setGlobalVariable(lastLoad);
			}
			log.debug("Set to refresh global variables.");
		} else {
			DataLoader.loadGlobalSettings();
		}
	}
}
