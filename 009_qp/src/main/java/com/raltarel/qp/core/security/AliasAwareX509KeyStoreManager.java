/*
 * Builds a KeyManagerFactory that can present only one alias from a larger keystore.
 * getServerKeyManagerFactory first copies that alias's key and certificate chain into a new, empty
 * in-memory JKS store. It then initialises a factory of the platform default algorithm over that
 * copy, so the other entries of the source store are never offered. One password unlocks the
 * source key, protects the copied entry and protects the new store.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasAwareX509KeyStoreManager {

    private static final Logger log = LoggerFactory.getLogger(AliasAwareX509KeyStoreManager.class);
    private String alias;
    private char[] keyPassword;
    private KeyStore keyStore;

    public AliasAwareX509KeyStoreManager(KeyStore keyStore, String keyPassword, String alias) {
        this.alias = alias;
        this.keyStore = keyStore;
        // A null password string throws NullPointerException here; a char array is kept because
        // every KeyStore and KeyManagerFactory call below takes one.
        this.keyPassword = keyPassword.toCharArray();
    }

    public KeyManagerFactory getServerKeyManagerFactory() throws QException {
        try {
            KeyStore destinationKeyStore = getKeyStoreWithOnlyAliasAndCertificateChain();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(destinationKeyStore, keyPassword);
            return keyManagerFactory;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("Unable to generate Key manager factory. Error: {}", e);
            } else {
                log.error("Unable to generate Key manager factory. Error: {}", e.getMessage());
            }
            throw new QException(QExceptionCode.E3671, new String[]{e.getMessage()});
        }
    }


    public KeyStore getKeyStoreWithOnlyAliasAndCertificateChain() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IOException, CertificateException {
        // For an alias with no key entry, getKey and getCertificateChain return null, and those
        // nulls are passed on to setKeyEntry.
        Key serverKey = keyStore.getKey(alias, keyPassword);
        Certificate[] certificateChain  = keyStore.getCertificateChain(alias);
        KeyStore destinationKeyStore = getNewInMemoryKeyStore(keyPassword);
        destinationKeyStore.setKeyEntry(alias, serverKey, keyPassword, certificateChain);
        return destinationKeyStore;
    }

    private KeyStore getNewInMemoryKeyStore(char[] password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore inMemoryKeyStore = KeyStore.getInstance("JKS");
        // A null stream creates an empty store that lives only in memory; nothing is written to
        // disk.
        inMemoryKeyStore.load(null, password);
        return inMemoryKeyStore;
    }
}
