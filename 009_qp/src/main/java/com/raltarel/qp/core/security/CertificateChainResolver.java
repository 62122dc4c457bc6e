package com.raltarel.qp.core.security;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CertificateChainResolver is used to sort an unsorted set of X509Certificates into an ordered chain
 * of form [[End Entity Certificate] ... Certificate Authority Certificate(s)].
 *
 * The approach for the algorithm is as follows:
 * 1: If there is only one certificate, return it as the chain.
 * 2: Remove the first certificate from the input and start the chain with it.
 * 3: Iterate over all remaining certificates in the unordered input
 *    3.1: Compare the certificate with every certificate already in the chain
 *    3.2: If it signed a chain certificate, it is added last in the chain
 *    3.3: If it was signed by a chain certificate, it is inserted before that certificate
 *    3.4: Repeat while certificates keep being added; certificates that never fit are left out
 * 4: Return the created chain.
 */
public class CertificateChainResolver {
    private static final Logger log = LoggerFactory.getLogger(CertificateChainResolver.class);

    /**
     * A null or empty set fails with E14019. A single certificate comes back as a one-element list
     * without any signature check.
     */
    public List<X509Certificate> resolveChain(Set<X509Certificate> adHocCertificates) throws QException {
        if (adHocCertificates == null || adHocCertificates.size() == 0) {
            throw new QException(QExceptionCode.E14019);
        }
        if (adHocCertificates.size() == 1) {
            return new ArrayList<>(adHocCertificates);
        } else {
            LinkedList<X509Certificate> unorderedCerts=new LinkedList<>(adHocCertificates);
            LinkedList<X509Certificate> chain = new LinkedList<>();
            // The chain starts from whichever certificate the set's iterator yields first, so it
            // may not be the end entity.
            chain.add(unorderedCerts.removeFirst());

            boolean nothingProcessed = false;
            // Passes repeat until the input is empty or a pass leaves nothingProcessed true.
            while ((unorderedCerts.size() > 0) && !(nothingProcessed)) {
                boolean processedInPass = false;
                Iterator<X509Certificate> unorderedIter = unorderedCerts.iterator();
                while (unorderedIter.hasNext()) {
                    boolean certProcessed = false;
                    X509Certificate unorderedCert = unorderedIter.next();
                    ListIterator<X509Certificate> chainIter = chain.listIterator();
                    while (chainIter.hasNext()) {
                        X509Certificate chainCertificate = chainIter.next();
                        if (isSignedBy(chainCertificate, unorderedCert.getPublicKey())) {
                            // The candidate signed a chain member, so it goes at the end, on the
                            // issuer side.
                            chain.add(unorderedCert);
                            certProcessed = true;
                        } else if (isSignedBy(unorderedCert, chainCertificate.getPublicKey())) {
                            // previousIndex() is the position of the member just read, so the
                            // candidate lands in front of it. Chain [B] with A signed by B gives
                            // [A, B].
                            chain.add(chainIter.previousIndex(), unorderedCert);
                            certProcessed = true;
                        }
                        if (certProcessed) {
                            nothingProcessed = false;
                            processedInPass = true;
                            unorderedIter.remove();
                            // The chain was changed outside chainIter, so this loop must end here
                            // before chainIter is used again.
                            break;
                        } else {
                            nothingProcessed = true;
                        }
                    }
                }
                nothingProcessed = !processedInPass;
            }
            return new ArrayList<>(chain);
        }
    }

    /**
     * A SignatureException means "not this signer" and yields false. Other verification errors
     * throw E14022.
     */
    private boolean isSignedBy(X509Certificate certToCheckIfSignedByPublicKey, PublicKey signerKey) throws QException {
        String sigAlg = certToCheckIfSignedByPublicKey.getSigAlgName();
        String keyAlg = signerKey.getAlgorithm();
        sigAlg = sigAlg != null ? sigAlg.trim().toUpperCase() : "";
        keyAlg = keyAlg != null ? keyAlg.trim().toUpperCase() : "";

        // sigAlg naming does not follow keyAlg naming consistently (i.e. "SHA1withRSA" matching "RSA")
        if ( (keyAlg.length() >= 2) && (sigAlg.endsWith(keyAlg) || sigAlg.endsWith(keyAlg + "DSA")) ) {
            try {
                certToCheckIfSignedByPublicKey.verify(signerKey);
                return true;
            } catch (SignatureException sex) {
                return false;
            } catch (GeneralSecurityException e) {
                log.debug("Problem verifying signer for certificate [" + certToCheckIfSignedByPublicKey.getSubjectDN().getName() + "]. Error: " + e.getMessage(), e);
                throw new QException(QExceptionCode.E14022, new String[]{e.getMessage()});
            }
        } else {
            return false;
        }
    }
}
