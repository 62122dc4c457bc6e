/*
 * Provides static Shiro-based helpers for the AAA layer: AES encryption of strings, lookup of the
 * current caller's name, unit id, session attributes and permissions, construction of anonymous or
 * pre-authenticated subjects, and purging of users from realm authorization caches. Almost every
 * method starts from SecurityUtils.getSubject() or the global SecurityManager, so it reads the
 * Shiro context bound to the calling thread. getSecurityManager() is the one place that installs a
 * SecurityManager from shiro.ini when none is registered yet. encrypt and decrypt share one lazily
 * created cipher and the same key bytes, so only text produced by encrypt round-trips through
 * decrypt.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.exception.AAAExceptionCode;
import com.raltarel.qp.core.aaa.shiro.QPLocalCacheManager;
import com.raltarel.qp.core.aaa.shiro.QPLocalWebSessionManager;

import java.io.Serializable;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.crypto.AesCipherService;
import org.apache.shiro.crypto.CipherService;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.Factory;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.subject.WebSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtil {

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(SecurityUtil.class);

    /**
     * The secret.
     */
    private static final String secret = "CHANGE_ME_KEY_16"; // AES key, 16 bytes

    /**
     * Cache names passed to expungeUserFromCache by expungeUserFromAgentRealmCache.
     */
    private static final String agentRealmAuthorizationCacheName = "agentRealm.authorizationCache";

    private static final String ldapRealmAuthorizationCacheName = "ldapRealm.authorizationCache";

    /**
     * The cipher used for encryption.
     */
    private static CipherService cipher;


    /**
     * Encrypts given string.
     *
     * @param str string to encrypt
     * @return encrypted string in BASE64 encoding
     * @throws AAAException
     */
    public static final String encrypt(final String str) throws AAAException {
        // Any failure, including from utf8Util or the cipher, is rethrown as AAAException with
        // code E1441 and the original message.
        try {

            final CipherService cipher = SecurityUtil.getCipher();

            final byte[] input = utf8Util.getBytes(str);
            final byte[] key = utf8Util.getBytes(secret);
            // The cipher output is Base64-encoded so it can be stored as text; decrypt reverses
            // this with Base64.decode before decrypting.
            final String encrypted = cipher.encrypt(input, key).toBase64();

            return encrypted;

        } catch (final Exception ex) {
            throw new AAAException(ex, "", AAAExceptionCode.E1441, ex.getMessage());
        }

    }

    /**
     * Decrypts given encrypted string.
     *
     * @param str encrypted BASE64 encoded string
     * @return decrypted string
     * @throws AAAException
     */
    public static final String decrypt(final String str) throws AAAException {
        // Null and empty input are rejected before any decoding and reported with the same code
        // E1442 as a decoding or decryption failure.
        if ((str != null) && (str.length() > 0)) {
            try {

                final CipherService cipher = SecurityUtil.getCipher();

                final byte[] input = Base64.decode(str);
                final byte[] key = utf8Util.getBytes(secret);
                // The plaintext bytes are read back as UTF-8, matching the UTF8Util conversion
                // used when encrypting.
                final String decrypted = new String(cipher.decrypt(input, key).getBytes(), "UTF8");

                return decrypted;

            } catch (final Exception ex) {
                throw new AAAException(ex, "", AAAExceptionCode.E1442, ex.getMessage());
            }

        } else {
            throw new AAAException(AAAExceptionCode.E1442, "NULL or empty string : " + str);
        }

    }

    /**
     * Gets the lazily created AES cipher.
     *
     * @return {@code CipherService} used for encryption and decryption
     */
    private static final synchronized CipherService getCipher() {
        // The synchronized modifier makes the null check and assignment atomic, so concurrent
        // first calls still create a single AesCipherService.
        if (SecurityUtil.cipher == null) {
            // init cipher
            SecurityUtil.cipher = new AesCipherService();
        }

        return SecurityUtil.cipher;

    }

    /**
     * Gets current user name or anonymous.
     * <p>
     * If caller has no security context will return username "anonymous".
     *
     * @return name of user belonging to security context of caller
     */
    public static final String getCurrentUserName() {
        String userName = "anonymous";

        // Any exception, for example no SecurityManager bound to the thread, leaves the default
        // "anonymous".
        try {
            final Subject subject = SecurityUtils.getSubject();
            userName = getUserName(subject);

        } catch (final Exception e) {

            if (SecurityUtil.log.isDebugEnabled()) {
                SecurityUtil.log.debug("Anonymous user intercepted");
            }
        }

        return userName;
    }

    /**
     * Gets username from subject.
     *
     * @param subject from shiro
     * @return
     */
    private static final String getUserName(final Subject subject) {
        final Object object = subject.getPrincipal();
        String userName = "anonymous";

        // For a PrincipalCollection the first String principal is returned, which can be null if
        // it holds none; a plain String principal is returned as is, and any other principal type,
        // or null, gives "anonymous".
        if (object instanceof PrincipalCollection) {
            final PrincipalCollection principalCollection = (PrincipalCollection) object;
            userName = principalCollection.oneByType(String.class);

        } else if (object instanceof String) {
            userName = (String) object;
        }

        return userName;
    }

    /**
     * Gets userid from subject.
     *
     * @param subject from shiro
     * @return
     */
    private static final Integer getUserId(final Subject subject) {

        final PrincipalCollection principalCollection = subject.getPrincipals();

        // Returns 0 when no Integer principal exists; a null principal collection raises an
        // exception here, which getUserId(Session) turns into 0.
        final Integer userId = principalCollection.oneByType(Integer.class);

        return (userId != null) ? userId.intValue() : 0;
    }

    /**
     * Gets current unit id or 0 if none set.
     *
     * @return branch (zero if caller has no security context or has not selected a branch yet)
     */
    public static final Long getCurrentUnitId() {
        // The unit id comes from the subject's host string, not from the "uid" session attribute
        // that updateSessionUnitId writes.
        final Subject subject = SecurityUtils.getSubject();
        return getUnitId(subject);
    }

    /**
     * Gets unit id or 0 if none set.
     *
     * @return branch (zero if caller has no security context or has not selected a branch yet)
     */
    public static final Long getUnitId(final Session session) {
        Long unitId = 0L;
        if (session != null) {
            final Object ui = session.getAttribute("uid");
            // Only a Long value is accepted; an attribute of any other type is ignored and 0 is
            // returned.
            if ((ui != null) && (ui instanceof Long)) {
                unitId = (Long) ui;
            }
        }
        return unitId;
    }

    /**
     * Gets unit id or 0 if none set.
     *
     * @param subject from shiro
     * @return
     */
    private static final Long getUnitId(final Subject subject) {
        try {
            if (subject instanceof DelegatingSubject) {
                final String host = ((DelegatingSubject) subject).getHost();
                final String branchId = host.substring(host.lastIndexOf(':') + 1);
                return Long.parseLong(branchId);
            }
        } catch (final Exception e) {
            if (SecurityUtil.log.isDebugEnabled()) {
                SecurityUtil.log.debug("Could not retrieve unit id from subject [{}] : {}", subject, e.toString());
            }
        }
        return 0L;
    }

    /**
     * Build a Subject with the given host and no Principal.
     *
     * @param host caller host
     * @return
     */
    public static final Subject createAnonymousSecuritySubject(final String host) {
        // Uses getSecurityManager(), so a default manager is built from shiro.ini when none is
        // registered.
        final Subject.Builder subjectBuilder = new Subject.Builder(SecurityUtil.getSecurityManager());
        subjectBuilder.host(host);
        return subjectBuilder.buildSubject();
    }

    /**
     * Create a Subject for the given client. Will skip the authentication phase and
     * mark the underlying Session as authenticated. This means that only the authorization
     * checks of the callers actions will be performed as based on the given Principal.
     *
     * @param username    user name
     * @param host        caller host
     * @param isLdapRealm whether the principal belongs to the LDAP realm
     * @return
     */
    @SuppressWarnings("deprecation")
    public static final Subject createProxiedSecuritySubject(final String username, final String host,
                                                             final boolean isLdapRealm) {
        // Unlike createAnonymousSecuritySubject, this calls SecurityUtils directly, which throws
        // UnavailableSecurityManagerException when no manager is registered.
        final Subject.Builder subjectBuilder = new Subject.Builder(SecurityUtils.getSecurityManager());

        // The realm name recorded here is what isLdapUser checks, so a subject built with
        // isLdapRealm true is reported as an LDAP user.
        final SimplePrincipalCollection principals = new SimplePrincipalCollection(username,
                isLdapRealm ? "ldapRealm" : "INTERNAL");
        subjectBuilder.principals(principals);
        // Marks the subject authenticated without checking credentials, so only authorization
        // checks apply to its actions.
        subjectBuilder.authenticated(true);

        subjectBuilder.host(host);
        return subjectBuilder.buildSubject();
    }

    /**
     * Checks whether current caller has privileges for given operation in given branch.
     *
     * @param operation
     * @param branchId
     * @return
     */
    public static final boolean hasPermission(final String operation, final Integer branchId) {
        if (!SecurityUtil.ANONYMOUS_USER.equals(SecurityUtil.getCurrentUserName())) {
            final Subject subject = SecurityUtils.getSubject();
            // The permission string joins operation, the literal "a" and the branch; operation
            // "edit" with branch 7 gives "edit:a:7", and a null branch gives "edit:a:null".
            return subject.isPermitted(operation + ":a:" + branchId);

        } else {
            return true;
        }
    }

    /**
     * Checks permission against given operation and branch.
     *
     * @param operation
     * @param branchId
     * @throws AAAException if caller does not have privileges for given operation in given branch
     */
    public static final void checkPermission(final String operation, final Integer branchId) throws AAAException {
        if (!SecurityUtil.hasPermission(operation, branchId)) {
            // The exception carries the user name, operation and branch that failed.
            throw new AAAException(AAAExceptionCode.E1094, SecurityUtil.getCurrentUserName(), operation, branchId);
        }

    }

    public static String getFirstName() {
        // getSession() with no argument creates a session if none exists; the cast throws if the
        // attribute holds another type.
        return (String) SecurityUtils.getSubject().getSession().getAttribute("fn");
    }

    public static String getLastName() {
        return (String) SecurityUtils.getSubject().getSession().getAttribute("ln");
    }

    public static Integer getUserId() {
        return (Integer) SecurityUtils.getSubject().getSession().getAttribute("userid");
    }

    public static String getShiroSessionId() {
        // Passing false looks up an existing session only, so no session is created just to read
        // its id.
        final Session session = SecurityUtils.getSubject().getSession(false);
        if (session != null) {
            final Serializable id = session.getId();
            return id.toString();
        }
        return null;
    }

    public static String getDirection() {
        final Boolean rtl = (Boolean) SecurityUtils.getSubject().getSession().getAttribute("rtl");
        // A missing or false "rtl" attribute gives "ltr".
        return (rtl == null || !rtl) ? "ltr" : "rtl";
    }

    public static String getLocale() {
        return (String) SecurityUtils.getSubject().getSession().getAttribute("lc");
    }

    public static final Session getSession(final Serializable sessionId) {

        // The cast assumes the registered manager is a DefaultWebSecurityManager and throws
        // ClassCastException otherwise.
        final DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager) SecurityUtils.getSecurityManager();
        final SessionManager sessionManager = securityManager.getSessionManager();
        final SessionKey sessionKey = new DefaultSessionKey(sessionId);
        try {
            return sessionManager.getSession(sessionKey);

        } catch (final UnknownSessionException ex) {
            return null;
        }
    }

    public static final Session getSessionWithoutValidation(final Serializable sessionId) {
        Session session = null;
        final DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager) SecurityUtils.getSecurityManager();
        final SessionManager sessionManager = securityManager.getSessionManager();

        // Lookup without validation exists only on QPLocalWebSessionManager; with any other
        // session manager null is returned.
        final boolean isLocalSessionManager = sessionManager != null && sessionManager instanceof QPLocalWebSessionManager;
        if (isLocalSessionManager) {
            final QPLocalWebSessionManager qpSessionManager = (QPLocalWebSessionManager) sessionManager;
            final SessionKey sessionKey = new DefaultSessionKey(sessionId);
            try {
                session = qpSessionManager.getSessionWithoutValidation(sessionKey);

            } catch (final UnknownSessionException ex) {
                // unknown session: null is returned
            }
        }
        return session;
    }

    public static final org.apache.shiro.mgt.SecurityManager getSecurityManager() {
        org.apache.shiro.mgt.SecurityManager securityManager;
        try {
            securityManager = SecurityUtils.getSecurityManager();

        } catch (final UnavailableSecurityManagerException use) {
            // Reached only when no SecurityManager is registered globally; the one built here is
            // then registered, so later calls find it directly.
            securityManager = SecurityUtil.initializeDefaultSecurityManager();
        }
        return securityManager;
    }

    private static final org.apache.shiro.mgt.SecurityManager initializeDefaultSecurityManager() {
        final Factory factory = new IniSecurityManagerFactory(SecurityUtil.DEFAULT_SHIRO_INI);

        final org.apache.shiro.mgt.SecurityManager securityManager = (org.apache.shiro.mgt.SecurityManager) factory
                .getInstance();
        // Registering it globally makes later SecurityUtils.getSecurityManager() calls return this
        // instance.
        SecurityUtils.setSecurityManager(securityManager);
        return securityManager;
    }

    /**
     * Gets userId from Session or 0 if none set.
     *
     * @return userId (zero if no principal yet avail.)
     */
    public static Integer getUserId(final Session session) {

        if (session != null) {
            try {
                // Builds a subject around the session so the principals stored with it can be
                // read; any failure yields 0.
                final Subject subject = SecurityUtil.getSubject(session);
                return SecurityUtil.getUserId(subject);

            } catch (final Exception e) {
                if (SecurityUtil.log.isDebugEnabled()) {
                    SecurityUtil.log.debug("Could not get subject from Session : {}", e.getMessage());
                }
            }
        }

        return 0;
    }

    /**
     * Gets userName from Session or anonymous if none set.
     *
     * @return userName (anonymous if no principal yet avail.)
     */
    public static String getUserName(final Session session) {
        if (session != null) {
            try {
                final Subject subject = SecurityUtil.getSubject(session);
                return SecurityUtil.getUserName(subject);

            } catch (final Exception e) {
                if (SecurityUtil.log.isDebugEnabled()) {
                    SecurityUtil.log.debug("Could not get subject from Session : {}", e.getMessage());
                }
            }
        }

        // Null session or a failure building the subject gives "anonymous"; otherwise the rules of
        // getUserName(Subject) apply.
        return SecurityUtil.ANONYMOUS_USER;
    }

    /**
     * Gets the remote host.
     *
     * @return
     */
    public static final String getRemoteHost() {
        String remoteHost = "localhost";
        final Subject subject = SecurityUtils.getSubject();

        // Outside a web request the subject is not a WebSubject, and "localhost" is returned.
        if (subject instanceof WebSubject) {
            // WebSubject
            final WebSubject webSubject = (WebSubject) subject;
            remoteHost = webSubject.getServletRequest().getRemoteHost();
        }

        return remoteHost;
    }

    /**
     * Gets subject based on Session.
     *
     * @param session
     * @return
     */
    public static final Subject getSubject(final Session session) {
        final org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();
        // The subject is built from the given session rather than the thread's context, so the
        // principals are those tied to that session.
        return new Subject.Builder(securityManager).session(session).buildSubject();
    }

    /**
     * Updates branch_id of Session associated with current caller.
     */
    public static final void updateSessionUnitId(final Long id) {
        final Subject subject = SecurityUtils.getSubject();
        // Only an existing session is updated; with none the id is silently dropped.
        // getUnitId(Session) reads the value back.
        final Session session = subject.getSession(false);
        if (session != null) {
            session.setAttribute("uid", id);
        }

    }

    /**
     * Is the current user logged in via LDAP or single sign-on?
     *
     * @return true if user logged in via LDAP or SSO, false otherwise
     */
    public static final boolean isLdapUser() {
        final Subject subject = SecurityUtils.getSubject();
        // Principals from either "ldapRealm" or "ssoRealm" count; a subject with no principals is
        // never an LDAP user.
        boolean isLdap = subject.getPrincipals() != null && !subject.getPrincipals().fromRealm("ldapRealm").isEmpty();
        if (!isLdap) {
            isLdap = subject.getPrincipals() != null && !subject.getPrincipals().fromRealm("ssoRealm").isEmpty();
        }
        return isLdap;
    }

    /**
     * Is the current user logged in via PREAUTH?
     *
     * @return true if user logged in via PREAUTH, false otherwise
     */
    public static boolean isPreAuthUser() {
        final Subject subject = SecurityUtils.getSubject();
        return SecurityUtil.isPreAuthUser(subject);
    }

    /**
     * Is the user linked to session logged in via PREAUTH?
     *
     * @return true if user logged in via PREAUTH, false otherwise
     */
    public static boolean isPreAuthUser(final Session session) {
        final Subject subject = SecurityUtil.getSubject(session);
        return SecurityUtil.isPreAuthUser(subject);
    }

    private static boolean isPreAuthUser(final Subject subject) {
        // True only when the subject holds at least one principal from "preAuthRealm".
        return subject.getPrincipals() != null && !subject.getPrincipals().fromRealm("preAuthRealm").isEmpty();
    }

    public static final void expungeUserFromAgentRealmCache(final String username) {
        // Both realm caches are purged in order; an exception from the first skips the second and
        // is only logged at debug level.
        try {
            SecurityUtil.expungeUserFromCache(SecurityUtil.agentRealmAuthorizationCacheName, username);
            SecurityUtil.expungeUserFromCache(SecurityUtil.ldapRealmAuthorizationCacheName, username);
        } catch (final Exception e) {
            if (SecurityUtil.log.isDebugEnabled()) {
                SecurityUtil.log.debug("Unable to expire user " + username + " from agent realm cache.", e);
            }
        }
    }

    public static final void expungeUserFromCache(final String cacheName, final String username) {

        final org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtil.getSecurityManager();

        // Cache purging only applies to a DefaultWebSecurityManager whose cache manager is
        // QPLocalCacheManager; in any other setup the method returns without changes.
        final boolean isLocalSecurityManager = securityManager != null
                && securityManager instanceof DefaultWebSecurityManager;
        if (!isLocalSecurityManager) {
            return;
        }
        final DefaultWebSecurityManager defaultWebSecurityManager = (DefaultWebSecurityManager) securityManager;

        final CacheManager cacheManager = defaultWebSecurityManager.getCacheManager();

        final boolean isLocalCacheManager = cacheManager != null && cacheManager instanceof QPLocalCacheManager;
        if (!isLocalCacheManager) {
            return;
        }

        final Cache cache = cacheManager.getCache(cacheName);

        // Keys are matched on the primary principal of a SimplePrincipalCollection, so every
        // cached entry for the username is removed whatever realm it came from; other key types
        // are skipped.
        if ((cache != null) && (cache.keys() != null) && !cache.keys().isEmpty()) {
            for (final Object key : cache.keys()) {
                final boolean keyIsSimplePrincipalCollection = key != null && key instanceof SimplePrincipalCollection;
                if (!keyIsSimplePrincipalCollection) {
                    continue;
                }
                final SimplePrincipalCollection simplePrincipalCollection = (SimplePrincipalCollection) key;
                final Object primaryPrincipalObject = simplePrincipalCollection.getPrimaryPrincipal();
                final boolean primaryPrincipalIsEqualsToUsername = primaryPrincipalObject != null
                        && primaryPrincipalObject.equals(username);
                if (!primaryPrincipalIsEqualsToUsername) {
                    continue;
                }
                cache.remove(key);
                SecurityUtil.log.debug("Removed user {} from cache {}", username, cacheName);
            }
        }
    }


    /**
     * Default username when Subject has no defined principal.
     */
    private static final String ANONYMOUS_USER = "anonymous";

    /**
     * Default ini file to init default SecurityManager from if Subject built by
     * QP does not already have one.
     */
    private static final String DEFAULT_SHIRO_INI = "classpath:shiro.ini";
    /**
     * Non-final and protected, so code in this package or subclasses can replace the converter
     * used for key and plaintext bytes.
     */
    protected static UTF8Util utf8Util = new UTF8Util();
}
