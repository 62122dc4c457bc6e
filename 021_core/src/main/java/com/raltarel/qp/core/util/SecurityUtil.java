/*
 * Answers who and where the caller is by wrapping Apache Shiro: user name, user id, unit id,
 * remote host, and session attributes such as first and last name, locale and text direction, read
 * either from the current thread's subject or from a given session. It also builds subjects.
 * Anonymous subjects carry a host of the form "unitId:id", which the unit-id lookup later parses
 * back. Proxied subjects are marked authenticated under a realm name. A security manager built
 * from classpath:shiro.ini is used when none is registered. Strings are AES-encrypted to Base64
 * and back with a fixed key and one lazily created cipher shared by the synchronized encrypt and
 * decrypt methods. Permission checks let anonymous callers through and otherwise ask Shiro for
 * "module:a:branch".
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.common.utf8.UTF8Util;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.crypto.AesCipherService;
import org.apache.shiro.crypto.CipherService;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;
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

/**
 * SecurityUtil class.
 * 
 */
public class SecurityUtil {
    private static final Logger log = LoggerFactory.getLogger(SecurityUtil.class);

    /**
     * Key used for the AES encryption of texts.
     */
    private static final String AES_KEY = "CHANGE_ME_16_KEY";
    /**
     * Created on the first getCipher call and then reused; only encrypt and decrypt reach it, and
     * both are synchronized on the class, which keeps the lazy creation to one thread at a time.
     */
    private static CipherService cipher;

    /**
     * Turns both the text and the AES_KEY string into bytes, so encrypt and decrypt always derive
     * the same key bytes.
     */
    protected static UTF8Util utf8Util = new UTF8Util();

    /**
     * 
     * @param txt
     *            text
     * @throws QException
     *             exception
     * @return string
     */
    public static final synchronized String encrypt(final String txt) throws QException {
        try {
            // The key bytes are the bytes of AES_KEY as produced by utf8Util, so the key size is
            // that byte length, and AES accepts only 16, 24 or 32 bytes.
            CipherService cipher = getCipher();
            byte[] txtBytes = utf8Util.getBytes(txt);
            byte[] keyBytes = utf8Util.getBytes(AES_KEY);
            // The cipher output is returned as Base64 text, which decrypt turns back into bytes
            // with Base64.decode before decrypting.
            return cipher.encrypt(txtBytes, keyBytes).toBase64();
        } catch (Exception e) {
            // Any failure in conversion or encryption is wrapped as E1441 with the cause's message
            // as its argument.
            throw new QException(e, "QPCore", QExceptionCode.E1441, new String[] {e.getMessage()});
        }
    }

    /**
     * @param encrypted
     *            encrypted string
     * @throws QException
     *             exception
     * @return decrypted string
     */
    public static final synchronized String decrypt(final String encrypted) throws QException {
        String decrypted = null;
        // Null or empty input skips decryption and reaches the E1442 thrown below, so this method
        // never returns null.
        if (encrypted != null && encrypted.length() > 0) {
            try {
                CipherService cipher = getCipher();
                byte[] encryptedBytes = Base64.decode(encrypted);
                byte[] keyBytes = utf8Util.getBytes(AES_KEY);
                // Decrypted bytes are decoded as UTF-8, the Java alias "UTF8", to match the UTF-8
                // bytes produced in encrypt.
                decrypted = new String(cipher.decrypt(encryptedBytes, keyBytes).getBytes(), "UTF8");
                return decrypted;
            } catch (Exception e) {
                // Malformed Base64, a different key or altered cipher text all end here as E1442.
                throw new QException(e, "QPCore", QExceptionCode.E1442, new String[] {e.getMessage()});
            }
        }
        throw new QException(QExceptionCode.E1442, new String[] {"NULL or empty string : " + encrypted});
    }

    /**
     * 
     * @return cipher
     */
    private static final CipherService getCipher() {
        // Not synchronized itself; it relies on its only callers, encrypt and decrypt, holding the
        // class lock.
        if (cipher == null) {
            cipher = new AesCipherService();
        }
        return cipher;
    }

