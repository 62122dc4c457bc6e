/*
 * Rewrites the protocol and port inside URL-valued device parameters so they match how this agent
 * is reached. A parameter qualifies only when its name contains "url" in any case and its value
 * holds a "${" placeholder. A central agent takes protocol and port from the system parameter
 * cache, which must be injected through the setter first. A distributed agent reads its own
 * properties and chooses https and the https port only when https is enabled.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.xml.qagent.JiqlUnitParameterXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AgentConfiguration {

    private Logger log = LoggerFactory.getLogger(getClass());

    private SystemParameterCache systemParameterCache;
    
    /**
     * Fixed at construction; picks the central or distributed branch for every qualifying
     * parameter.
     */
    private final boolean isCentralAgent;
    
    public AgentConfiguration() {
        this(PropertiesUtil.isCentralAgent());
    }
    
    /**
     * Lets the central or distributed choice be given directly instead of read from properties.
     */
    AgentConfiguration(boolean isCentralAgent) {
        this.isCentralAgent = isCentralAgent;
    }
    
    public void adjustParameterUrlProtocolAndPort(JiqlUnitParameterXml deviceParameter) throws QException {
        if (isParameterWithURLThatNeedsHttpsAdjustments(deviceParameter)) {
            if (isCentralAgent) {
                updateURLProtocolAndPortForCentralAgent(deviceParameter);
            } else {
                updateURLProtocolAndPortForDistributedAgent(deviceParameter);
            }
        }
    }
    
    private void updateURLProtocolAndPortForCentralAgent(JiqlUnitParameterXml parameterXml) throws QException {
        // Both values come from the cache, so calling this before the setter has run throws
        // NullPointerException.
        String runtimeProtocol = systemParameterCache.getSystemParameterValue("agent.runtime.central.http.protocol");
        String runtimePort = systemParameterCache.getSystemParameterValue("agent.runtime.central.http.port");
        log.debug("Changing parameter [{}] for central agent to protocol [{}] and port [{}]", parameterXml.getName(), runtimeProtocol, runtimePort);
        replaceDeviceParameterUrlValues(parameterXml, runtimeProtocol, runtimePort);
    }
    
    private void updateURLProtocolAndPortForDistributedAgent(JiqlUnitParameterXml deviceParameter) {
        // Defaults to plain http on the property agent.http.port (18080 if unset); https replaces
        // both only when enabled.
        String protocol = "http";
        String port = getHttpPortForDistributedAgent();
        if (isHttpsEnabled()) {
            port = getHttpsPortForDistributedAgent();
            protocol = "https";
        }
        log.debug("Changing parameter [{}] for distributed agent to protocol [{}] and port [{}]", deviceParameter.getName(), protocol, port);
        replaceDeviceParameterUrlValues(deviceParameter, protocol, port);
    }
    
    String getHttpPortForDistributedAgent() {
        return PropertiesUtil.getProperty("agent.http.port", "18080");
    }
    String getHttpsPortForDistributedAgent() {
        return PropertiesUtil.getProperty("agent.https.port", "18443");
    }

    void replaceDeviceParameterUrlValues(JiqlUnitParameterXml parameterXml, String protocol, String port) {
        if (parameterXml != null) {
            String urlValue = parameterXml.getValue();
            urlValue = urlValue.replace("http://", protocol + "://");
            urlValue = urlValue.replace("${cfg:agent.http.port}", port);
            parameterXml.setValue(urlValue);
        }
    }
    
    private boolean isParameterWithURLThatNeedsHttpsAdjustments(JiqlUnitParameterXml parameterXml) {
        if (parameterXml != null) {
            String value = parameterXml.getValue();
            String name = parameterXml.getName();
            return valueContainsParametersThatNeedsReplacing(value) && nameContainsUrl(name);
        }
        return false;
    }
    
    private boolean valueContainsParametersThatNeedsReplacing(String value) {
        return value != null && value.contains("${");
    }
    
    private boolean nameContainsUrl(String name) {
        return name !=null && name.toLowerCase().contains("url");
    }
    
    /**
     * Boolean.parseBoolean accepts "true" in any case; any other value, including a missing
     * property, gives false.
     */
    boolean isHttpsEnabled() {
        String enabled = PropertiesUtil.getProperty("agent.https.enabled", Boolean.FALSE.toString());
        return Boolean.parseBoolean(enabled);
    }
    
    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

}
