/*
 * Keeps a JKS keystore backed by a file. Each constructor first settles the file path and
 * password. It then either creates and saves an empty store when no file exists at that path, or
 * loads the existing file into the inherited keyStore field. The insert methods change the
 * in-memory store and at once rewrite the whole file, so the file tracks every successful insert.
 * The password chosen at construction protects the file and every key entry added here; failures
 * surface as QException E14001 for load or create, E14002 for key entries and E14027 for
 * certificate entries.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This Keystore implementation will create and handle keystores as files on disk. No in memory keystores are supported.
 */
public class FileKeyStoreWrapper extends KeyStoreWrapper {
    private static final Logger log = LoggerFactory.getLogger(FileKeyStoreWrapper.class);

    /**
     * Initial value of the password field, kept whenever no password is passed in or configured.
     */
    static final String FILE_KEY_STORE_DEFAULT_PASSWORD = "changeit";
    /**
     * Appended to QP_HOME to form the default keystore folder.
     */
    public static final String CONF_SECURITY_FOLDER = "/conf/security";

    private String keyStorePath;
    private String keyStorePassword = FILE_KEY_STORE_DEFAULT_PASSWORD;

    public FileKeyStoreWrapper(String keyStoreLocation, String keystoreName) throws QException {
        // The path is location, platform separator and name; for example, location /opt/qp and
        // name ks.jks give /opt/qp/ks.jks on Unix.
        keyStorePath = keyStoreLocation + File.separator + keystoreName;
        loadAndCreateKeyStoreIfNeeded();
    }

    /**
     * Path and then password must be set before loading, because both the existence check and the
     * load read these fields.
     */
    public FileKeyStoreWrapper() throws QException {
        loadKeyStorePathFromSystemProperties();
        loadKeyStorePasswordFromSystemProperties();
        loadAndCreateKeyStoreIfNeeded();
    }

    public FileKeyStoreWrapper(String keyStoreLocation, String keystoreName, String keyStorePassword) throws QException {
        keyStorePath = keyStoreLocation + File.separator + keystoreName;
        this.keyStorePassword = keyStorePassword;
        // The password is set before loading, so the file is opened with it and, if new, saved
        // with it.
        loadAndCreateKeyStoreIfNeeded();
    }

    private void loadKeyStorePathFromSystemProperties() {
        if (propertyExists("javax.net.ssl.keyStore")) {
            keyStorePath = getConfiguredKeyStorePath();
        } else {
            // Falls back to QP_HOME/conf/security/keystore.jks; if QP_HOME is unset, the path
            // begins with the text "null".
            keyStorePath = getDefaultKeyStorePath();
        }
    }

    private boolean propertyExists(String propertyName) {
        // An empty property value counts as absent, the same as an unset one.
        return StringUtils.isNotEmpty(System.getProperty(propertyName));
    }

    private String getDefaultKeyStorePath() {
        return System.getProperty("QP_HOME") + CONF_SECURITY_FOLDER + File.separator + "keystore.jks";
    }

    public static String getConfiguredKeyStorePath() {
        return System.getProperty("javax.net.ssl.keyStore");
    }

    public static String getConfiguredTrustStorePath() {
        return System.getProperty("javax.net.ssl.trustStore");
    }

    private void loadAndCreateKeyStoreIfNeeded() throws QException {
        try {
            // Only the file's existence is checked; an existing file that cannot be read or parsed
            // fails in the load and becomes E14001.
            if (keyStoreDoesNotExist()) {
                generateEmptyKeyStore();
            } else {
                loadExistingKeyStore();
            }
        } catch (Exception e) {
            log.trace(QExceptionCode.E14001.getMessageForLogging(), e.getMessage(), e);
            throw new QException(QExceptionCode.E14001, new String[]{e.getMessage()});
        }
    }

    private void loadKeyStorePasswordFromSystemProperties() {
        if (propertyExists("javax.net.ssl.keyStorePassword")) {
            keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        } else {
            // getPassword returns this same field, so without the property the password stays at
            // its initial default.
            keyStorePassword = getPassword();
        }
    }

    private void loadExistingKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore existingKeyStore = KeyStore.getInstance("JKS");
        try (InputStream stream = new FileInputStream(new File(keyStorePath))) {
            // JKS verifies the file's integrity with this password, so a wrong password makes the
            // load fail.
            existingKeyStore.load(stream, getPassword().toCharArray());
        }
        this.keyStore = existingKeyStore;
    }

    private boolean keyStoreDoesNotExist() {
        File keyStoreFile = new File(keyStorePath);
        return !keyStoreFile.exists();
    }

    void generateEmptyKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore emptyKeyStore = KeyStore.getInstance("JKS");
        emptyKeyStore.load(null, getPassword().toCharArray());
        // A first run leaves a file at the path; its parent folder must already exist, since
        // FileOutputStream does not create folders.
        try (FileOutputStream fos = new FileOutputStream(keyStorePath)) {
            emptyKeyStore.store(fos, getPassword().toCharArray());
        }
        keyStore = emptyKeyStore;
    }

    public void insertKeyEntryIntoKeystore(KeyPairWrapper certificate) throws QException {
        try {
            // The key entry is protected by the keystore password itself, not by a separate key
            // password.
            keyStore.setKeyEntry(certificate.getAlias(), certificate.getKeyPair().getPrivateKey(), keyStorePassword.toCharArray(), certificate.getX509CertificateChain());
            // If saving fails, the entry is still in the in-memory store even though an exception
            // is raised.
            saveStoreToDisk();
        } catch (Exception e) {
            handleException(e, QExceptionCode.E14002);
        }
    }

    public void insertCertificateEntryIntoTrustStore(String alias, Certificate certificate) throws QException {
        try {
            // An existing trusted-certificate entry with the same alias is replaced; an alias that
            // already holds a key entry makes KeyStore throw, which becomes E14027.
            keyStore.setCertificateEntry(alias, certificate);
            saveStoreToDisk();
        } catch (Exception e) {
            handleException(e, QExceptionCode.E14027);
        }
    }

    private void saveStoreToDisk() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        char[] keystorePassword = keyStorePassword.toCharArray();
        // Serialising to memory first means the file is opened for writing only after store
        // succeeds, so a failed serialisation leaves the existing file intact.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            keyStore.store(output, keystorePassword);
            try (FileOutputStream fOutput = new FileOutputStream(keyStorePath)) {
                fOutput.write(output.toByteArray());
            }
        }
    }

    /**
     * Always throws, so each caller's catch block ends here.
     */
    private void handleException(Exception e, QExceptionCode qExceptionCode) throws QException {
        log.trace(qExceptionCode.getMessageForLogging(), e.getMessage(), e);
        throw new QException(qExceptionCode, new String[]{e.getMessage()});
    }

    @Override
    String getPassword() {
        // Returns the mutable field, so it reflects whichever password the constructor settled on.
        return keyStorePassword;
    }
}