    /**
     * 
     * @return user name (anonymous if not found)
     */
    public static final String getCurrentUserName() {
        // Stays "anonymous" when SecurityUtils cannot supply a subject, for example when no
        // security manager is bound to the thread or the VM.
        String username = "anonymous";
        try {
            Subject subject = SecurityUtils.getSubject();
            // The result can be null when the subject's PrincipalCollection holds no String
            // principal.
            username = getUserName(subject);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Anonymous user intercepted");
            }
        }
        return username;
    }

    /**
     * 
     * @param subject
     *            subject
     * @return user name (anonymous if not found)
     */
    private static final String getUserName(final Subject subject) {
        // A PrincipalCollection yields its first String principal, a plain String is returned as
        // is, and anything else, including null, maps to "anonymous".
        Object principal = subject.getPrincipal();
        if (principal instanceof PrincipalCollection) {
            return ((PrincipalCollection) principal).oneByType(String.class);
        } else if (principal instanceof String) {
            return (String) principal;
        }
        return "anonymous";
    }

    /**
     * 
     * @param subject
     *            subject
     * 
     * @return User Id (0 if not found)
     */
    private static final Integer getUserId(final Subject subject) {
        // Any exception thrown here is caught by the public getUserId(Session), which then returns
        // 0.
        PrincipalCollection principalCollection = subject.getPrincipals();
        Integer userId = principalCollection.oneByType(Integer.class);
        return (userId != null) ? userId.intValue() : Integer.valueOf(0);
    }

    /**
     * 
     * @throws QException
     *             exception
     * @return unit id (0 if none)
     */
    public static final Long getCurrentUnitId() throws QException {
        // The unit id is parsed from the subject's host, not read from the "uid" session attribute
        // that getUnitId(Session) uses.
        Subject subject = SecurityUtils.getSubject();
        return getUnitId(subject);
    }

    /**
     * 
     * @param session
     *            session
     * @return unit id (0 if not found)
     */
    public static final Long getUnitId(final Session session) {
        // Reads the "uid" attribute that updateSessionUnitId writes; a missing value or one that
        // is not a Long gives 0.
        Long unitId = Long.valueOf(0);
        if (session != null) {
            Object sessionUnitId = session.getAttribute("uid");
            if (sessionUnitId != null && sessionUnitId instanceof Long) {
                unitId = (Long) sessionUnitId;
            }
        }
        return unitId;
    }

    /**
     *
     * @param subject
     *            subject
     * @return unit id (0 if not found)
     */
    private static final Long getUnitId(final Subject subject) {
        try {
            // Takes the text after the last colon of the host set by
            // createAnonymousSecuritySubject: host "U:42" gives 42. A host with no colon is parsed
            // whole. A null host or a non-numeric tail throws and falls through to 0, as does any
            // subject that is not a DelegatingSubject.
            if (subject instanceof DelegatingSubject) {
                String hostId = ((DelegatingSubject) subject).getHost();
                String unitId = hostId.substring(hostId.lastIndexOf(':') + 1);
                return Long.parseLong(unitId);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not retrieve unit id from subject [{}] : {}", subject, e.getMessage());
            }
        }
        return Long.valueOf(0);
    }

    /**
     * 
     * @param device
     *            device
     * @return Subject (anonymous)
     */
    public static final Subject createAnonymousSecuritySubject(final Device device) {
        // Uses getSecurityManager, so a manager is built from shiro.ini if none is registered yet.
        Subject.Builder builder = new Subject.Builder(getSecurityManager());
        // If the unit's getUnitId() is U and its getId() is 42, the host becomes "U:42", and
        // getUnitId(Subject) later reads 42 back from it.
        builder.host(device.getUnit().getUnitId() + ":" + device.getUnit().getId());
        return builder.buildSubject();
    }

    /**
     * 
     * @param unit
     *            unit
     * @return Subject (anonymous)
     */
    public static final Subject createAnonymousSecuritySubject(final Unit unit) {
        // Same host layout as the Device overload, taken from the unit directly.
        Subject.Builder builder = new Subject.Builder(getSecurityManager());
        builder.host(unit.getUnitId() + ":" + unit.getId());
        return builder.buildSubject();
    }

    /**
     * 
     * @param userName
     *            user name to assume
     * @param host
     *            host
     * @param ldapPrincipal
     *            if true create LDAP or else INTERNAL
     * @return Subject
     */
    public static final Subject createProxiedSecuritySubject(final String userName, final String host,
            final boolean ldapPrincipal) {
        // Calls SecurityUtils directly with no shiro.ini fallback, so it throws when no security
        // manager is registered.
        Subject.Builder builder = new Subject.Builder(SecurityUtils.getSecurityManager());
        // The realm name "ldapRealm" is the one isLdapUser looks for; every other call is recorded
        // under "INTERNAL".
        SimplePrincipalCollection principals = new SimplePrincipalCollection(userName, ldapPrincipal ? "ldapRealm"
                : "INTERNAL");
        builder.principals(principals);
        // The subject is marked authenticated without any credential check, so it acts as userName
        // from the moment it is built.
        builder.authenticated(true);
        builder.host(host);
        return builder.buildSubject();
    }

    /**
     * 
     * @param module
     *            module
     * @param branchId
     *            branch identifier
     * @return Boolean value
     */
    public static final boolean hasPermission(final String module, final Integer branchId) {
        // Anonymous callers, including those for which no subject can be obtained, are always
        // allowed.
        if (!"anonymous".equals(getCurrentUserName())) {
            // The permission string is module, ":a:" and branch: module "queue" with branch 5
            // checks "queue:a:5", and a null branch checks "queue:a:null".
            return SecurityUtils.getSubject().isPermitted(module + ":a:" + branchId);
        }
        return true;
    }

    /**
     * @param module
     *            module
     * @param branchId
     *            branch
     * @throws QException
     *             exception
     */
    public static final void checkPermission(final String module, final Integer branchId) throws QException {
        // A denied check throws E1094 with user name, module and branch id as message arguments.
        if (!hasPermission(module, branchId)) {
            throw new QException(QExceptionCode.E1094,
                    new String[] {getCurrentUserName(), module, branchId.toString()});
        }
    }

    /**
     *
     * @return first name
     */
    public static String getFirstName() {
        // getSession() creates a session if none exists; the value is null when "fn" was never
        // set.
        return (String) SecurityUtils.getSubject().getSession().getAttribute("fn");
    }

    /**
     *
     * @return last name
     */
    public static String getLastName() {
        return (String) SecurityUtils.getSubject().getSession().getAttribute("ln");
    }

    /**
     *
     * @return session id if exists
     */
    public static String getShiroSessionId() {
        // getSession(false) never creates a session, so callers get null when none exists.
        Session session = SecurityUtils.getSubject().getSession(false);
        if (session != null) {
            Serializable id = session.getId();
            return id.toString();
        } else {
            return null;
        }
    }

    /**
     *
     * @return document direction (ltr or rtl)
     */
    public static String getDirection() {
        // A missing "rtl" attribute or a false value both give "ltr".
        Boolean rtl = (Boolean) SecurityUtils.getSubject().getSession()
                .getAttribute("rtl");
        if (rtl != null && rtl.booleanValue()) {
            return "rtl";
        }
        return "ltr";
    }

    /**
     *
     * @return current locale as String
     */
    public static String getLocale() {
        // Null when the "lc" attribute was never set on the session.
        return (String) SecurityUtils.getSubject().getSession()
                .getAttribute("lc");
    }

    /**
     * Returns the session.
     *
     * @param sessionId
     *            A Session Id
     * @return Return the Shiro Session , to share with others contexts.
     */
    public static final Session getSession(final Serializable sessionId) {
        // The registered manager must be a DefaultWebSecurityManager, otherwise this cast throws
        // ClassCastException.
        DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager) SecurityUtils.getSecurityManager();
        SessionManager sessionManager = securityManager.getSessionManager();
        DefaultSessionKey sessionKey = new DefaultSessionKey(sessionId);
        return sessionManager.getSession(sessionKey);
    }

    /**
     *
     * @return SecurityManager
     */
    public static final SecurityManager getSecurityManager() {
        // The first call without a registered manager builds one from shiro.ini and registers it
        // VM-wide, so later calls and SecurityUtils.getSubject see that same manager.
        SecurityManager securityManager = null;
        try {
            securityManager = SecurityUtils.getSecurityManager();
        } catch (UnavailableSecurityManagerException use) {
            // No security manager available, fall back to the one from shiro.ini
            securityManager = initializeDefaultSecurityManager();
        }
        return securityManager;
    }

    /**
     * Creates a security manager from classpath:shiro.ini and registers it.
     * 
     * @return security manager
     */
    private static final SecurityManager initializeDefaultSecurityManager() {
        // Building the manager from the ini file and setting it globally happen together, so the
        // fallback is installed once and not rebuilt on each call.
        Factory factory = new IniSecurityManagerFactory("classpath:shiro.ini");
        SecurityManager securityManager = (SecurityManager) factory.getInstance();
        SecurityUtils.setSecurityManager(securityManager);
        return securityManager;
    }

    /**
     * Get the userID from the provide session.
     * 
     * @param session
     *            to provide userId.
     * @return UserId
     */
    public static Integer getUserId(final Session session) {
        if (session != null) {
            try {
                // Wraps the session in a fresh subject so its stored principals can be read. A
                // null session, or any failure in building the subject or reading the id, gives 0.
                Subject builtSubject = getSubject(session);

                return getUserId(builtSubject);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not get subject from Session : {}", e.getMessage());
                }
            }
        }
        return Integer.valueOf(0);
    }

    /**
     * Get the userName of the session.
     * 
     * @param session
     *            to provide session object
     * @return user name (anonymous if not found)
     */
    public static String getUserName(final Session session) {
        if (session != null) {
            try {
                // A null session or any failure gives "anonymous". A session whose principals hold
                // no String can still give null, through getUserName(Subject).
                return getUserName(getSubject(session));
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not get subject from Session : {}", e.getMessage());
                }
                return "anonymous";
            }
        }

        return "anonymous";
    }

    /**
     * @return the remoteHost
     */
    public static final String getRemoteHost() {
        String host = "localhost";
        // Only a WebSubject carries a servlet request; any other subject reports "localhost".
        Subject subject = SecurityUtils.getSubject();
        if (subject instanceof WebSubject) {
            host = ((WebSubject) subject).getServletRequest().getRemoteHost();
        }
        return host;
    }

    /**
     * 
     * @param session
     *            session
     * @return subject
     */
    public static final Subject getSubject(final Session session) {

        // No shiro.ini fallback here, unlike getSecurityManager, so this throws when no manager is
        // registered.
        SecurityManager securityManager = SecurityUtils.getSecurityManager();

        // The built subject resolves its principals and authentication state from the given
        // session.
        Subject builtSubject = new Subject.Builder(securityManager).session(session).buildSubject();

        return builtSubject;
    }

    /**
     * Update the session with the given unitId.
     *
     * @param unitId
     *            to set a new unit id in session.
     */
    public static final void updateSessionUnitId(final Long unitId) {
        Subject subject = SecurityUtils.getSubject();
        // Don't create a session if none exists.
        Session session = subject.getSession(false);
        if (session != null) {
            // getUnitId(Session) reads this value back only as a Long.
            session.setAttribute("uid", unitId);
        }
    }

    /**
     * 
     * @return true if current user is authenticated as LDAP user
     */
    public static final boolean isLdapUser() {
        Subject subject = SecurityUtils.getSubject();
        // Users from "ssoRealm" count as LDAP users as well.
        boolean ldapRealm = !subject.getPrincipals().fromRealm("ldapRealm").isEmpty();
        if (!ldapRealm) {
            ldapRealm = !subject.getPrincipals().fromRealm("ssoRealm").isEmpty();
        }
        return ldapRealm;
    }
}
