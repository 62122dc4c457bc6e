/*
 * Builds a TLS SSLContext whose key managers come from a JKS key store found through the standard
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword system properties. getSSLContext loads
 * the file, initializes a key manager factory with the same password for the store and its keys,
 * and initializes the context. Trust managers and the random source are passed as null, so the
 * JSSE defaults apply. Any failure is logged and rethrown as E3670.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLContextFactory {

  private static final Logger log = LoggerFactory.getLogger(SSLContextFactory.class);

  public SSLContext getSSLContext() throws QException {
    try {
      KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
      SSLContext context = SSLContext.getInstance("TLS");
      // Null trust managers and SecureRandom make JSSE use its installed defaults for peer
      // verification and randomness.
      context.init(keyManagerFactory.getKeyManagers(), null, null);
      return context;
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.error("Unable to start SSL context for secure WebSocket server. Error: {}", e);
      } else {
        log.error("Unable to start SSL context for secure WebSocket server. Error: {}",
            e.getMessage());
      }

      throw new QException(QExceptionCode.E3670, e.getMessage());
    }
  }

  private KeyManagerFactory getKeyManagerFactory()
      throws QException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
      IOException, UnrecoverableKeyException {
    KeyStore keyStore = loadKeyStore();
    String keyStorePassword = getKeyStorePassword();
    return getKeyManagerFactory(keyStore, keyStorePassword);
  }

  /**
   * Protected so a subclass can change how key managers are built; the store password is also used
   * to recover each private key, so keys with a different password fail here.
   */
  protected KeyManagerFactory getKeyManagerFactory(KeyStore keyStore, String keyStorePassword)
      throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, QException {
    KeyManagerFactory keyManagerFactory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
    return keyManagerFactory;
  }

  private KeyStore loadKeyStore()
      throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    // Both values are read on each call, so changes to the system properties apply to the next
    // context built.
    String keyStoreLocation = getKeyStoreLocation();
    String keyStorePassword = getKeyStorePassword();
    return loadKeyStore(keyStoreLocation, keyStorePassword);
  }

  private KeyStore loadKeyStore(String keyStoreLocation, String keyStorePassword)
      throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    KeyStore existingKeyStore;
    existingKeyStore = KeyStore.getInstance(KeyStoreWrapper.KEY_STORE_TYPE_JKS);

    // The stream is closed after loading even when load throws.
    try (InputStream stream = new FileInputStream(new File(keyStoreLocation))) {
      existingKeyStore.load(stream, keyStorePassword.toCharArray());
    }
    return existingKeyStore;
  }

  private String getKeyStoreLocation() {
    return System.getProperty("javax.net.ssl.keyStore");
  }

  private String getKeyStorePassword() {
    return System.getProperty("javax.net.ssl.keyStorePassword");
  }

}
