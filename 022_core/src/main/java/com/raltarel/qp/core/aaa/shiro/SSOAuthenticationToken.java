/*
 * Shiro token for SPNEGO single sign-on that also takes part in remember-me handling. The
 * credentials map comes from the constructor, while the SpnegoPrincipal is set later through its
 * setter; getPrincipal and getCredentials return those two fields.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.util.Map;

import net.sourceforge.spnego.SpnegoPrincipal;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.RememberMeAuthenticationToken;

public class SSOAuthenticationToken implements AuthenticationToken, RememberMeAuthenticationToken {

    public static final String REQUEST_KEY = "request";
    public static final String RESPONSE_KEY = "response";
    /**
     * getPrincipal returns null until setSpnegoPrincipal is called.
     */
    private SpnegoPrincipal spnegoPrincipal;
    private Map credentialsMap;

    /**
     * There is no setter, so isRememberMe returns false for every instance.
     */
    private boolean rememberMe = false;

    public SSOAuthenticationToken(Map credentials) {
        this.credentialsMap = credentials;
    }

    @Override
    public Object getPrincipal() {
        return getSpnegoPrincipal();
    }

    @Override
    public Object getCredentials() {
        return getCredentialsMap();
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public SpnegoPrincipal getSpnegoPrincipal() {
        return spnegoPrincipal;
    }

    public void setSpnegoPrincipal(SpnegoPrincipal spnegoPrincipal) {
        this.spnegoPrincipal = spnegoPrincipal;
    }

    public Map getCredentialsMap() {
        return credentialsMap;
    }

    public void setCredentialsMap(Map credentialsMap) {
        this.credentialsMap = credentialsMap;
    }

}
