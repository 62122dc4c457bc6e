/*
 * Reports facts about the running system: product name, version and release, the protocol, host
 * and port it is reached on, the licensed company name and a default language. Every value, the
 * port included, is a String set through a setter, so nothing is parsed or checked here.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SystemInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productName;
    private String productVersion;
    private String releaseName;
    private String protocol;
    private String host;
    /**
     * The port is kept as text, so callers who need a number must parse it. For example,
     * Integer.parseInt(getPort()) throws NumberFormatException on non-numeric text and also on
     * null.
     */
    private String port;
    private String licenseCompanyName;
    private String defaultLanguage;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public void setReleaseName(String releaseName) {
        this.releaseName = releaseName;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getLicenseCompanyName() {
        return licenseCompanyName;
    }

    public void setLicenseCompanyName(String licenseCompanyName) {
        this.licenseCompanyName = licenseCompanyName;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }
}
