package com.raltarel.qp.core.aaa;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for creating a {@link Subject} based on the state of user data conveyed by a {@link Command}.
 * 
 * This class is used when a remote user, be it another component or a human user, access QP through a
 * proxy component such as the Agent framework.
 */
public class ProxyOriginUtil {

    private static final Logger log = LoggerFactory.getLogger(ProxyOriginUtil.class);

    /**
     * Attach the remote user's security context to the given command.
     * 
     * @param command
     *            the command to coat the given user's security context with.
     */
    public void attachProxyUserDataToCommand(Command command) {
        // The three parameter keys set here must match the keys read back in
        // createThreadStateFromProxiedCall and isProxiedSecurityPrincipalSet.
        String origin = SecurityUtil.getRemoteHost();
        command.setParameter("proxiedRemoteHost", origin);

        String principal = SecurityUtil.getCurrentUserName();
        command.setParameter("proxiedPrincipal", principal);

        // The reader treats the mere presence of this parameter as LDAP, so it is only ever set to
        // TRUE and otherwise left out; a stored FALSE would still count as LDAP.
        if (SecurityUtil.isLdapUser()) {
            command.setParameter("IS_LDAP_PRINCIPAL", Boolean.TRUE);
        }
    }

    /**
     * Read the given {@link Command}'s security context, create an appropriate {@link Subject} and bind it to the
     * current thread.
     * 
     * Prerequisites: The {@link Command} must contain a user name to be successful.
     * 
     * @param command
     * @return the bound {@link ThreadState} containing a security principal for the proxied user.
     * @throws QException
     *             if the given command contains no user name.
     */
    public ThreadState createThreadStateFromProxiedCall(Command command) throws QException {

        String principal = (String)command.getParameter("proxiedPrincipal");
        String remoteHost = (String)command.getParameter("proxiedRemoteHost");
        Boolean ldapUser = (Boolean)command.getParameter("IS_LDAP_PRINCIPAL");

        // A missing, empty or whitespace-only name fails with E3442 before any subject is created
        // or bound.
        if (!isUsernameSet(principal)) {
            throw new QException(QExceptionCode.E3442);
        }
        // Presence, not value, decides: any non-null entry means LDAP.
        boolean isLDAP = ldapUser != null;
        Subject subject = SecurityUtil.createProxiedSecuritySubject(principal, remoteHost, isLDAP);
        log.debug("Binding subject with principal \"{}\" on host \"\" in thread : \"\")", principal, remoteHost, Thread.currentThread()
                .getName());
        // The returned state is already bound; the caller owns it and should restore or clear it
        // when done, or the subject stays bound to this thread.
        return bindThreadState(subject);
    }

    public ThreadState createAnonymousThreadStateFromProxiedCall(String originatingHost) {
        Subject subject = SecurityUtil.createAnonymousSecuritySubject(originatingHost);
        log.debug("Binding anonymous subject on host \"\" in thread : \"\")", originatingHost, Thread.currentThread().getName());
        return bindThreadState(subject);
    }

    private ThreadState bindThreadState(Subject subject) {
        ThreadState threadState = new SubjectThreadState(subject);
        threadState.bind();
        return threadState;
    }

    public boolean isProxiedSecurityPrincipalSet(Command command) {
        String principal = (String)command.getParameter("proxiedPrincipal");
        return isUsernameSet(principal);
    }

    /**
     * Whitespace-only counts as unset, so "  " gives false, the same as null.
     */
    private boolean isUsernameSet(String username) {
        return username != null && username.trim().length() > 0;
    }

}
