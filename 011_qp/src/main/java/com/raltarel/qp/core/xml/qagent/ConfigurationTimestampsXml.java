package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.agent.ConfigurationGroup;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element for storing time stamps per configuration group.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "timestamps" })
@XmlRootElement(name = "configurationTimestamps")
public class ConfigurationTimestampsXml {
    /**
     * Configuration group for timestamps. The key is the configuration group for the timestamp. 
     */
    @XmlElement(name = "timestamps", required = true)
    private Map<ConfigurationGroup, String> timestamps;

    public Map<ConfigurationGroup, String> getTimestamps() {
        return timestamps;
    }

    // Stores the given map as is. Null is accepted, and a later add recreates the map.
    public void setTimestamps(Map<ConfigurationGroup, String> timestamps) {
        this.timestamps = timestamps;
    }

    // Creates the map on first use. A second call for the same group replaces its timestamp, so
    // each group keeps at most one.
    public void addConfigurationGroup(ConfigurationGroup configurationGroup, String timeStamp) {
        if (this.timestamps == null) {
            this.timestamps = new HashMap<ConfigurationGroup, String>();
        }
        
        this.timestamps.put(configurationGroup, timeStamp);
    }
    
    /**
     * Gets the timestamp for a particular configuration group.
     * @param configurationGroup the configuration group for which we want to get the timestamp. 
     * @return the timestamp for the configuration group, null if it has never been set.
     */
    public String getTimeStampForConfigurationGroup(ConfigurationGroup configurationGroup) {
        // Null covers both a map that was never created and a group with no entry, and callers
        // cannot tell the two apart.
        if (this.timestamps == null) {
            return null;
        }
        else {
            return this.timestamps.get(configurationGroup);
        }
    }
}
