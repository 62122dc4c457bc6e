/*
 * Runs an embedded HornetQ server configured from hornetq-configuration.xml on the context class
 * path and sends map messages into its queues. init only checks that this resource resolves to an
 * existing file and throws otherwise. The server, locator and session factory are static, so every
 * instance shares them. They are started lazily by the first addMessageToQueue or
 * initializeJmsConfiguration while stat is enabled, and reloadJmsConfiguration stops and restarts
 * them. Before the server starts, the remote connector's host is overwritten from the
 * "stat.upload.address.host" system parameter. Pause, resume and status go through the queue's JMX
 * QueueControl MBean rather than a client session.
 */
package com.raltarel.qp.jiql.core.stat.event;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.stat.StatJMSConstants;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.Message;
import org.hornetq.api.core.SimpleString;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.core.client.ClientMessage;
import org.hornetq.api.core.client.ClientProducer;
import org.hornetq.api.core.client.ClientSession;
import org.hornetq.api.core.client.ClientSessionFactory;
import org.hornetq.api.core.client.HornetQClient;
import org.hornetq.api.core.client.ServerLocator;
import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.core.management.QueueControl;
import org.hornetq.core.config.impl.FileConfiguration;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AgentStatEventManagerBean {
	private static final Logger log = LoggerFactory.getLogger(AgentStatEventManagerBean.class);
    
    private static final String HORNETQ_CONFIGURATION_FILE = "hornetq-configuration.xml";
    private static final String SERVER_ID = "1";
    /**
     * Shared by every instance; startup fills these, and stopJMSServer stops the server and closes
     * the factory.
     */
    private static HornetQServer server = null;
	private static ServerLocator serverLocator = null;
	private static ClientSessionFactory sessionFactory = null;
	/**
	 * Becomes true only after the whole startup succeeds and is cleared by stopJMSServer.
	 */
	private static Boolean hornetqInitialized = false;
	private SystemManager systemManager;
	/**
	 * Kept so stopJMSServer can find the journal directory.
	 */
	private FileConfiguration configuration = null;
	private SystemParameterCache systemParameterCache;

	public AgentStatEventManagerBean() {
	}

	public void init() {
		verifyHornetQConfiguration();
	}

	private void verifyHornetQConfiguration() {
		checkThatHornetQConfigFileIsPresentOnClassPathOrThrow();

	}

	private void checkThatHornetQConfigFileIsPresentOnClassPathOrThrow() {
		if (checkForHornetQConfigurationFileViaClassLoader()) {
			throw new RuntimeException("Could not find HornetQ configuration file " + HORNETQ_CONFIGURATION_FILE
					+ " expected in conf folder.");
		}
	}

	// Returns true when the configuration file is missing
	private boolean checkForHornetQConfigurationFileViaClassLoader() {
		// A null URL means the resource is not on the class path, which counts as missing.
		URL classLoadedConfigFile = getUrlToHornetQConfigFile();
		boolean found = false;

		if (classLoadedConfigFile != null) {
			// URL.getFile keeps percent-encoding, so a path containing a space as %20 may not
			// exist; the retry uses the decoded URI path.
			File configurationFile = new File(classLoadedConfigFile.getFile());
			if (!configurationFile.exists()) {
				try {
					configurationFile = new File(classLoadedConfigFile.toURI().getPath());
				} catch (Exception e) {
					// keeps the undecoded path, which counts as missing
				}
			}
			if (configurationFile.exists()) {
				found = true;
			}
		}
		return !found;
	}

	private URL getUrlToHornetQConfigFile() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return classLoader.getResource(HORNETQ_CONFIGURATION_FILE);
	}

	/**
	 * Once startup has succeeded, later calls return at once. While stat is disabled or startup
	 * fails, the flag stays false and every call tries again.
	 */
	public synchronized void initializeJmsConfiguration() {
		if (hornetqInitialized) {
			return;
		}
		configureAndStartJmsIfStatIsEnabled();
	}

	public synchronized void reloadJmsConfiguration() {
		// Runs even if nothing was started, and restarts only when stat is enabled at reload time.
		stopJMSServer();
		configureAndStartJmsIfStatIsEnabled();
	}

	private void configureAndStartJmsIfStatIsEnabled() {
		if (systemManager.isStatEnabled()) {
			configureAndStartHornetQ();
		}
	}

	private void configureAndStartHornetQ() {
		try {
			URL url = getUrlToHornetQConfigFile();
			// A missing config file gives a null URL and a NullPointerException here, which the
			// catch below logs.
			this.configuration = new FileConfiguration(url.toString());
			String statServerAddress = systemParameterCache.getSystemParameterValue("stat.upload.address.host",
					"localhost");
			String statServerPath = new URI(statServerAddress).getHost();
			if (statServerPath == null) {
				statServerPath = statServerAddress;
			}

			// Loads the file's settings, so the connector map read next is populated.
			configuration.start();

			// replace placeholder IP string with IP of Central Agent
			Map<String, TransportConfiguration> connectors = configuration.getConnectorConfigurations();
			// Throws NullPointerException if the file defines no "remote-connector"; the catch
			// then logs it and the server is not started.
			connectors.get("remote-connector").getParams().put("host", statServerPath);

			server = HornetQServers.newHornetQServer(configuration);
			server.start();

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("server-id", SERVER_ID);
			// The in-VM connector with server id "1" lets the client side reach the embedded
			// server inside this JVM.
			serverLocator = HornetQClient
					.createServerLocatorWithoutHA(new TransportConfiguration(InVMConnectorFactory.class.getName(), params));
			sessionFactory = serverLocator.createSessionFactory();
			// Set last, so any earlier failure leaves it false and the next send retries startup.
			hornetqInitialized = true;
		} catch (Exception e) {
			log.error("Initialization of HornetQ failed: ", e);
		}
	}

	private void createJMSQueue(String queueName) throws QException {
		ClientSessionFactory sessionFactory = null;
	    ClientSession session = null;
	    try {
	        sessionFactory = serverLocator.createSessionFactory();
	        session = sessionFactory.createSession(false, false, false);
	        // Creates a durable queue whose address and name are both queueName.
	        session.createQueue(queueName, queueName, true);
	    } catch (HornetQException e) {
	    	//Ignore exception that queue exists
	    	if (e.getMessage().contains("HQ119019")) {
	    		log.warn("Queue already exists: " + e.getMessage());
	    	}
	    } catch (Exception e) {
	    	throw new QException(e);
	    } finally {
	        // Close failures are ignored, including those from a session or factory that was never
	        // created.
	        try {
	            session.close();
	            sessionFactory.close();
	        } catch (Exception e1) {
	        	
	        }
	    }
	}
	
	public void stopJMSServer() {
		// Cleared first, so even if stopping fails the next send attempts a fresh start.
		hornetqInitialized = false;
		try {
			if (server != null) {
				server.stop();
				sessionFactory.close();
			}
            if (this.configuration != null) {
                // Deletes the server.lock file in the configured journal directory if it is still
                // there after the stop.
                File lockFile = new File(this.configuration.getJournalDirectory(), "server.lock");
                if (lockFile.exists()) {
                	lockFile.delete();
                }
            }
		} catch (Exception e) {
			log.error("Error occurred during JMS server stop operation. Message: {}", e.getMessage());
		}
	}

	public void destroy() {
		log.debug("Stopping AgentStatEventManager, container invoked the destroy() method");
		stopJMSServer();
	}

	public void addMessageToQueue(Map<String, String> msg, String queueName) throws QException {
		// Ensure the JMS server and session factory have been started
		initializeJmsConfiguration();

		ClientSession session = null;
		try {
			// If startup never succeeded the static factory is still null, and the resulting
			// NullPointerException is rethrown as QException below.
			session = sessionFactory.createSession();

			ClientProducer producer = session.createProducer(queueName);
			// Durable message; the body stays empty and all content travels as properties.
			ClientMessage message = session.createMessage(true);
						
			for (String key : msg.keySet()) {
				message.putStringProperty(key, msg.get(key));
			}
			// The same random UUID is written under HornetQ's duplicate-detection header and under
			// "_AMQ_DUPL_ID".
			String uuid = UUID.randomUUID().toString();
			message.putStringProperty(Message.HDR_DUPLICATE_DETECTION_ID.toString(), uuid);
			message.putStringProperty("_AMQ_DUPL_ID", uuid);			
			// Stamps the message format version from StatJMSConstants on every message.
			message.putIntProperty("messageVersion", StatJMSConstants.CURRENT_MESSAGE_VERSION);
			producer.send(message);
		} catch (HornetQException e) {
			log.warn("JMS error sending event" + e.getMessage());
			throw new QException(e);
		} catch (Exception e) {
			throw new QException(e);
		} finally {
			try {
				if(session != null){
					// The producer is not closed separately; closing the session ends it, and
					// close errors are ignored.
					session.close();					
				}
			} catch (Exception e1) {
			}
		}
	}

	public Map<String, String> pauseJmsQueue(String queueName) throws QException {
		return operateJmsQueue("PAUSE", queueName);
	}

	public Map<String, String> resumeJmsQueue(String queueName) throws QException {
		return operateJmsQueue("RESUME", queueName);
	}

	public Map<String, String> statusJmsQueue(String queueName) throws QException {
		return operateJmsQueue("STATUS", queueName);
	}

	/**
	 * An op other than the three handled ones leaves the result map empty.
	 */
	private Map<String, String> operateJmsQueue(String op, String queueName) throws QException {
		Map<String, String> result = new HashMap<>();

		try {
			MBeanServerConnection connection = ManagementFactory.getPlatformMBeanServer();

			SimpleString queueId = new SimpleString(queueName);
			ObjectName on = ObjectNameBuilder.DEFAULT.getQueueObjectName(queueId, queueId);

			// Central Agent needs to search for the MBean server
			if (PropertiesUtil.isCentralAgent()) {
				// Takes the first registered MBean server; if none exists, next() throws, and the
				// exception is rethrown as QException.
				connection = MBeanServerFactory.findMBeanServer(null).iterator().next();
			}

			// If queue has never been used and no data has ever been piped
			// through it the queue will not be registered.
			if (!connection.isRegistered(on)) {
				log.info("Unable to locate queue {} for operation {}, the queue has likely not been used yet.", queueName, op);
				// Callers get an empty map instead of an error for a queue that is not registered.
				return result;
			}

			QueueControl queueControl = MBeanServerInvocationHandler.newProxyInstance(connection, on, QueueControl.class,
					false);

			switch (op) {
				case "PAUSE":
					queueControl.pause();
					// Reports the state read back after pausing rather than assuming success.
					result.put("isPaused", String.valueOf(queueControl.isPaused()));
					break;
				case "RESUME":
					// Resumes only a paused queue, so resuming a running queue just reports its
					// state.
					if (queueControl.isPaused()) {
						queueControl.resume();
					}
					result.put("isPaused", String.valueOf(queueControl.isPaused()));
					break;
				case "STATUS":
					// Messages added and messages currently in the queue come from the broker's
					// own counters.
					result.put("TotalMessagesAdded", String.valueOf(queueControl.getMessagesAdded()));
					result.put("MessagesCurrentlyInQueue", String.valueOf(queueControl.getMessageCount()));
					result.put("QueueIsPaused", String.valueOf(queueControl.isPaused()));
			}
		} catch (Exception e) {
			throw new QException(e);
		}
		return result;
    }
	
	@Autowired
	public void setSystemManager(SystemManager systemManager) {
		this.systemManager = systemManager;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}
	
	/**
	 * Replaces the static locator and factory shared by every instance and leaves
	 * hornetqInitialized unchanged, so addMessageToQueue still runs its startup check first.
	 */
	AgentStatEventManagerBean(ServerLocator serverLocator, ClientSessionFactory sessionFactory) {
		AgentStatEventManagerBean.serverLocator = serverLocator;
		AgentStatEventManagerBean.sessionFactory = sessionFactory;
	}
	
}
