/*
 * Keeps a JKS trust store file in step with the certificates in a set of PEM files, and copies the
 * certificate chains of a configured key store into trust stores. Each public operation checks
 * that the trust store file exists, loads it into memory, changes its entries, and writes the
 * whole store back with storeTrustStore. PEM imports and removals write only when something
 * changed. Entries created from PEM files get aliases built from the "agent_" prefix and the
 * cleaned PEM file name. Duplicate detection and removal look only at aliases with that prefix, so
 * other entries are left alone. Certificates are matched through hash sets, using Certificate
 * equality on the encoded form.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustStoreUpdater {

	private Logger log = LoggerFactory.getLogger(TrustStoreUpdater.class);

	public static final String PEM_FILE_EXTENSION = ".pem";

	/**
	 * Marks entries created from PEM files; isAliasGeneratedByAgent tests for it when finding
	 * existing and removable certificates.
	 */
	private static final String AGENT_ALIAS_PREFIX = "agent_";
	private static final String ALIAS_SEPARATOR = "_";
	/**
	 * Supplies the trust store password used by addCertificateToTrustStore and by the key store
	 * copy path; the PEM methods take their password from the caller instead.
	 */
	private KeyStoreUtil keyStoreUtil = new KeyStoreUtil();

	/**
	 * Loads the store once and imports every PEM file into that same in-memory copy, returning all
	 * new aliases in file order. A file that fails is logged and skipped while the others go on.
	 * The store is written once at the end.
	 */
	public List<String> importCertificatesFromPemFiles(File trustStoreFile, String trustStorePassword, List<File> pemFiles) throws QException {
		validateTrustStoreFile(trustStoreFile);

		KeyStore targetTrustStore = loadTrustStore(trustStoreFile, trustStorePassword);
		List<String> totalAddedAliases = new ArrayList<>();

		for (File pemFile : pemFiles) {
			try {
				List<String> newAliases = importMissingPemFileCertificates(pemFile, targetTrustStore);
				totalAddedAliases.addAll(newAliases);
			} catch (Exception e) {
				log.error("Error occurred during import of certificate file [{}]. This file will be ignored. Error: {}", pemFile.getName(),
						e.getMessage());
				log.debug("Stack trace for error: " + e.getMessage(), e);
			}
		}
		// When nothing was added, the file on disk is not rewritten.
		if (totalAddedAliases.size() > 0) {
			storeTrustStore(targetTrustStore, trustStoreFile, trustStorePassword.toCharArray());
		}
		return totalAddedAliases;
	}

	/**
	 * Wraps removeMissingCertificatesFromTrustStore and also catches failures from validation and
	 * loading, so callers always get a list, empty on error.
	 */
	public List<String> removeCertificatesAddedByDaemonThatNoLongerExistsInPermfiles(File trustStoreFile, String trustStorePassword,
			List<File> pemFiles) throws QException {
		List<String> removedAliases = new ArrayList<>();
		try {
			removedAliases = removeMissingCertificatesFromTrustStore(trustStoreFile, trustStorePassword, pemFiles);
		} catch (Exception e) {
			log.error("Error occurred when processing removed certificates. Error: {}", e.getMessage());
			log.debug("Stack trace for error: " + e.getMessage(), e);
		}
		return removedAliases;
	}

	/**
	 * Removes agent-alias certificates that appear in none of the PEM files. For example, if the
	 * store holds agent_a with X and agent_b with Y and the PEMs contain only X, agent_b is
	 * deleted and ["agent_b"] is returned. Any error inside the try returns an empty list, and
	 * deletions made in memory are then not written.
	 */
	public List<String> removeMissingCertificatesFromTrustStore(File trustStoreFile, String trustStorePassword, List<File> pemFiles) throws QException {
		validateTrustStoreFile(trustStoreFile);
		List<String> aliasesRemoved = new ArrayList<>();
		KeyStore targetTrustStore = loadTrustStore(trustStoreFile, trustStorePassword);
		try {
			// Every PEM file must parse; one unreadable file aborts the whole removal through the
			// catch, so nothing is deleted.
			Set<X509Certificate> certificatesFromPems = getCertificatesFromPem(pemFiles);
			// Keyed by certificate, so if two agent aliases hold an equal certificate only one
			// alias survives in the map, and only that alias can be deleted.
			Map<X509Certificate, String> aliasCertificateMap = getCertificatesFromAgentAliases(targetTrustStore);
			Set<X509Certificate> certificatesToRemove = new HashSet<>(aliasCertificateMap.keySet());
			certificatesToRemove.removeAll(certificatesFromPems);
			for (X509Certificate certificateToRemove : certificatesToRemove) {
				String certAlias = aliasCertificateMap.get(certificateToRemove);
				targetTrustStore.deleteEntry(certAlias);
				aliasesRemoved.add(certAlias);
				log.debug("Deleted trusted certificate alias [{}] from trust store", certAlias);
			}
			if (aliasesRemoved.size() > 0) {
				storeTrustStore(targetTrustStore, trustStoreFile, trustStorePassword.toCharArray());
			}
		} catch (Exception e) {
			log.debug("Error when attempting to remove superfluous certificates from trust store. Error: " + e.getMessage(), e);
			return new ArrayList<>();
		}
		return aliasesRemoved;
	}

	/**
	 * Only certificates held under agent aliases count as already present. A certificate stored
	 * under another alias is therefore added again under a new agent alias.
	 */
	private List<String> importMissingPemFileCertificates(File pemFile, KeyStore targetTrustStore) throws QException {
		List<String> addedAliases = new ArrayList<>();
		Set<X509Certificate> pemCertificates = getCertificatesFromPem(pemFile);
		Set<X509Certificate> existingCertificates = getAlreadyExistingCertificates(pemCertificates, targetTrustStore);
		Set<X509Certificate> certificatesToAdd = new HashSet<>(pemCertificates);
		certificatesToAdd.removeAll(existingCertificates);

		if (certificatesToAdd.size() == 0) {
			log.debug("Certificates from file [{}] already added", pemFile.getName());
		} else {
			List<String> newAliases = addCertificatesToTrustStore(certificatesToAdd, targetTrustStore, pemFile.getName());
			addedAliases.addAll(newAliases);
		}
		return addedAliases;
	}

	private Set<X509Certificate> getCertificatesFromPem(List<File> pemFiles) throws QException {
		Set<X509Certificate> certificates = new HashSet<X509Certificate>();
		for (File pem : pemFiles) {
			certificates.addAll(getCertificatesFromPem(pem));
		}
		return certificates;
	}

	/**
	 * Opens the file with loadPemStream, which reports a missing file as E1060, then parses every
	 * certificate in it.
	 */
	private Set<X509Certificate> getCertificatesFromPem(File pemFile) throws QException {
		FileInputStream pemStream = loadPemStream(pemFile);
		return getCertificatesFromPem(pemStream);
	}

	/**
	 * Returns the intersection of the PEM certificates with those held under agent aliases. A
	 * failure to read the store becomes E14031.
	 */
	private Set<X509Certificate> getAlreadyExistingCertificates(Set<X509Certificate> pemCertificates, KeyStore targetTrustStore) throws QException {
		Set<X509Certificate> alreadyExistingCertificates;
		alreadyExistingCertificates = new HashSet<>(pemCertificates);
		try {
			Map<X509Certificate, String> aliasCertificates = getCertificatesFromAgentAliases(targetTrustStore);
			alreadyExistingCertificates.retainAll(aliasCertificates.keySet());
		} catch (KeyStoreException e) {
			log.debug("Error when determining whether or not certificates already exist. Error: " + e.getMessage(), e);
			throw new QException(QExceptionCode.E14031, e.getMessage());
		}
		return alreadyExistingCertificates;
	}

	/**
	 * Reloads the store from the file on each call and sets the entry only in memory; the caller
	 * must pass the result to storeTrustStore. KeyStore replaces an existing trusted-certificate
	 * entry with the same alias. A failure to set it is logged, and the store is returned without
	 * the entry.
	 */
	public KeyStore addCertificateToTrustStore(X509Certificate certificateToAdd, String alias, File targetTrustStore) throws QException {
		validateTrustStoreFile(targetTrustStore);

		KeyStore trustStore = loadTrustStore(targetTrustStore, new String(keyStoreUtil.getTrustStorePassword()));
		try {
			trustStore.setCertificateEntry(alias, certificateToAdd);
		} catch (KeyStoreException e) {
			log.error("Error when attempting to add certificate [{}] from KeyStore for alias [{}]. Error: {}",
					certificateToAdd.getSubjectDN().toString(), alias, e.getMessage());
		}
		return trustStore;
	}

	/**
	 * Takes the alias set once, then grows it as entries are added. A failure on one certificate
	 * is logged and the rest continue. A failure to list aliases becomes E14028.
	 */
	private List<String> addCertificatesToTrustStore(Set<X509Certificate> certificatesToAdd, KeyStore targetTrustStore, String pemFileName) throws QException {
		List<String> addedAliases = new ArrayList();

		try {
			Set<String> existingAliases = getAliasSet(targetTrustStore.aliases());

			for (X509Certificate certificate : certificatesToAdd) {
				String newAliasName = generateAliasName(pemFileName, existingAliases);

				try {
					targetTrustStore.setCertificateEntry(newAliasName, certificate);
					// Recording the new alias makes generateAliasName pick the next free suffix
					// for the following certificate from the same file, e.g. agent_ca then
					// agent_ca_1.
					existingAliases.add(newAliasName);
					addedAliases.add(newAliasName);
					log.debug("Added certificate with subject [{}] for alias [{}] from file [{}]", certificate.getSubjectDN().toString(), newAliasName,
							pemFileName);
				} catch (KeyStoreException e) {
					log.error("Error when attempting to add certificate [{}] from file [{}] for alias [{}]. Error: {}", certificate.getSubjectDN().toString(),
							pemFileName, newAliasName, e.getMessage());
				}
			}
		} catch (KeyStoreException e) {
			log.debug("Error when attempting to add certificates to trust store. Error: " + e.getMessage(), e);
			throw new QException(QExceptionCode.E14028, e.getMessage());
		}
		return addedAliases;
	}

	/**
	 * Builds a certificate-to-alias map over agent-prefixed aliases only, casting each stored
	 * certificate to X509Certificate.
	 */
	private Map<X509Certificate, String> getCertificatesFromAgentAliases(KeyStore trustStore) throws KeyStoreException {
		Map<X509Certificate, String> certificateAliasMap = new HashMap();

		Enumeration<String> existingAliases = trustStore.aliases();
		while (existingAliases.hasMoreElements()) {
			String existingAlias = existingAliases.nextElement();
			if (isAliasGeneratedByAgent(existingAlias)) {
				Certificate certificate = trustStore.getCertificate(existingAlias);
				certificateAliasMap.put((X509Certificate) certificate, existingAlias);
			}
		}
		return certificateAliasMap;
	}

	/**
	 * Serializes to a byte buffer before opening the file, so a failure inside KeyStore.store
	 * happens before the file is touched. Every failure becomes E14029.
	 */
	public void storeTrustStore(KeyStore changedTrustStore, File trustStoreFile, final char[] storePassword) throws QException {
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			changedTrustStore.store(output, storePassword);
			try (FileOutputStream storeStream = new FileOutputStream(trustStoreFile)) {
				storeStream.write(output.toByteArray());
			}
		} catch (Exception e) {
			log.debug("Error when attempting to store trust store on disk. Error: " + e.getMessage(), e);
			throw new QException(QExceptionCode.E14029, e.getMessage());
		}
	}
	
	private FileInputStream loadPemStream(File pemFile) throws QException {
		FileInputStream pemStream;
		try {
			pemStream = new FileInputStream(pemFile);
		} catch (FileNotFoundException e) {
			// A missing PEM file uses the same code as a missing trust store, E1060, with the
			// absolute path.
			throw new QException(QExceptionCode.E1060, pemFile.getAbsolutePath());
		}
		return pemStream;
	}

	private Set<X509Certificate> getCertificatesFromPem(InputStream pemStream) throws QException {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(pemStream);
			return convertCertificates(certificates);
		} catch (CertificateException e) {
			log.debug("Failed to read certificates. Error: " + e.getMessage(), e);
			throw new QException(QExceptionCode.E14000, e.getMessage());
		}
	}

	private Set<X509Certificate> convertCertificates(Collection<? extends Certificate> certificates) {
		Set<X509Certificate> convertedCertificates = new HashSet<X509Certificate>();
		for (Certificate certificate : certificates) {
			convertedCertificates.add((X509Certificate) certificate);
		}
		return convertedCertificates;
	}

	private KeyStore loadTrustStore(File trustStoreFile, String trustStorePassword) throws QException {
		try {
			// The store type is fixed to JKS. A wrong password, corrupt content or unreadable file
			// all surface as E14031.
			KeyStore newStore = KeyStore.getInstance("JKS");
			newStore.load(new FileInputStream(trustStoreFile), trustStorePassword.toCharArray());
			return newStore;
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
			log.debug("Error when reading from trust store: " + e.getMessage(), e);
			throw new QException(QExceptionCode.E14031, e.getMessage());
		}
	}

	/**
	 * Checks only existence, not readability or format; loadTrustStore reports those problems.
	 */
	public void validateTrustStoreFile(File trustStoreFile) throws QException {
		if (!trustStoreFile.exists()) {
			log.debug("Trust store file does not exist: " + trustStoreFile.getAbsolutePath());
			throw new QException(QExceptionCode.E1060, trustStoreFile.getAbsolutePath());
		}
	}

	private Set<String> getAliasSet(Enumeration<String> aliases) {
		Set<String> aliasSet = new HashSet<>();
		while (aliases.hasMoreElements()) {
			aliasSet.add(aliases.nextElement());
		}
		return aliasSet;
	}

	/**
	 * Tries the base name, then adds "_1", "_2" and so on until the name is not in the set. For
	 * "My.Certs.PEM" with agent_my_certs taken, this yields agent_my_certs_1. The loop ends
	 * because the set is finite.
	 */
	private String generateAliasName(String pemFileName, Set<String> existingAliases) {
		int index = 0;
		String cleanedFileName = cleanPemFileName(pemFileName);
		while (true) {
			String aliasCandidate = AGENT_ALIAS_PREFIX + cleanedFileName + (index > 0 ? ALIAS_SEPARATOR + index : "");
			if (!existingAliases.contains(aliasCandidate)) {
				return aliasCandidate;
			}
			index++;
		}
	}

	/**
	 * Lowercasing happens before the extension check, so ".PEM" is stripped too. Remaining dots
	 * become underscores, e.g. " Root.CA.pem" gives "root_ca".
	 */
	private String cleanPemFileName(String pemFileName) {
		String cleanedName = pemFileName.trim().toLowerCase();

		if (cleanedName.endsWith(PEM_FILE_EXTENSION)) {
			cleanedName = cleanedName.substring(0, cleanedName.lastIndexOf('.'));
		}

		if (cleanedName.contains(".")) {
			cleanedName = cleanedName.replaceAll("\\.", "_");
		}
		return cleanedName;
	}

	/***
	 * Adds the public keys of the configured keystore to the configured JKS's truststore.
	 * 
	 * @throws QException
	 */
	public void updateConfiguredTrustStoreWithPublicKeysFromConfiguredKeyStore() throws QException {
		// The target path comes from FileKeyStoreWrapper's configured trust store setting.
		File targetTrustStore = new File(FileKeyStoreWrapper.getConfiguredTrustStorePath());
		updateTrustStoreWithPublicKeysFromConfiguredKeyStore(targetTrustStore);
	}

	public void updateTrustStoreInSynchronizedRemoteUpgradeProfile() throws QException {
		String mediaProfileTrustStoreFile = getPathToSynchronizedRemoteUpgradeProfile();
		File destFile = new File(mediaProfileTrustStoreFile);
		updateTrustStoreWithPublicKeysFromConfiguredKeyStore(destFile);
	}

	private String getPathToSynchronizedRemoteUpgradeProfile() {
		// If AGENT_HOME is unset, System.getProperty returns null and the path begins with the
		// text "null".
		return System.getProperty("AGENT_HOME") + "/media/webapp/agent/conf/security/truststore.jks";
	}

	/**
	 * Does nothing when the target file is missing, unlike the PEM methods, which throw E1060.
	 * Each certificate in a key store alias's chain is stored under that alias plus "_1", "_2" and
	 * so on in chain order, replacing entries with those names.
	 */
	private void updateTrustStoreWithPublicKeysFromConfiguredKeyStore(File targetTrustStore) throws QException {
		if (targetTrustStore.exists()) {
			FileKeyStoreWrapper fileKeyStore = new FileKeyStoreWrapper();
			List<String> aliases = fileKeyStore.getAliases();
			for (String alias : aliases) {
				KeyPairWrapper certificate = fileKeyStore.getCertificate(alias);
				X509Certificate[] x509CertificateChain = certificate.getX509CertificateChain();
				int suffix = 1;
				for (X509Certificate x509Certificate : x509CertificateChain) {
					// addCertificateToTrustStore reloads from disk, so each addition must be
					// stored before the next one or the earlier entry would be lost; the file is
					// rewritten once per certificate.
					KeyStore changedTrustStore = addCertificateToTrustStore(x509Certificate, alias + "_" + suffix, targetTrustStore);
					storeTrustStore(changedTrustStore, targetTrustStore, keyStoreUtil.getTrustStorePassword());
					suffix++;
				}
			}
		}
	}

	/**
	 * The match is case-sensitive and checks only the start of the alias.
	 */
	private boolean isAliasGeneratedByAgent(String alias) {
		return alias.startsWith(AGENT_ALIAS_PREFIX);
	}
}
