/*
 * Extends Spring's placeholder configurer so that every configuration property is resolved and
 * trimmed once. The result is kept in a static map that other code can read through static
 * getters. Those getters work only after Spring has called processProperties.
 */
package com.raltarel.qp.calendar.util;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PropertiesUtil extends PropertyPlaceholderConfigurer {

    private static final Logger log = LoggerFactory.getLogger(PropertiesUtil.class);

    /**
     * The map is static and null until processProperties runs; the getters depend on this state.
     */
    private static Properties propertiesMap;

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) throws BeansException {
        propertiesMap = new Properties();
        for (String key : props.stringPropertyNames()) {
            // Mode 2 is the configurer's override mode, so a JVM system property with the same
            // name takes precedence over the file value.
            String resolvedValue = resolvePlaceholder(key, props, 2);
            propertiesMap.setProperty(key, resolvedValue.trim());
            if (log.isDebugEnabled()) {
                log.debug("Configuration parameter [{}={}]", key, resolvedValue.trim());
            }
        }
        // The trimmed map, not the raw properties, is handed to Spring, so bean placeholders also
        // receive trimmed values.
        super.processProperties(beanFactory, propertiesMap);
    }

    public static String getProperty(String name) {
        if (propertiesMap != null) {
            return propertiesMap.getProperty(name);
        }
        // Fails loudly before initialization. A missing name after initialization returns null
        // instead.
        throw new RuntimeException("Could not get property [" + name + "] from PropertiesUtil, Property has not been initialized");
    }

    /**
     * Returns the default both before initialization and when the name is absent.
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
