/*
 * Authenticates mobile API logins in Apache Shiro against one username/password pair read as
 * system parameters of the default agent profile. The system manager that supplies those
 * parameters is found through JNDI on first use and then reused. Authentication returns the stored
 * password so Shiro's credentials matcher can compare it, and authorization grants nothing.
 */
package com.raltarel.qp.mobile.aaa;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;

import javax.naming.InitialContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileRealm extends AuthorizingRealm {

    private static final Logger log = LoggerFactory.getLogger(MobileRealm.class);
    
    private CentralSystemManager centralSystemManager;

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection pc) {
        // Empty info: an authenticated subject holds no roles or permissions, so every role or
        // permission check on it fails.
        return new SimpleAuthorizationInfo();
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken at) throws AuthenticationException {
        // This cast sits outside the try, so any other token type escapes as a ClassCastException
        // rather than an AuthenticationException.
        UsernamePasswordToken upToken = (UsernamePasswordToken) at;
        String username = upToken.getUsername();
        log.debug("Authenticating for user: {}", username);
        try {
            // Fetch configured username and password
            String systemUsername = getSystemManager().getSystemParameterForDefaultAgentProfile("mobile.api.user").getValue();
            String systemPassword = getSystemManager().getSystemParameterForDefaultAgentProfile("mobile.api.pass").getValue();

            // The name match is case-sensitive. Any other name, or any name while no password is
            // set, is rejected as an unknown account.
            if (username.equals(systemUsername) && !systemPassword.isEmpty()) {
                // Password is matched by the credentials matcher against this info
                return new SimpleAuthenticationInfo(at.getPrincipal(), systemPassword.toCharArray(), super.getName());
            }

            log.error("Invalid username: {}", username);
            throw new UnknownAccountException("error.login.noSuchUser:" + username);
        } catch (AuthenticationException x) {
            throw x;
        } catch (Throwable x) {
            // Lookup or parameter-fetch failures all reach the caller as one generic
            // service-unavailable error, with the cause attached.
            log.error("Error fetching system params.", x);
            throw new AuthenticationException("error.login.serviceUnavailable", x);
        }
    }

    /**
     * The JNDI lookup runs only while the field is null; after one success the cached bean is
     * returned without another lookup.
     */
    private SystemManager getSystemManager() throws Exception {
        if (centralSystemManager == null) {
            InitialContext ctx = new InitialContext();
            centralSystemManager = (CentralSystemManager) ctx.lookup("java:global/qSystem/qp-central-core-ejb/CentralSystemManagerBean");
        }
        return centralSystemManager;
    }
}
