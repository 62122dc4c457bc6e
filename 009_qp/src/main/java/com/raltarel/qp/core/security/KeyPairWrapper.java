/*
 * Holds an alias, a subject name, subject alternative names and an X.509 certificate chain, built
 * in one of two ways. The first constructor generates a fresh 2048-bit RSA key pair and a
 * self-signed SHA256WithRSA certificate valid for five calendar years. It adds a subject
 * alternative name extension when a comma-separated list of names is given. The second constructor
 * wraps an already issued certificate, reading its subject and alternative names back into the
 * same comma-separated form and leaving the key pair and validity dates null. Both constructors
 * log any failure and rethrow it as a QException with code E14000.
 */
package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;

public class KeyPairWrapper {

    private static final Logger log = LoggerFactory.getLogger(KeyPairWrapper.class);
    /**
     * Position of the value inside each entry returned by
     * X509Certificate.getSubjectAlternativeNames; index 0 holds the integer name type, index 1 the
     * name itself.
     */
    public static final int CERTIFICATE_INDEX = 1;
    private final String dName;
    private final String alias;
    private final String subjectAlternateName;
    private final CertAndKeyGen keyPair;
    private final X509Certificate[] x509CertificateChain;
    /**
     * Set only by createX509Certificate, so validFrom and validTo stay null for a wrapper built
     * from an imported certificate.
     */
    private Date validFrom;
    private Date validTo;
    private static final int KEY_SIZE = 2048;
    private static final String RSA = "RSA";

    private static final String SIG_ALG = "SHA256WithRSA";

