/*
 * Reads the key entries of a KeyStore into KeyAndCertificateChain objects and checks that exactly
 * one such entry exists. The password comes from the javax.net.ssl.keyStorePassword system
 * property unless the caller passes one. isKeyStoreValid combines loading through
 * FileKeyStoreWrapper, listing the keys and the count check into one boolean.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtil {

    private static final Logger log = LoggerFactory.getLogger(KeyStoreUtil.class);


    public List<KeyAndCertificateChain> getServerKeys(KeyStore keyStore) throws
            KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {


        return getServerKeys(keyStore, getKeyStorePassword());

    }


    /**
     * returns list of (server)keyentry, keychain and certificatechain of
     * keystore.
     */
    public List<KeyAndCertificateChain> getServerKeys(KeyStore keyStore, char[] encryptionKey) throws
            KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

        // Only entries for which isKeyEntry is true are collected, so certificate-only entries are
        // skipped. Every key is recovered with the same password, and getKey throws
        // UnrecoverableKeyException when it cannot be recovered with it.
        Enumeration<String> aliasEnum = keyStore.aliases();
        List<KeyAndCertificateChain> keyList = new ArrayList<>();

        while (aliasEnum.hasMoreElements()) {
            String alias = aliasEnum.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                Key serverKey = keyStore.getKey(alias, encryptionKey);
                Certificate[] certificateChain = keyStore.getCertificateChain(alias);

                KeyAndCertificateChain keyAndCertificateChain =
                        new KeyAndCertificateChain(alias, serverKey, certificateChain);

                keyList.add(keyAndCertificateChain);
            }
        }

        return keyList;
    }





    public char[] getKeyStorePassword() {
        // When the property is not set, System.getProperty returns null and toCharArray throws a
        // NullPointerException; the trust store variant below behaves the same way.
        return System.getProperty(KeyStoreConstants.SYSTEM_PARAMETER_KEY_STORE_PASSWORD).toCharArray();
    }



    public char[] getTrustStorePassword() {
        return System.getProperty(KeyStoreConstants.SYSTEM_PARAMETER_TRUST_STORE_PASSWORD).toCharArray();
    }


    public boolean isKeyStoreValid() {

        boolean isValid = false;

        try {
            FileKeyStoreWrapper fileKeyStore = new FileKeyStoreWrapper();
            List<KeyAndCertificateChain> serverKeys = getServerKeys(fileKeyStore.getKeyStore());
            // Any of the caught exceptions is logged and leaves isValid false, so callers see a
            // failed load the same way as a wrong key count.
            isValid = onlyOnePrivateKey(serverKeys);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | QException e) {
            log.error("Failed to get server keys {}", e.getMessage(), QException.getQPStackTrace(e));
        }

        return isValid;
    }

    private boolean onlyOnePrivateKey(List<KeyAndCertificateChain> serverKeys) {

        boolean isOnlyOneKeyInKeyStore = false;
        int numberOfKeysInKeyStore = serverKeys.size();

        // Zero keys returns false without logging; more than one returns false and logs the count
        // as a configuration error.
        if (numberOfKeysInKeyStore == 1) {
            isOnlyOneKeyInKeyStore = true;
        } else if (numberOfKeysInKeyStore > 1) {
            log.error("Number of keys in KeyStore {} exceed 1. This is a configuration error.", numberOfKeysInKeyStore);
        }

        return isOnlyOneKeyInKeyStore;
    }

    /**
     * This method throws QException if the given list does not hold exactly one server key.
     */
    public void onlyOnePrivateKeyExists(List<KeyAndCertificateChain> serverKeys) throws QException {

        // Unlike onlyOnePrivateKey, this reports the mismatch by throwing QException E14016 with
        // the actual count, e.g. "Server key count is not 1: 2" for two keys.
        if (serverKeys.size() != 1) {
            throw new QException(QExceptionCode.E14016, new String[]{"Server key count is not 1: " + serverKeys.size()});
        }
    }
}
