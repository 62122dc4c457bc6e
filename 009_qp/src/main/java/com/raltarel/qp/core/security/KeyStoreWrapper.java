/*
 * Wraps a java.security.KeyStore held in the keyStore field and provides alias listing,
 * certificate lookup, serialization, CSR creation, CSR-response import and PKCS12 key import on
 * it. The field is never assigned here, so a subclass must set it before any method is called.
 * Reads of private keys and writes of key entries use the subclass's getPassword() both as the
 * store password and as each entry's key password. A typical cycle is
 * generateCertificateSigningRequest for an existing key alias, then
 * importCertificateSignerResponse with the signer's reply, which parses, orders and checks the
 * certificates before replacing that alias's chain. Changes stay in the in-memory store until
 * getKeyStoreAsByteArray serializes it, and checked JCA exceptions are logged and rethrown as
 * QException with a code for each kind of failure.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.util.CollectionUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KeyStoreWrapper extends PasswordProtection {

  private static final Logger log = LoggerFactory.getLogger(KeyStoreWrapper.class);
  static final String DEFAULT_KEY_STORE_NAME = "keystore.jks";
  public static final String DEFAULT_TRUST_STORE_NAME = "truststore.jks";
  /**
   * Type used by SSLContextFactory to load its key store file.
   */
  static final String KEY_STORE_TYPE_JKS = "JKS";
  /**
   * Type of the temporary store that addPregeneratedKey loads an imported key pair into.
   */
  private static final String KEY_STORE_TYPE_PKCS12 = "pkcs12";

  /**
   * Shared by every method here, and never null-checked, so a call before a subclass sets it fails
   * with a NullPointerException that the catch-all methods turn into a QException.
   */
  KeyStore keyStore;

  public KeyStore getKeyStore() {
    return keyStore;
  }

  /**
   * Any failure, including an uninitialized store, becomes E14005 with the cause's message.
   */
  public List<String> getAliases() throws QException {
    try {
      Enumeration<String> keyStoreAliases = keyStore.aliases();
      return filterAliasesToOnlyShowKeyEntries(keyStoreAliases);
    } catch (Exception e) {
      log.trace(QExceptionCode.E14005.getMessageForLogging(), e.getMessage(), e);
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  /**
   * Keeps only key entries, so trusted-certificate-only aliases never appear; for example, aliases
   * "a" (key) and "ca" (trusted cert) yield ["a"].
   */
  private List<String> filterAliasesToOnlyShowKeyEntries(Enumeration<String> keyStoreAliases)
      throws KeyStoreException {
    List<String> aliases = new ArrayList<String>();
    while (keyStoreAliases.hasMoreElements()) {
      String alias = keyStoreAliases.nextElement();
      if (keyStore.isKeyEntry(alias)) {
        aliases.add(alias);
      }
    }
    return aliases;
  }

  /**
   * Returns null, not an exception, when the alias is absent or its certificate is not X.509.
   */
  public KeyPairWrapper getCertificate(String aliasName) throws QException {
    try {
      return tryToGetCertificate(aliasName);
    } catch (Exception e) {
      log.trace(QExceptionCode.E14005.getMessageForLogging(), e.getMessage(), e);
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  private KeyPairWrapper tryToGetCertificate(String aliasName) throws KeyStoreException,
      UnrecoverableEntryException, NoSuchAlgorithmException, QException {
    if (aliasExistsInKeyStore(aliasName)) {
      Certificate certificateFromKeyStore = keyStore.getCertificate(aliasName);
      return convertCertificate(aliasName, certificateFromKeyStore);
    }
    return null;
  }

  private boolean aliasExistsInKeyStore(String aliasName) throws KeyStoreException {
    return keyStore.containsAlias(aliasName);
  }

  /**
   * Wraps only X.509 certificates; any other certificate type gives null.
   */
  private KeyPairWrapper convertCertificate(String aliasName, Certificate certificateFromKeyStore)
      throws QException {
    if (isX509Certificate(certificateFromKeyStore)) {
      X509Certificate x509Certificate = (X509Certificate) certificateFromKeyStore;
      return new KeyPairWrapper(aliasName, x509Certificate);
    }
    return null;
  }

  private boolean isX509Certificate(Certificate certificateFromKeyStore) {
    return certificateFromKeyStore instanceof X509Certificate;
  }

  /**
   * Serializes the whole store protected with getPassword(); fails with E14001 if the store is not
   * loaded.
   */
  public byte[] getKeyStoreAsByteArray() throws QException {
    try (ByteArrayOutputStream keyStoreBytes = new ByteArrayOutputStream()) {
      keyStore.store(keyStoreBytes, getPassword().toCharArray());
      return keyStoreBytes.toByteArray();
    } catch (Exception e) {
      log.trace(QExceptionCode.E14001.getMessageForLogging(), e.getMessage(), e);
      throw new QException(QExceptionCode.E14001, e.getMessage());
    }
  }

  /**
   * Reads the key pair and the subject name from the alias's entry, then builds a PKCS#10 request
   * carrying that subject and public key, signed with the private key.
   */
  public byte[] generateCertificateSigningRequest(String alias) throws QException {

    KeyPair keyPair = tryToGetKeyPair(alias);
    String distinguishedName = tryToGetDistinguishedName(alias);
    return tryToGenerateCertificateSigningRequestForKey(keyPair, distinguishedName);

  }

  private byte[] tryToGenerateCertificateSigningRequestForKey(KeyPair keyPair, String distinguishedName)
      throws QException {
    try {
      return generateCertificateSigningRequestForKey(keyPair, distinguishedName);
    } catch (OperatorCreationException | IOException e) {
      log.debug("Error when generating CSR for " + distinguishedName, e);
      throw new QException(QExceptionCode.E14012, distinguishedName, e.getMessage());
    }
  }

  /**
   * The request reuses the certificate's subject name unchanged, so the issued certificate names
   * the same subject.
   */
  private byte[] generateCertificateSigningRequestForKey(KeyPair keyPair, String distinguishedName)
      throws OperatorCreationException, IOException, QException {
    PrivateKey privateKey = keyPair.getPrivate();
    PublicKey publicKey = keyPair.getPublic();
    String algorithm = "SHA256withRSA";
    // Selects the Bouncy Castle provider by name; it must be registered with the JCA, otherwise
    // build fails with OperatorCreationException, which becomes E14012.
    String provider = "BC";
    X500Name x500Name = new X500Name(distinguishedName);
    PKCS10CertificationRequestBuilder pkcs10Builder =
        new JcaPKCS10CertificationRequestBuilder(x500Name, publicKey);
    ContentSigner contentSigner =
        new JcaContentSignerBuilder(algorithm).setProvider(provider).build(privateKey);
    PKCS10CertificationRequest request = pkcs10Builder.build(contentSigner);
    return serializeRequestToPEMFormat(request);
  }

  private byte[] serializeRequestToPEMFormat(PKCS10CertificationRequest request)
      throws IOException {

    try (StringWriter sw = new StringWriter(); JcaPEMWriter pemWriter = new JcaPEMWriter(sw)) {
      pemWriter.writeObject(request);
      pemWriter.flush();
      // PEM output is ASCII text, so these bytes are the printable "BEGIN CERTIFICATE REQUEST"
      // block.
      return sw.toString().getBytes();
    }
  }

  private KeyPair tryToGetKeyPair(String alias) throws QException {
    try {
      return getKeyPair(alias);
    } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
      log.debug("Unable to retrieve key pair from for alias {0}", new Object[]{alias}, e);
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  /**
   * The private key is recovered with getPassword(), so entries must share the store password; a
   * secret-key entry or other non-private key gives E14013.
   */
  private KeyPair getKeyPair(String alias)
      throws QException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    KeyStore keyStore = getKeyStore();
    Key key = keyStore.getKey(alias, getPassword().toCharArray());
    if (key instanceof PrivateKey) {
      Certificate cert = keyStore.getCertificate(alias);
      // The public half comes from the entry's certificate, since KeyStore holds no separate
      // public key.
      PublicKey publicKey = cert.getPublicKey();
      return new KeyPair(publicKey, (PrivateKey) key);
    } else {
      throw new QException(QExceptionCode.E14013, alias);
    }
  }

  private String tryToGetDistinguishedName(String alias) throws QException {
    try {
      return getDistinguishedName(alias);
    } catch (KeyStoreException e) {
      log.debug("Unable to retrieve distinguished name for alias {0}", new Object[]{alias}, e);
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  /**
   * Throws E14005 without a message when the alias has no X.509 certificate.
   */
  private String getDistinguishedName(String alias) throws QException, KeyStoreException {
    KeyStore keyStore = getKeyStore();
    Certificate cert = keyStore.getCertificate(alias);
    if (cert instanceof X509Certificate) {
      return ((X509Certificate) cert).getSubjectDN().getName();
    } else {
      throw new QException(QExceptionCode.E14005);
    }
  }


  /**
   * Steps run in this order so that nothing is written unless the alias exists, every stream
   * parses, the certificates form one chain, and the chain's first certificate carries the alias's
   * own public key.
   */
  public void importCertificateSignerResponse(String alias, List<InputStream> certStreams)
          throws QException {

    validateThatKeyEntryExists(keyStore, alias);

    List<X509Certificate> certificates = generateCertificates(certStreams);

    // After this line the list is the resolver's ordering, and the next step takes its first
    // element as the certificate issued for this alias.
    certificates = resolveCertificateChain(certificates);

    validateResponseWithRequestOrigin(alias, certificates.get(0), keyStore);

    storeCertificateChainForAlias(keyStore, alias, certificates);
  }

  private void validateThatKeyEntryExists(KeyStore keyStore, String alias) throws QException {
    if (keyStoreDoesNotContainAlias(keyStore, alias)) {
      throw new QException(QExceptionCode.E14009, alias);
    }
  }

  private boolean keyStoreDoesNotContainAlias(KeyStore keyStore, String alias) throws QException {
    return !keyStoreContainsAlias(keyStore, alias);
  }

  /**
   * Wraps store errors as E14005 after a warning; the full stack trace is logged only when debug
   * logging is on.
   */
  private boolean keyStoreContainsAlias(KeyStore keyStore, String alias) throws QException {
    boolean aliasFound = false;
    try {
      if (keyStore.containsAlias(alias)) {
        aliasFound = true;
      }
    } catch (KeyStoreException e) {
      if (log.isDebugEnabled()) {
        log.warn("Unable to find out if alias " + alias + " exists in key store", e);
      } else {
        log.warn("Unable to find out if alias {} exists in key store, error: {}", alias,
            e.getMessage());
      }
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
    return aliasFound;
  }

  /**
   * A null or empty list gives an empty result instead of failing.
   */
  private List<X509Certificate> generateCertificates(List<InputStream> streams) throws QException {
    List<X509Certificate> certificates = new ArrayList<>();
    if (!CollectionUtils.isEmpty(streams)) {
      for (InputStream certificateStream : streams) {
        certificates.add(generateCertificate(certificateStream));
      }
    }
    return certificates;
  }

  /**
   * Reads one certificate from the stream; a parse failure becomes E14006.
   */
  private X509Certificate generateCertificate(InputStream certificateStream) throws QException {
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      return (X509Certificate) certFactory.generateCertificate(certificateStream);
    } catch (CertificateException e) {
      log.debug("Failed when attempting to generate certificate from stream. Message: " + e.getMessage(), e);
      throw new QException(QExceptionCode.E14006, e.getMessage());
    }
  }

  /**
   * Duplicates are dropped through the set first, so sending the same certificate twice does not
   * count against the size check.
   */
  private List<X509Certificate> resolveCertificateChain(List<X509Certificate> certificates)
      throws QException {
    List<X509Certificate> unorderedCertificates = new ArrayList<>(certificates);
    CertificateChainResolver chainResolver = new CertificateChainResolver();
    Set<X509Certificate> filteredChain = new HashSet<>(unorderedCertificates);
    List<X509Certificate> resolvedChain = chainResolver.resolveChain(filteredChain);
    validateResolvedChain(resolvedChain, filteredChain);
    return resolvedChain;
  }

  /**
   * Fails with E14023 when the resolver returns a different number of certificates than the
   * distinct inputs; for example, three distinct certificates of which the resolver returns two
   * are rejected, so unrelated extras cannot be stored.
   */
  private void validateResolvedChain(
      List<X509Certificate> resolvedChain,
      Set<X509Certificate> filteredChain) throws QException {
    if (resolvedChain.size() != filteredChain.size()) {
      throw new QException(QExceptionCode.E14023);
    }
  }

  /**
   * The stored certificate is the one the CSR was made from, so its key is the reference.
   */
  private void validateResponseWithRequestOrigin(String alias, X509Certificate responseCertificate,
                                                 KeyStore keyStore) throws QException {
    try {
      Certificate requestCertificate = keyStore.getCertificate(alias);
      // Compares the response's public key with the public key of the stored certificate. This
      // passes only when both keys match, which ties the response to this alias. A mismatch gives
      // E14024.
      if (!Arrays.equals(requestCertificate.getPublicKey().getEncoded(),
          responseCertificate.getPublicKey().getEncoded())) {
        log.debug("CSR response public key does not match originating certificate. Response file does not belong to this alias");
        throw new QException(QExceptionCode.E14024, alias);
      }
    } catch (KeyStoreException e) {
      log.debug("Error when attempting to verify CSR response with originating request certificate: " + e.getMessage(), e);
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  /**
   * Replaces the whole entry: the existing private key is kept and rewritten with the given chain
   * under getPassword().
   */
  private void storeCertificateChainForAlias(KeyStore keyStore, String alias,
      List<X509Certificate> certificateChain) throws QException {
    try {
      KeyPair keyPair = tryToGetKeyPair(alias);
      // The chain passes through resolution and the size check here even when the caller has
      // already resolved it.
      List<X509Certificate> resolvedChain = resolveCertificateChain(certificateChain);
      keyStore.setKeyEntry(alias,
              keyPair.getPrivate(),
              getPassword().toCharArray(),
              resolvedChain.toArray(new Certificate[0]));

    } catch (KeyStoreException e) {
      log.debug("Unable to store new certificate on alias {}", alias);
      throw new QException(QExceptionCode.E14002, e.getMessage());
    }
  }

  /**
   * Appends the certificates from the streams to the alias's existing chain and stores the
   * combined list; for example, an existing chain of 1 plus 2 streams passes 3 certificates to
   * resolution, which must link them all into one chain or E14023 follows.
   */
  public void storeCertificates(String alias, List<InputStream> certificateStreams)
      throws QException {
    try {
      List<X509Certificate> newChain = new ArrayList<>();

      final Certificate[] tmpChain = keyStore.getCertificateChain(alias);
      // Copies into an X509Certificate array, so a non-X.509 entry in the stored chain fails with
      // an ArrayStoreException.
      X509Certificate[] existingChain = Arrays.copyOf(tmpChain,
              tmpChain.length, X509Certificate[].class);

      newChain.addAll(Arrays.asList(existingChain));

      for (InputStream certStream : certificateStreams) {
        Certificate certificate = generateCertificate(certStream);
        newChain.add((X509Certificate)certificate);
      }

      storeCertificateChainForAlias(keyStore, alias, newChain);
    } catch (KeyStoreException e) {
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  /**
   * Fails with E14008 before reading any input when desiredAlias is already taken.
   */
  public KeyPairWrapper addPregeneratedKey(String desiredAlias,
      InputStream privateKeyPairStream,
      List<InputStream> additionalCertificatesToChain, String keyPassword)
      throws QException {
    validateThatKeyEntryDoesNotExist(keyStore, desiredAlias);

    try {
      KeyStore tempStore = createPKCS12KeyStore(privateKeyPairStream, keyPassword);
      // Only the first alias of the PKCS12 input is used; further entries are ignored.
      String privateKeyAlias = tempStore.aliases().nextElement();
      // keyPassword opens both the PKCS12 container and its key; a wrong password here gives
      // UnrecoverableKeyException and so E14021.
      PrivateKey privateKey =
          (PrivateKey) tempStore.getKey(privateKeyAlias, keyPassword.toCharArray());
      X509Certificate privateKeyCert =
          (X509Certificate) tempStore.getCertificate(privateKeyAlias);

      List<X509Certificate> chainToStore = getCertificateChainFromKeyStore(tempStore, privateKeyAlias);
      // Extra certificates are merged with the imported chain before resolution, so they may be
      // given in any order.
      chainToStore.addAll(generateCertificates(additionalCertificatesToChain));
      List<X509Certificate> certificateChain = resolveCertificateChain(chainToStore);

      // The key is re-protected with this store's password, not keyPassword.
      keyStore.setKeyEntry(desiredAlias,
              privateKey,
              getPassword().toCharArray(),
              certificateChain.toArray(new X509Certificate[0]));
      // The result wraps the imported key's own certificate, not the resolved chain.
      return new KeyPairWrapper(desiredAlias, privateKeyCert);
    } catch (KeyStoreException | NoSuchAlgorithmException e) {
      log.debug("Problem when reading PKCS12 keystore: " + e.getMessage(), e);
      throw new QException(QExceptionCode.E14001, e.getMessage());
    } catch (UnrecoverableKeyException e) {
      log.debug("Private key could not be read. Please make sure the password is " +
          "correct for the key: " + e.getMessage(), e);
      throw new QException(QExceptionCode.E14021, e.getMessage());
    }
  }

  /**
   * Package-visible so other code in this package can apply the same duplicate-alias check.
   */
  void validateThatKeyEntryDoesNotExist(KeyStore keyStore, String alias) throws QException {
    if (keyStoreContainsAlias(keyStore, alias)) {
      throw new QException(QExceptionCode.E14008, alias);
    }
  }

  /**
   * Loading failures (bad format, wrong container password, I/O) become E14005.
   */
  private KeyStore createPKCS12KeyStore(InputStream keyStream, String keyPassword)
          throws KeyStoreException, QException {
    try {
      KeyStore newStore = KeyStore.getInstance(KEY_STORE_TYPE_PKCS12);
      newStore.load(keyStream, keyPassword.toCharArray());
      return newStore;
    } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
      log.debug("Problem when loading certificate from pkcs12 keystore: " + e.getMessage(), e);
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  private List<X509Certificate> getCertificateChainFromKeyStore(KeyStore keyStore,
                                                              String alias)
      throws KeyStoreException {
    List<X509Certificate> chain = new ArrayList<>();
    Certificate[] certificates = keyStore.getCertificateChain(alias);
    for (Certificate certificate : certificates) {
      chain.add((X509Certificate) certificate);
    }
    return chain;
  }

  /**
   * Exports only this alias and its chain as a separate key store, turning every checked failure
   * into E14005.
   */
  public byte[] getAliasAndCertificateChainAsSerializedKeyStore(String alias)
      throws QException {
    try {
      return getAliasAndCertificateChainAsNewKeyStore(alias);
    } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException
        | CertificateException | IOException e) {
      log.debug("Unable to load key and certificate chain for alias " + alias, e);
      throw new QException(QExceptionCode.E14005, e.getMessage());
    }
  }

  public byte[] getAliasAndCertificateChainAsNewKeyStore(String alias)
      throws QException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException,
      IOException, CertificateException {
    KeyStore keyStore = getKeyStore();
    AliasAwareX509KeyStoreManager keyStoreManager =
        new AliasAwareX509KeyStoreManager(keyStore, getPassword(), alias);
    KeyStore newKeyStore = keyStoreManager.getKeyStoreWithOnlyAliasAndCertificateChain();
    return getKeyStoreAsByteArray(newKeyStore);
  }

  /**
   * Uses getPassword() for the exported store as well, so the export opens with the same password
   * as this store.
   */
  byte[] getKeyStoreAsByteArray(KeyStore keyStore)
      throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {

    try (ByteArrayOutputStream keyStoreBytes = new ByteArrayOutputStream()) {
      keyStore.store(keyStoreBytes, getPassword().toCharArray());
      return keyStoreBytes.toByteArray();
    }
  }

  /**
   * Re-declared abstract so each concrete wrapper supplies the password used for the store and its
   * key entries.
   */
  @Override
  abstract String getPassword();

}
