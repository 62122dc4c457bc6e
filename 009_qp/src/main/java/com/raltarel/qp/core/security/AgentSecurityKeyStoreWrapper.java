/*
 * Wraps a JKS keystore held as a byte array for agents. The constructor builds an empty in-memory
 * store when given null, or loads the supplied bytes otherwise, and uses one fixed built-in
 * password both times. The result sits in the inherited keyStore field, and addNewKeyPair writes
 * private key entries into it under that same password. Nothing here writes the store back out.
 * Load or create failures surface as QException E14001, and failures while adding an entry surface
 * as E14002.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This Keystore implementation will create and handle keystores used by agents.
 */
public class AgentSecurityKeyStoreWrapper extends KeyStoreWrapper {
    private static final Logger log = LoggerFactory.getLogger(AgentSecurityKeyStoreWrapper.class);
    /**
     * One fixed password protects both the keystore and every key entry added here; getPassword
     * returns it.
     */
    private static final String SECRET_AGENT_ENCRYPTION_KEY = "tiegnahc";

    /**
     * Only null selects a new empty store; any non-null array, even an empty one, is handed to the
     * JKS loader.
     */
    public AgentSecurityKeyStoreWrapper(byte[] keyStore) throws QException {
        loadAndCreateKeyStoreIfNeeded(keyStore);
    }
    private void loadAndCreateKeyStoreIfNeeded(byte[] keyStore) throws QException {
        try {
            if (keyStoreDoesNotExist(keyStore)) {
                createEmptyKeyStore();
            } else {
                loadExistingKeyStore(keyStore);
            }
        } catch (Exception e) {
            log.trace(QExceptionCode.E14001.getMessageForLogging(), e.getMessage(), e);
            throw new QException(QExceptionCode.E14001, new String[]{e.getMessage()});
        }
    }
    private void createEmptyKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        log.debug("Creating new KeyStore for");

        keyStore = KeyStore.getInstance("JKS");
        // Loading from a null stream initialises an empty store, so the password is not checked
        // against anything here.
        keyStore.load(null, getPassword().toCharArray());
    }

    public void addNewKeyPair(KeyPairWrapper certificate) throws QException {
        // The base-class alias check runs first, so when it throws nothing is written to the
        // store.
        validateThatKeyEntryDoesNotExist(keyStore, certificate.getAlias());
        addNewCertificateToKeyStore(keyStore, certificate);
    }

    private void addNewCertificateToKeyStore(KeyStore keyStore, KeyPairWrapper certificate) throws QException {
        try {
            // The private key is stored under the keystore's own password, so anyone reading it
            // back must use getPassword; only KeyStoreException is mapped to E14002.
            keyStore.setKeyEntry(certificate.getAlias(), certificate.getKeyPair().getPrivateKey(), getPassword().toCharArray(), certificate.getX509CertificateChain());
        } catch (KeyStoreException e) {
            log.trace(QExceptionCode.E14002.getMessageForLogging(), e.getMessage(), e);
            throw new QException(QExceptionCode.E14002, new String[]{e.getMessage()});
        }
    }

    private boolean keyStoreDoesNotExist(byte[] keyStore) {
        return keyStore == null;
    }

    private void loadExistingKeyStore(byte[] keyStore) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore existingKeyStore = KeyStore.getInstance("JKS");
        // The field is assigned only after a successful load, so a failed load never leaves a
        // half-loaded store in it.
        try (InputStream stream = new ByteArrayInputStream(keyStore)) {
            existingKeyStore.load(stream, getPassword().toCharArray());
        }
        this.keyStore = existingKeyStore;
    }
    @Override
    String getPassword() {
        return SECRET_AGENT_ENCRYPTION_KEY;
    }
}
