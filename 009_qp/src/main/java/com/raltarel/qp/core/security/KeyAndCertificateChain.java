/*
 * Plain holder that pairs an alias with a key and its certificate chain; the array is stored and
 * returned as given, not copied, and the fields are also reachable directly within the package.
 */
package com.raltarel.qp.core.security;

import java.security.Key;
import java.security.cert.Certificate;

public class KeyAndCertificateChain {
    String aliasName;
    Key serverKey;
    Certificate[] certificateChain;

    public KeyAndCertificateChain(String aliasName, Key serverKey, Certificate[] certificateChain) {
        this.aliasName = aliasName;
        this.serverKey = serverKey;
        this.certificateChain = certificateChain;
    }

    public String getAliasName() {
        return aliasName;
    }

    public Key getServerKey() {
        return serverKey;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
