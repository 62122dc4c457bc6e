/*
 * Builds a client-side TLS SSLContext that trusts the certificates in a JKS truststore file named
 * at construction. getSSLContext loads the store through getTrustManagerFactory, which first
 * checks that the file exists and then initializes a TrustManagerFactory with the platform's
 * default algorithm. The context gets trust managers only, so the client presents no certificate
 * of its own. Any failure while building the context is rethrown wrapped in an Error.
 */
package com.raltarel.qp.common.websocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentClientSslContextFactory {

	private final static Logger log = LoggerFactory.getLogger(AgentClientSslContextFactory.class);

	private static final String PROTOCOL = "TLS";
	private static final String KEYSTORE_FORMAT = "JKS";
	private String trustStoreLocation;
	private String trustStorePassword;

	public AgentClientSslContextFactory(String trustStoreLocation, String trustStorePassword) {
		this.trustStoreLocation = trustStoreLocation;
		this.trustStorePassword = trustStorePassword;
	}

	public SSLContext getSSLContext() {
		try {
            // Client side
            TrustManagerFactory tmf = getTrustManagerFactory(trustStoreLocation, trustStorePassword);
            SSLContext clientContext = SSLContext.getInstance(PROTOCOL);
            // A null key manager array means no client certificate is offered, and a null
            // SecureRandom lets the provider pick its own source.
            clientContext.init(null, tmf.getTrustManagers(), null);
            return clientContext;

		} catch (Exception e) {
			// Error is unchecked and sits outside Exception, so a caller's catch (Exception) block
			// will not catch this failure.
			throw new Error("Failed to initialize the client-side SSLContext", e);
		}
	}

	private TrustManagerFactory getTrustManagerFactory(String trustStoreLocation, String trustStorePassword)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore trustStore = KeyStore.getInstance(KEYSTORE_FORMAT);
		File trustStoreFile = new File(trustStoreLocation);
		// The check runs before the stream is opened, so a missing path fails with
		// IllegalArgumentException carrying the canonical path rather than with
		// FileNotFoundException.
		validateFileExists(trustStoreFile);
		log.debug("Loading truststore from file [{}]", trustStoreFile.getCanonicalPath());
		try (InputStream stream = new FileInputStream(trustStoreFile)) {
			// A null password makes toCharArray throw NullPointerException, which getSSLContext
			// then wraps in an Error.
			trustStore.load(stream, trustStorePassword.toCharArray());
		}
		TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmFactory.init(trustStore);
		return tmFactory;
	}

	private void validateFileExists(File fileToCheck) throws IOException {
		if (!fileToCheck.exists()) {
			throw new IllegalArgumentException("Truststore file does not exist: " + fileToCheck.getCanonicalPath());
		}
	}
}
