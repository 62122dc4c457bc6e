/*
 * Specialises SSLContextFactory by overriding getKeyManagerFactory, so the resulting key managers
 * see only one alias: the keystore and password go to AliasAwareX509KeyStoreManager, which copies
 * just that alias into a fresh store.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;

public class AliasAwareSSLContextFactory extends SSLContextFactory {

    /**
     * Alias whose key entry is exposed; it is fixed at construction.
     */
    private String aliasName;

    public AliasAwareSSLContextFactory(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    protected KeyManagerFactory getKeyManagerFactory(KeyStore keyStore, String keyStorePassword) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, QException {
        AliasAwareX509KeyStoreManager aliasAwareX509KeyStoreManager = new AliasAwareX509KeyStoreManager(keyStore, keyStorePassword, aliasName);
        return aliasAwareX509KeyStoreManager.getServerKeyManagerFactory();
    }
}
