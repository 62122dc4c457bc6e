/*
 * Loads configuration during Spring startup and serves it through static lookups.
 * processProperties resolves and trims every loaded value into a static Properties map, adds
 * agent.jta.platform, and hands that map back to Spring for placeholder substitution. agent.id,
 * agent.name and agent.ipAddress are computed lazily from JVM system properties and
 * ConfigurationUtil and cached in static fields. The one-argument getProperty throws until
 * processProperties has run, while the two-argument form returns its default.
 */
package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.core.util.ConfigurationUtil;
import com.raltarel.qp.exception.QRuntimeException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PropertiesUtil extends PropertyPlaceholderConfigurer {

	/**
	 * Hibernate JTA platform class names; the JBoss one is used whenever GlassFish is not
	 * detected.
	 */
	private static final String HIBERNATE_JTA_PLATFORM_JBOSS = "org.hibernate.service.jta.platform.internal.JBossAppServerJtaPlatform";
	private static final String HIBERNATE_JTA_PLATFORM_GLASSFISH = "org.hibernate.service.jta.platform.internal.SunOneJtaPlatform";

	private static final Logger log = LoggerFactory.getLogger(PropertiesUtil.class);

	private static String agentId = null;
    private static final Object agentIdLock = new Object();
	
	private static String agentName = null;
	private static final Object agentNameLock = new Object();

    private static String agentIp = null;

	/**
	 * Null until processProperties runs; each run replaces it with a fresh map rather than merging
	 * into the old one.
	 */
	private static Properties propertiesMap;

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) throws BeansException {

		propertiesMap = new Properties();
		
		// Needed by hibernate to know the JTA platform to use in order to access tx.
		propertiesMap.setProperty("agent.jta.platform", getHibernateTransactionJtaPlatform());
		
		for (String key : props.stringPropertyNames()) {
			// Mode 2 is Spring's system-properties-override mode, so a JVM system property with
			// the same key wins over the file value.
			String resolvedValue = resolvePlaceholder(key, props, 2);
			propertiesMap.setProperty(key, resolvedValue.trim());
			if(log.isDebugEnabled()){
				// Keep passwords out of the log
				String loggedValue = key.toLowerCase().contains("password") ? "******" : resolvedValue.trim();
				log.debug("Configuration parameter [{}={}]", key, loggedValue);
			}
		}
		// Spring substitutes bean placeholders from this map rather than the raw props, so beans
		// see the trimmed values and agent.jta.platform.
		super.processProperties(beanFactory, propertiesMap);
	}

	/**
	 * @return agent identifier.
	 */
    public static String getAgentId() {
    	if (agentId == null) {
    		synchronized (agentIdLock) {
        		// A system property agent.id takes precedence over ConfigurationUtil, although
        		// ConfigurationUtil.getAgentId() is still evaluated as the argument. A non-null
        		// result is cached for later calls.
        		agentId = System.getProperty("agent.id", ConfigurationUtil.getAgentId());
			}
    	}
        // A null result is not cached, so each later call tries again before throwing.
        if (agentId == null) {
            throw new QRuntimeException("Could not determine agent id. No network interface detected and parameter 'agent.id'=<id>' not set in either agent.conf file nor as system parameter (-Dagent.id=<id>");
        }
        return agentId;
    }

    public static String getAgentName() {
		// For the central agent, whose id is "central", the name is fixed and no system property
		// is consulted; the call still fails if the agent id cannot be determined.
		if (isCentralAgent()) {
			return "Central Queue Agent";
		}
		else {
			if (agentName == null) {
				synchronized (agentNameLock) {
					agentName = System.getProperty("agent.name", ConfigurationUtil.getAgentName());
				}
			}
			if (agentName == null) {
				throw new QRuntimeException("Could not determine agent name. No network interface detected and parameter 'agent.name'=<id>' not set in either agent.conf file nor as system parameter (-Dagent.name=<id>");
			}
			return agentName;
		}
	}

	public static final boolean isCentralAgent() {
		return "central".equals(getAgentId());
	}

	public static String getProperty(String name) {
		// These four names come from their getters rather than the loaded map, so they do not need
		// Spring initialisation; agent.jta.platform is recomputed on each call.
		switch (name) {
			case "agent.id":
				return getAgentId();
			case "agent.name":
				return getAgentName();
			case "agent.ipAddress":
				return getAgentHostAddress();
			case "agent.jta.platform":
				return getHibernateTransactionJtaPlatform();
			default:
				if (propertiesMap != null) {
					// Once the map exists, an unknown name returns null.
					return propertiesMap.getProperty(name);
				} else {
					throw new QRuntimeException("Could not get property [" + name + "] from PropertiesUtil, Property has not been initialized");
				}
		}
	}
	
	protected static String getHibernateTransactionJtaPlatform(){
		if(isGlassfish()){
			//Sun One JTA platform (GlassFish)
			return HIBERNATE_JTA_PLATFORM_GLASSFISH;
		}
		//JBoss JTA platform
		return HIBERNATE_JTA_PLATFORM_JBOSS;
	}

	protected static boolean isGlassfish(){
		// GlassFish is detected by a non-empty com.sun.aas.instanceRoot system property; every
		// other server gets the JBoss platform.
		String value = System.getProperty("com.sun.aas.instanceRoot");
		return value!=null && !value.isEmpty();
	}

    private static String getAgentHostAddress() {
        if (agentIp == null) {
            String setHostAddress = System.getProperty("agent.ipAddress");
            agentIp = ConfigurationUtil.getAgentIpAddress(setHostAddress);
            if (agentIp == null) {
                log.error("System parameter agent.ipAddress is invalid. Falling back to 127.0.0.1");
                agentIp = "127.0.0.1";
            }
        }
        return agentIp;
    }

    /**
     * Looks only in the loaded map, so computed names such as agent.id are found only if the file
     * defines them; this form never throws.
     */
    public static String getProperty(String name, String defaultValue) {
        if (propertiesMap != null) {
            String property = propertiesMap.getProperty(name);
            if (property != null) {
                return property;
            }
        }
        return defaultValue;
    }
}
