package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.SystemParamUtil;
import com.raltarel.qp.core.aaa.audit.AAAAuditEventSender;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.sourceforge.spnego.SpnegoHttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro FormAuthentication filter. Basically the same as the Shiro default implementation. Adds SSO login,
 * propagates the login failure message and keeps the session attributes over a login.
 * DataSource for both local and Central DB's needs to be injected.
 *
 */
public class QPFormAuthenticationFilter extends FormAuthenticationFilter {

    private static final Logger log = LoggerFactory.getLogger(QPBasicAuthenticationFilter.class);

    /**
     * A datasource - access to the local QP database
     */
    private DataSource agentDataSource;

    /**
     * A datasource - access to the central QP database.
     */
    private DataSource centralDataSource;

    private AAAAuditEventSender auditEventSender = new AAAAuditEventSender() {
        @Override
        protected DataSource getAgentDatasource() {
            return QPFormAuthenticationFilter.this.agentDataSource;
        }
    };

    /**
     * Default constructor.
     */
    public QPFormAuthenticationFilter() throws Exception {
    }

    /**
     * Sets the message of the login exception as the failure request attribute, instead of the exception class name.
     */
    @Override
    protected void setFailureAttribute(ServletRequest request, AuthenticationException ae) {
        // Stores the exception message, such as "error.login.noSuchUser:name", or null when there
        // is no exception.
        String message = null;
        if (ae != null) {
            message = ae.getMessage();
        }
        request.setAttribute(getFailureKeyAttribute(), message);
    }

    /**
     * Called on successful authentication. Sets the session attributes and audits the login.
     */
    @Override
    protected boolean onLoginSuccess(AuthenticationToken token, Subject subject,
            ServletRequest request, ServletResponse response) throws Exception {
        // The principal is set before the session work so the audit below reports this login's
        // user.
        auditEventSender.setPrincipal(token);
        boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request, response);
        QPSessionFilterUtil.setSessionAttributes(subject, (HttpServletRequest) request, agentDataSource, centralDataSource);
        auditEventSender.auditFormLogin();
        return continueWebContainerFilterChain;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        // Plain form handling applies when SSO is off, a request is saved, a failure message is
        // present, or the request is for login.jsp. This keeps a failed SSO attempt from starting
        // again on the login page.
        if (!isSSOEnabled() ||
                WebUtils.getSavedRequest(null) != null ||
                request.getAttribute("failMessage") != null ||
                request.getParameter("failMessage") != null ||
                ((ShiroHttpServletRequest) request).getRequestURL().toString().contains("/login.jsp")) {
            return super.onAccessDenied(request, response);
        }
        /** HOOK for SSO / SPNEGO */
        SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse((HttpServletResponse) response);
        try {
            Subject subject = getSubject(request, spnegoResponse);
            // The SSO token carries the request and the wrapped response under the keys "request"
            // and "response".
            SSOAuthenticationToken ssoAuthenticationToken = new SSOAuthenticationToken(new HashMap<String, Object>() {{
                put("request", request);
                put("response", spnegoResponse);
            }});
            subject.login(ssoAuthenticationToken);
            return onLoginSuccess(ssoAuthenticationToken, subject, request, response);
        } catch (AuthenticationException e) {
            // A status already written by SPNEGO stands as the response, so the chain stops;
            // otherwise the request is saved and the user is sent to the login page.
            if (spnegoResponse.isStatusSet()) {
                return false;
            } else {
                saveRequestAndRedirectToLogin(request, response);
                return false;
            }
        }
    }

    private boolean isSSOEnabled() {
        // Read from the agent database on each call. A missing value or anything other than "true"
        // (any case) means SSO is off.
        return Boolean.parseBoolean(SystemParamUtil.getParameterValue(agentDataSource, "aaa.sso.enabled"));
    }

    public void setAgentDataSource(DataSource agentDataSource) {
        this.agentDataSource = agentDataSource;
    }

    public void setCentralDataSource(DataSource centralDataSource) {
        this.centralDataSource = centralDataSource;
    }

    @Override
    protected String getPathWithinApplication(ServletRequest request) {
        return WebUtils.getRequestUri(WebUtils.toHttp(request));
    }
    
    @Override
    protected void redirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
        String loginUrl = getLoginUrl();
        // The redirect is not context-relative, so the login URL must already contain the context
        // path.
        WebUtils.issueRedirect(request, response, loginUrl, null, false);
    }

    @Override
    protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException exception,
                    ServletRequest request, ServletResponse response) {
        auditEventSender.setPrincipal(token);
        try {
            // An audit failure is logged and swallowed so the normal failure handling still runs.
            auditEventSender.auditFailedFormLogin(exception);
        } catch (Exception e) {
            log.error("Failed to audit failed basic login attempt for {}", auditEventSender.getPrincipal());
        }
        return super.onLoginFailure(token, exception, request, response);
    }
    
    /**
     * Make sure to copy all attributes from current session to new session.
     */
    protected boolean executeLogin(ServletRequest request, ServletResponse response) throws Exception {
        // Replaces Shiro's login so the attributes of the previous session carry over into the new
        // session.
        AuthenticationToken token = createToken(request, response);
        assertThatTokenIsNotNull(token);

        try {
            Subject subject = getSubject(request, response);
            // The old session is copied and stopped before login, so the login gets a fresh
            // session. The copied attributes are restored first, and onLoginSuccess then sets its
            // own on top.
            LinkedHashMap<Object, Object> attributes = logoutPreviousSessionAndRetainSessionAttributes(subject);
            subject.login(token);
            reAddAttributesToNewSession(subject, attributes);
            return onLoginSuccess(token, subject, request, response);
        } catch (AuthenticationException e) {
            return onLoginFailure(token, e, request, response);
        }
    }

    private void assertThatTokenIsNotNull(AuthenticationToken token) {
        if (token == null) {
            String msg = "createToken method implementation returned null. A valid non-null AuthenticationToken "
                + "must be created in order to execute a login attempt.";
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Stops the current session, if any, so that the login starts with a new session, and returns the
     * non-null attributes of the stopped session. The stopped session is flagged as being replaced at login.
     */
    private LinkedHashMap<Object, Object> logoutPreviousSessionAndRetainSessionAttributes(Subject subject) {
        LinkedHashMap<Object, Object> attributes = new LinkedHashMap<>(); 
        Session session = subject.getSession(false);
        if (session != null) {
            // there is an old session, copy its attributes and flag it as being replaced
            attributes = copyAttributesFromSession(session);
            // Set after copying, so the new session does not inherit the flag.
            session.setAttribute("QPSessionIsBeingReplacedAtLogin", Boolean.TRUE);
            session.stop();
        }
        return attributes;
    }

    private LinkedHashMap<Object, Object> copyAttributesFromSession(Session session) {
        LinkedHashMap<Object, Object> attributes = new LinkedHashMap<>();
        Collection<Object> keys = session.getAttributeKeys();
        for (Object key : keys) {
            Object value = session.getAttribute(key);
            // Null values are skipped and not carried into the new session.
            if (value != null) {
                attributes.put(key, value);
            }
        }
        return attributes;
    }

    private void reAddAttributesToNewSession(Subject subject, LinkedHashMap<Object, Object> attributes) {
        // getSession() creates the new session if the login has not already done so.
        Session session = subject.getSession();
        for (Object key : attributes.keySet()) {
            session.setAttribute(key, attributes.get(key));
        }
    }
}
