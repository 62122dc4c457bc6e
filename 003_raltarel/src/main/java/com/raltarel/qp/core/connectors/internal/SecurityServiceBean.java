/*
 * Implements the security resource with Apache Shiro sessions and UserManager accounts. The
 * constructor makes sure a Shiro SecurityManager exists before any method runs, building one from
 * shiro.ini on the classpath if needed. Token-taking methods resolve the token to a Shiro session
 * through getSession; methods given no token fall back to the calling thread's current Subject. A
 * successful account read also touches the session, keeping it alive.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.SessionCheckResult;
import com.raltarel.qp.core.aaa.util.SecurityUtil;

import java.io.Serializable;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.Factory;

@Stateless
@Local(SecurityService.class)
public class SecurityServiceBean implements SecurityService {

    @EJB
    UserManager userManager;

    /**
     * Runs on each bean instantiation, but a SecurityManager is built from shiro.ini and
     * registered globally only when SecurityUtils has none yet; later instances reuse the existing
     * one.
     */
    public SecurityServiceBean() {
        org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();
        if (securityManager == null) {
            Factory factory = new IniSecurityManagerFactory("classpath:shiro.ini");
            securityManager = (org.apache.shiro.mgt.SecurityManager) factory.getInstance();
            SecurityUtils.setSecurityManager(securityManager);
        }
    }

    @Override
    public Account getSessionAccount(String sessionToken) throws Exception {
        Account account = null;
        // With a token: an unknown session gives null, and the session is touched only when an
        // account is found for its user name.
        if (sessionToken != null) {
            Session session = getSession(sessionToken);
            if (session != null) {
                String userName = SecurityUtil.getUserName(session);
                account = userManager.getAccount(userName);
                if (account != null) {
                    session.touch();
                }
            }
        } else {
            // Without a token: only an authenticated current subject yields an account, and its
            // session is touched only if it has one.
            Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                account = userManager.getAccount();
                if (account != null && subject.getSession() != null) {
                    subject.getSession().touch();
                }
            }
        }
        return account;
    }

    @Override
    public Account login(String sessionToken) throws Exception {
        // Ensure session by subject's session
        SecurityUtils.getSubject().getSession();
        // Returns the current user's account from UserManager; the token argument is not read.
        return userManager.getAccount();
    }

    @Override
    public void logout(String sessionToken) {
        // With a token, an unknown session makes logout do nothing; without one, the current
        // subject is logged out.
        if (sessionToken != null) {
            Session session = getSession(sessionToken);
            if (session != null) {
                SecurityUtil.getSubject(session).logout();
            }
        } else {
            SecurityUtils.getSubject().logout();
        }
    }

    @Override
    public Account getAccount(String userName) throws Exception {
        return userManager.getAccount(userName);
    }

    @Override
    public void touchSession(String sessionToken) {
        // A token with no session makes getSession return null, so touch throws; that and any
        // other failure is caught and ignored, and a null token does nothing.
        if (sessionToken != null) {
            try {
                Session session = getSession(sessionToken);
                session.touch();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public SessionCheckResult checkSession(String sessionToken) {
        // Null token, unknown session or any exception all give a false result; true only when a
        // session is found.
        if (sessionToken != null) {
            try {
                Session session = getSession(sessionToken);
                return SessionCheckResult.from(session != null);
            } catch (Exception e) {
                return SessionCheckResult.from(false);
            }
        }
        return SessionCheckResult.from(false);
    }

    /*
     * Get session. Based on getSessionId.
     *
     * @param token
     *
     * @return
     */
    protected Session getSession(String token) {
        // Resolves in two steps: getSessionId confirms a session exists for the token, then the
        // resulting id, the token itself or null, is looked up again.
        Serializable sessionId = getSessionId(token);
        return SecurityUtil.getSession(sessionId);
    }

    /**
     * Getting session id for token
     *
     * @param token
     * @return
     */
    protected Serializable getSessionId(String token) {
        // The token is used as session id only if a session exists for it
        Session session = SecurityUtil.getSession(token);
        // Returns the token unchanged as the id; no mapping between tokens and ids is kept, so a
        // token is a session id.
        if (session != null) {
            return token;
        }
        return null;
    }

    /**
     * Returns the session id as token.
     * @param session
     * @return
     */
    public String getSessionToken(Session session) {
        // The reverse of getSessionId: a session's id, as a string, is its token.
        return session.getId().toString();
    }
}