    public KeyPairWrapper(final String alias, final String dName, String subjectAlternateName) throws QException {
        try {
            this.alias = alias;
            this.dName = dName;
            this.subjectAlternateName = subjectAlternateName;
            // The key pair must exist before the certificate because the certificate is
            // self-signed with it; createX509Certificate also reads dName and
            // subjectAlternateName, so those fields are assigned first.
            this.keyPair = generateKeyPair();
            this.x509CertificateChain = createX509Certificate(this.keyPair);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(QExceptionCode.E14000.getMessageForLogging(), e.getMessage(), e);
            } else {
                log.warn(QExceptionCode.E14000.getMessageForLogging(), e.getMessage());
            }
            throw new QException(QExceptionCode.E14000, new String[]{e.getMessage()});
        }
    }

    /**
     * The resulting wrapper holds no key pair, so getKeyPair returns null and only the certificate
     * chain is usable.
     */
    public KeyPairWrapper(final String alias, X509Certificate importedCertificate) throws QException {
        try {
            this.alias = alias;
            this.dName = importedCertificate.getSubjectDN().getName();
            // Flattened to the comma-separated text the other constructor accepts, or an empty
            // string when the certificate has no alternative names.
            this.subjectAlternateName = getSubjectAlternateNames(importedCertificate);
            this.keyPair = null;
            this.x509CertificateChain = getX509CertificateChain(importedCertificate);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.warn(QExceptionCode.E14000.getMessageForLogging(), e.getMessage(), e);
            } else {
                log.warn(QExceptionCode.E14000.getMessageForLogging(), e.getMessage());
            }
            throw new QException(QExceptionCode.E14000, new String[]{e.getMessage()});
        }
    }


    private CertAndKeyGen generateKeyPair() throws NoSuchAlgorithmException, InvalidKeyException {
        CertAndKeyGen certAndKeyGen = new CertAndKeyGen(RSA, SIG_ALG);
        certAndKeyGen.generate(KEY_SIZE);
        return certAndKeyGen;
    }

    private X509Certificate[] createX509Certificate(CertAndKeyGen keyPair) throws Exception {

        final X500Name owner = new X500Name(this.dName);

        final Date now = new Date();

        X509Certificate selfCertificate;

        // Used both for the generator, which takes seconds, and for validTo below, so validTo
        // matches the period written into the certificate.
        long validForFiveYearsInSeconds = getFiveYearsInSeconds();

        validFrom = now;

        // Date works in milliseconds, the validity period is in seconds
        validTo = new Date(now.getTime() + validForFiveYearsInSeconds * 1000L);

        // A null, empty or blank list produces a certificate without the subject alternative name
        // extension.
        if (isSubjectAlternateNameConfigured()) {
            CertificateExtensions certificateExtensions = getCertificateExtensionForSubjectAlternateName();
            selfCertificate = keyPair.getSelfCertificate(owner, now, validForFiveYearsInSeconds, certificateExtensions);
        } else {
            selfCertificate = keyPair.getSelfCertificate(owner, now, validForFiveYearsInSeconds);
        }

        // The chain has one element, the self-signed certificate, since no issuer sits above it.
        X509Certificate[] chain = getX509CertificateChain(selfCertificate);

        return chain;
    }

    private X509Certificate[] getX509CertificateChain(X509Certificate selfCertificate) {
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = selfCertificate;
        return chain;
    }

    /**
     * Counts the seconds between now and the same moment five calendar years later, so leap days
     * are included. For example, a span containing one 29 February is 1826 days, and 1826 × 86400
     * = 157,766,400 seconds. The int from getSeconds widens to long on return.
     */
    private long getFiveYearsInSeconds() {
        DateTime nowJoda = DateTime.now();
        DateTime fiveYearsFromNow = new DateTime(nowJoda).plusYears(5);
        Seconds fiveYearsInSeconds = Seconds.secondsBetween(nowJoda, fiveYearsFromNow);
        return fiveYearsInSeconds.getSeconds();
    }

    private boolean isSubjectAlternateNameConfigured() {
        return subjectAlternateName != null && !subjectAlternateName.trim().isEmpty();
    }

    private CertificateExtensions getCertificateExtensionForSubjectAlternateName() throws IOException {

        CertificateExtensions certificateExtensions = new CertificateExtensions();

        SubjectAlternativeNameExtension subjectAlternativeNameExtension = getSANExtension();

        certificateExtensions.set("subjectAltName ",
                subjectAlternativeNameExtension);
        return certificateExtensions;
    }

    private SubjectAlternativeNameExtension getSANExtension() throws IOException {
        GeneralNames names = getSANGeneralNamesExtension();
        return new SubjectAlternativeNameExtension(names);
    }

    private GeneralNames getSANGeneralNamesExtension() throws IOException {
        GeneralNames names = new GeneralNames();

        // Names are split on commas and trimmed, and StringTokenizer drops empty tokens between
        // consecutive commas, so "hostA,,hostB" adds two names. One unparsable name aborts the
        // whole extension with an IllegalArgumentException, which the constructor turns into a
        // QException.
        StringTokenizer nameTokens = new StringTokenizer(subjectAlternateName.trim(), ",");
        while (nameTokens.hasMoreTokens()) {
            String name = nameTokens.nextToken().trim();

            GeneralName generalName = getGeneralName(name);

            names.add(generalName);
        }

        return names;
    }

    private GeneralName getGeneralName(String name) throws IOException {
        GeneralNameInterface address = getAddressAsDNSNameOrIPAddress(name);

        return new GeneralName(address);
    }

    /**
     * DNSName is tried first, and IPAddressName only when DNSName rejects the text with an
     * IOException. If both reject it, an IllegalArgumentException is thrown rather than returning
     * null.
     */
    private GeneralNameInterface getAddressAsDNSNameOrIPAddress(String address) {
        GeneralNameInterface name = null;

        name = tryToGetNameAsDNS(address, name);

        name = tryToGetNameAsIPIfNotAlreadySet(address, name);

        throwExceptionIsNameIsNull(name, address);

        return name;
    }

    private GeneralNameInterface tryToGetNameAsDNS(String address, GeneralNameInterface name) {
        GeneralNameInterface o = name;
        try {
            o = new DNSName(address);
        } catch (IOException e) {
            log.debug("Address {} not recognized as a DNS name, trying with IP address.", address, e);
        }
        return o;
    }

    /**
     * Skips parsing when the DNS attempt already produced a name, so the first successful
     * interpretation wins.
     */
    private GeneralNameInterface tryToGetNameAsIPIfNotAlreadySet(String address, GeneralNameInterface name) {
        GeneralNameInterface o = name;
        if (o == null) {
            try {
                o = new IPAddressName(address);
            } catch (IOException e) {
                log.debug("Address {} not recognized as a IP address, giving up.", address, e);
            }
        }
        return o;
    }

    private void throwExceptionIsNameIsNull(GeneralNameInterface name, String address) {
        if (name == null) {
            throw new IllegalArgumentException("Unable to cast address " + address +
                    " to either a DNS name of an IP address, cannot use as subject alternate name.");
        }
    }

    private String getSubjectAlternateNames(X509Certificate importedCertificate) throws CertificateParsingException {

        StringBuilder sanBuilder = new StringBuilder();

        if (hasSANExtension(importedCertificate)) {
            addSubjectAlternateNamesToBuilder(sanBuilder, importedCertificate);
        }

        return sanBuilder.toString();

    }

    /**
     * For a certificate listing hostA then hostB, the builder goes from empty to "hostA" and then,
     * no longer empty, to "hostA,hostB", the format getSANGeneralNamesExtension splits.
     */
    private void addSubjectAlternateNamesToBuilder(StringBuilder sanBuilder, X509Certificate importedCertificate) throws CertificateParsingException {
        for (List<?> extension : importedCertificate.getSubjectAlternativeNames()) {
            addCommaToStringBuilderIfNotEmpty(sanBuilder);
            appendSANToBuilder(sanBuilder, extension);
        }
    }

    private void appendSANToBuilder(StringBuilder sanBuilder, List<?> extension) {
        sanBuilder.append(extension.get(CERTIFICATE_INDEX));
    }

    private void addCommaToStringBuilderIfNotEmpty(StringBuilder sanBuilder) {
        if (sanBuilder.length() > 0) {
            sanBuilder.append(",");
        }
    }

    /**
     * Returns false when the certificate has no alternative names, which keeps
     * getSubjectAlternateNames from iterating a null collection.
     */
    private boolean hasSANExtension(X509Certificate importedCertificate) throws CertificateParsingException {
        return importedCertificate.getSubjectAlternativeNames() != null;
    }

    public String getdName() {
        return dName;
    }

    public String getAlias() {
        return alias;
    }

    public String getSubjectAlternateName() {
        return subjectAlternateName;
    }

    public CertAndKeyGen getKeyPair() {
        return keyPair;
    }

    public X509Certificate[] getX509CertificateChain() {
        return x509CertificateChain;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

}
