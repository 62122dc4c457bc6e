package net.sourceforge.spnego;

import java.security.Principal;

import org.ietf.jgss.GSSCredential;

/**
 * Stand-in for the SPNEGO library's principal (no Maven Central artifact): a Kerberos name with
 * its delegated credential.
 */
public final class SpnegoPrincipal implements Principal {

    private final String name;
    private final GSSCredential delegatedCred;

    public SpnegoPrincipal(final String name, final GSSCredential delegatedCred) {
        this.name = name;
        this.delegatedCred = delegatedCred;
    }

    @Override
    public String getName() {
        return name;
    }

    public GSSCredential getDelegatedCredential() {
        return delegatedCred;
    }
}
