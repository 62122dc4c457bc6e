/*
 * Resolves the application server's HTTP and HTTPS ports once per process and publishes them as
 * system properties. readConfigurationAndSetSystemParameters finds the server home from
 * jboss.home.dir and loads standalone-full.xml with XPath keys. It reads each socket-binding port,
 * falling back to 8080 or 8443, then sets central.http.port, central.https.port and
 * central.runtime.port. The single instance is built in the static block after global
 * interpolation lookups are registered, and get() returns it; a lock on that instance plus the
 * alreadyInitialized flag make repeat calls return early.
 */
package com.raltarel.qp.core.config;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.interpol.ConfigurationInterpolator;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppServerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AppServerConfiguration.class);

    private static AppServerConfiguration instance;

    /**
     * Set only at the very end of a successful run, so a run that throws, for example on an
     * invalid protocol, leaves it false and the next call starts over, after the port properties
     * have already been written.
     */
    private boolean alreadyInitialized = false;

    private File appServerDir;

    private String centralHttpPort;
    private String centralSecuredPort;

    protected AppServerConfiguration() {}

    public static AppServerConfiguration get() {
        return instance;
    }

    public void readConfigurationAndSetSystemParameters() {
        synchronized(this) {
            if (alreadyInitialized) {
                return;
            }
            // Requires the jboss.home.dir property, since new File(null) throws
            // NullPointerException before any fallback applies.
            File workDir = new File(System.getProperty("jboss.home.dir"));
            if (workDir.exists()) {
                appServerDir = workDir;
                log.info("Application server root: {}", appServerDir.getAbsolutePath());
                // serverConfig is null when the file is missing or unreadable; both port getters
                // then log and return their defaults.
                XMLConfiguration serverConfig = getApplicationServerConfiguration();
                centralHttpPort = getHttpPortFromConfiguration(serverConfig);
                centralSecuredPort = getSecuredPortFromConfiguration(serverConfig);
            } else {
                log.error(
                        "Unexpected path to application server: {}. Can not resolve ports from application server configuration. "
                                + "Will use default http/https ports.",
                        workDir.getAbsolutePath());
                centralHttpPort = Integer.toString(8080);
                centralSecuredPort = Integer.toString(8443);
            }
            log.info("http port: {}, https port: {}, protocol: {}", centralHttpPort, centralSecuredPort,
                    System.getProperty("central.http.protocol"));
            setSystemParameters();
            alreadyInitialized = true;
        }
    }

    private XMLConfiguration getApplicationServerConfiguration() {
        File configFile = getServerConfigurationFile();
        XMLConfiguration configuration = null;
        if (configFile.exists()) {
            try {
                configuration = new XMLConfiguration();
                // Disabling delimiter parsing keeps values that contain commas as single strings,
                // and the XPath engine lets keys take the socket-binding[@name='http']/@port form.
                configuration.setDelimiterParsingDisabled(true);
                configuration.setExpressionEngine(new XPathExpressionEngine());
                configuration.load(configFile);
            } catch (ConfigurationException e) {
                log.error("Failed to read from application server configuration. Error: " + e.getMessage(), e);
            }
        } else {
            log.error("Application server configuration file not found: {}", configFile.getAbsolutePath());
        }
        // Returns null on a missing file or a load error and never throws, so callers must handle
        // null.
        return configuration;
    }

    private File getServerConfigurationFile() {
        final String serverConfigurationPath = appServerDir.getAbsolutePath() + File.separator
                + "standalone" + File.separator + "configuration" + File.separator
                + "standalone-full.xml";
        return new File(serverConfigurationPath);
    }

    private String getHttpPortFromConfiguration(XMLConfiguration appServerConfig) {
        final String defaultHttpPort = Integer.toString(8080);
        if (appServerConfig == null) {
            log.error("No application server configuration found. Using default http port: {}",
                    defaultHttpPort);
            return defaultHttpPort;
        }
        return getPortValueFromConfiguration(appServerConfig,
                "socket-binding-group/socket-binding[@name='http']/@port", defaultHttpPort);
    }

    private String getSecuredPortFromConfiguration(XMLConfiguration appServerConfig) {
        final String defaultHttpsPort = Integer.toString(8443);
        if (appServerConfig == null) {
            log.error("No application server configuration found. Using default https port: {}",
                    defaultHttpsPort);
            return defaultHttpsPort;
        }
        return getPortValueFromConfiguration(appServerConfig,
                "socket-binding-group/socket-binding[@name='https']/@port", defaultHttpsPort);
    }

    private String getPortValueFromConfiguration(XMLConfiguration serverConfig, final String configXPath,
            final String defaultPort) {
        // A missing key gives null, which trim keeps as null and parseInt rejects with
        // NumberFormatException, so absent and non-numeric ports both fall back; the parse round
        // trip also normalises, e.g. " 08080" becomes "8080".
        String portValue = StringUtils.trim(serverConfig.getString(configXPath));
        try {
            return Integer.toString(Integer.parseInt(portValue));
        } catch (NumberFormatException e) {
            log.error("Could not determine port value. Error: " + e.getMessage(), e);
        }
        return defaultPort;
    }

    private void setSystemParameters() {
        System.setProperty("central.http.port", centralHttpPort);
        System.setProperty("central.https.port", centralSecuredPort);
        setRuntimePort(StringUtils.trim(System.getProperty("central.http.protocol")));
    }

    private void setRuntimePort(String protocol) {
        String cleanedProtocol = StringUtils.trim(protocol);
        // Throws IllegalArgumentException for null, empty or other values, and it propagates out
        // of readConfigurationAndSetSystemParameters.
        validateProtocol(cleanedProtocol);
        String chosenPort;
        // Any case of "http" picks the HTTP port, and everything else that reaches here is a
        // validated "https" and picks the secured port; with protocol "HTTPS" and ports 8080/8443,
        // central.runtime.port becomes 8443.
        if (cleanedProtocol.equalsIgnoreCase("http")) {
            chosenPort = centralHttpPort;
        } else {
            chosenPort = centralSecuredPort;
        }
        System.setProperty("central.runtime.port", chosenPort);
        log.debug("central.runtime.port set to [{}]", chosenPort);
    }

    private void validateProtocol(String protocol) {
        if (!isValidProtocol(protocol)) {
            throw new IllegalArgumentException("Protocol [" + protocol + "] is invalid. Must be http or https");
        }
    }

    private boolean isValidProtocol(String protocol) {
        return !StringUtils.isEmpty(protocol)
                && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"));
    }

    static {
        // These lookups resolve ${jboss.http.port:8080}-style placeholders in the server file: the
        // interpolator passes the text after the prefix, here 8080, and returning it unchanged
        // yields the placeholder's default port.
        StrLookup portLookup = new StrLookup() {
            @Override
            public String lookup(String key) {
                return key;
            }
        };
        ConfigurationInterpolator.registerGlobalLookup("jboss.http.port", portLookup);
        ConfigurationInterpolator.registerGlobalLookup("jboss.https.port", portLookup);
        // Created after the lookups are registered, so get() never returns null once the class is
        // loaded.
        instance = new AppServerConfiguration();
    }

}
