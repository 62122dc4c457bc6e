/*
 * Checks that CertificateChainResolver orders an unordered set of certificates from end entity to
 * root and leaves out certificates outside the chain. The helpers make fresh RSA or EC key pairs
 * and build X.509 v3 certificates with BouncyCastle. Each certificate is issued under the given
 * name and signed with the issuer's private key, so the links hold by name and by signature.
 */
package com.raltarel.qp.core.security;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/** A certificate chain put in order from an unordered set, as imported with a signing response. */
public class CertificateChainResolverTest {

    @Test
    public void theWholeChainIsOrderedFromTheEndEntityToTheRoot() throws Exception {
        KeyPair rootKey = keyPair("RSA");
        KeyPair caKey = keyPair("RSA");
        KeyPair leafKey = keyPair("RSA");
        X509Certificate root = certificate("CN=Root", rootKey, "CN=Root", rootKey, "SHA256withRSA");
        X509Certificate ca = certificate("CN=CA", caKey, "CN=Root", rootKey, "SHA256withRSA");
        X509Certificate leaf = certificate("CN=Branch", leafKey, "CN=CA", caKey, "SHA256withRSA");
        KeyPair otherKey = keyPair("RSA");
        // Self-signed and unrelated to the chain; the expected list leaves it out.
        X509Certificate other = certificate("CN=Other", otherKey, "CN=Other", otherKey, "SHA256withRSA");
        assertEquals(Arrays.asList(leaf, ca, root),
                new CertificateChainResolver().resolveChain(new LinkedHashSet<>(Arrays.asList(leaf, root, ca, other))));

        KeyPair ecRootKey = keyPair("EC");
        KeyPair ecLeafKey = keyPair("EC");
        // An EC chain of two links signed with ECDSA, checked by a separate resolver.
        X509Certificate ecRoot = certificate("CN=Root", ecRootKey, "CN=Root", ecRootKey, "SHA256withECDSA");
        X509Certificate ecLeaf = certificate("CN=Branch", ecLeafKey, "CN=Root", ecRootKey, "SHA256withECDSA");
        assertEquals(Arrays.asList(ecLeaf, ecRoot),
                new CertificateChainResolver().resolveChain(new LinkedHashSet<>(Arrays.asList(ecRoot, ecLeaf))));
    }

    private static KeyPair keyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // 256-bit keys for EC and 2048-bit keys for RSA.
        generator.initialize("EC".equals(algorithm) ? 256 : 2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey, String signatureAlgorithm)
            throws Exception {
        Date now = new Date();
        // The serial is the current time in milliseconds, and the validity runs 86400000 ms, one
        // day, from now.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now.getTime()),
                now, new Date(now.getTime() + 86400000L), new X500Name(subject), subjectKey.getPublic());
        // Signed with the issuer's private key; when the issuer key is the subject key, the
        // certificate is self-signed.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(issuerKey.getPrivate())));
    }
}
