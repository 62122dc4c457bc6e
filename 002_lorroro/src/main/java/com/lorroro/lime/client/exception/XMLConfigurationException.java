/*
 * Unchecked, because it extends RuntimeException. readLicenseFile declares it, and setOfflineMode
 * catches it from writeInfo and rethrows it as InternalLimeError. It offers the four standard
 * constructors.
 */
package com.lorroro.lime.client.exception;

public class XMLConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 3684426446778845713L;

    public XMLConfigurationException() {
        super();
    }

    public XMLConfigurationException(String message) {
        super(message);
    }

    public XMLConfigurationException(Throwable cause) {
        super(cause);
    }

    public XMLConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
