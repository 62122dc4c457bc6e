/*
 * Rewrites a profile's agent.conf so the agent reaches this central server. It reads the websocket
 * port system parameter and the agent.ipAddress JVM property, builds whole replacement lines keyed
 * by their prefix, and hands them to ReplaceInFileUtil for the file under the content directory. A
 * QException from any step is logged and the update is abandoned.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.file.ReplaceInFileUtil;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper bean providing a way of updating different agent runtime
 * configurations
 */
@Stateless
@Local(ProfileAgentConfigurationUpdater.class)
public class ProfileAgentConfigurationUpdaterBean implements ProfileAgentConfigurationUpdater {

	
	private static final String AGENT_CONF = "agent.conf";
	private static final String CENTRAL_HOST = "central.host";
	private static final String CENTRAL_WEBSOCKET_PORT = "central.websocket.port";
	private static final String AGENT_IP_ADRESS = "agent.ipAddress";
	
	
	private final Logger log = LoggerFactory.getLogger(ProfileAgentConfigurationUpdaterBean.class);

	@EJB
	private FileService fileService;
	
	@EJB
	CentralSystemManager systemManager;

	@Override
	public void updateSettings(String profileName) {

		try {
			String agentProfileConfPath = getAgentConfPath(profileName);

			Map<String, String> centralConfiguration = new HashMap<>();
			// When this property is unset, the central.host entry is not added to the map and that
			// line is not handed over for replacement.
			String agentIp = System.getProperty(AGENT_IP_ADRESS);

			// The same port the central web socket server binds.
			int webSocketPort = systemManager
					.getSystemParameterIntValue("agent.runtime.central.websocket.server.unsecure.port",
							WebSocketSystemParametersInitializer.AGENT_RUNTIME_CENTRAL_WEBSOCKET_SERVER_UNSECURE_PORT_DEFAULT,
							1,
							65535);

			if (agentIp != null) {
				centralConfiguration.put(CENTRAL_HOST, CENTRAL_HOST + " = " + agentIp);
			}

			// Each map value is a complete replacement line; a port of 8080 yields
			// "central.websocket.port = 8080".
			centralConfiguration.put(CENTRAL_WEBSOCKET_PORT,
					CENTRAL_WEBSOCKET_PORT + " = " + String.valueOf(webSocketPort));

			ReplaceInFileUtil.replaceLineStartingWithPrefix(agentProfileConfPath, centralConfiguration);

		} catch (QException e) {
			log.error(e.toString());
		}

	}

	/**
	 * E.g. profile "default" gives <content dir>/agentProfiles/default/conf/agent.conf; the
	 * separators here are always forward slashes.
	 */
	private String getAgentConfPath(String profileName) throws QException {

		String mediaDir = fileService.getContentDirectory();

		return new StringBuilder().append(mediaDir).append("/agentProfiles/").append(profileName).append("/conf/")
				.append(AGENT_CONF).toString();
	}

}
