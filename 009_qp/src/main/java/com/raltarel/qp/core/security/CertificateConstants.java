/*
 * Read-only, sorted sets of file extensions and media types associated with PKCS#12 bundles and
 * X.509 certificates; membership checks are exact and case-sensitive.
 */
package com.raltarel.qp.core.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class CertificateConstants {

    /**
     * Extensions include the leading dot, so callers must compare against a suffix such as ".p12",
     * not "p12".
     */
    public static final Set<String> FILE_EXTENSION_PKCS12 = Collections.unmodifiableSet(new TreeSet<>(Arrays.asList(".p12", ".pfx")));
    public static final Set<String> FILE_EXTENSION_X509 = Collections.unmodifiableSet(new TreeSet<>(Arrays.asList(".cer", ".crt", ".der")));
    public static final Set<String> MEDIA_TYPE_PKCS12 = Collections.unmodifiableSet(new TreeSet<>(Arrays.asList("application/x-pkcs12")));
    public static final Set<String> MEDIA_TYPE_X509 = Collections.unmodifiableSet(new TreeSet<>(Arrays.asList("application/x-x509-ca-cert", "application/pkix-cert")));

}
