package com.raltarel.qp.core.security;

/**
 * This class provides the system property names used for the KeyStore and TrustStore locations and passwords.
 */
public class KeyStoreConstants {


    /**
     * Standard JSSE system property names; KeyStoreUtil reads the keystore and truststore
     * passwords from them.
     */
    public static final String SYSTEM_PARAMETER_KEY_STORE_PASSWORD =
            "javax.net.ssl.keyStorePassword";
    public static final String SYSTEM_PARAMETER_TRUST_STORE_PASSWORD =
            "javax.net.ssl.trustStorePassword";
    public static final String SYSTEM_PARAMETER_KEY_STORE =
            "javax.net.ssl.keyStore";
    public static final String SYSTEM_PARAMETER_TRUST_STORE =
            "javax.net.ssl.trustStore";

}
