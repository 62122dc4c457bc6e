/*
 * Extends Shiro's HTTP Basic filter so that logins arriving under a context path containing
 * "qsystem/rest" are flagged in the thread context, which makes QPAgentShiroRealm use the central
 * database. After a successful login the filter sets session attributes from both data sources
 * through QPSessionFilterUtil and writes an audit record. Failed logins are audited too, and an
 * error while auditing is only logged, so it does not change the login outcome. The audit sender
 * reads the agent data source from this filter each time it is called, so a source injected after
 * construction is used.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.audit.AAAAuditEventSender;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QP Basic Authentication filter. DataSource for both local and Central DB's needs to be injected.
 *
 */
public class QPBasicAuthenticationFilter extends BasicHttpAuthenticationFilter {

    private static final Logger log = LoggerFactory.getLogger(QPBasicAuthenticationFilter.class);

    /**
     * Matched as a substring anywhere in the context path, not as a prefix.
     */
    private static final String CENTRAL_PATH = "qsystem/rest";

    /**
     * A datasource - access to the local QP database
     */
    private DataSource agentDataSource;

    /**
     * A datasource - access to the central QP database.
     */
    private DataSource centralDataSource;

    /**
     * The anonymous subclass reads the field at call time rather than copying it, so
     * setAgentDataSource works even after this field is built.
     */
    private AAAAuditEventSender auditEventSender = new AAAAuditEventSender() {
        @Override
        protected DataSource getAgentDatasource() {
            return QPBasicAuthenticationFilter.this.agentDataSource;
        }
    };

    /**
     * Called on successful authentication methods.
     */
    @Override
    protected boolean onLoginSuccess(AuthenticationToken token, Subject subject,
            ServletRequest request, ServletResponse response) throws Exception {
        // The superclass result is kept and returned unchanged. Session attributes are set only
        // after the superclass handler has run.
        boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request, response);
        QPSessionFilterUtil.setSessionAttributes(subject, (HttpServletRequest) request, agentDataSource, centralDataSource);
        // The audit sender is one shared instance per filter, so the principal is set on it right
        // before each audit call.
        auditEventSender.setPrincipal(token);
        auditEventSender.auditBasicLogin();
        return continueWebContainerFilterChain;
    }

    @Override
    protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException exception,
                    ServletRequest request, ServletResponse response) {
        auditEventSender.setPrincipal(token);
        try {
            // Errors from auditing are caught here so that the superclass failure handling below
            // still runs.
            auditEventSender.auditBasicLogin(exception);
        } catch (Exception e) {
           log.error("Failed to audit failed basic login attempt for {}", auditEventSender.getPrincipal());
        }
        return super.onLoginFailure(token, exception, request, response);
    }

    @Override
    protected boolean isLoginAttempt(ServletRequest request, ServletResponse response) {
        String contextPath = WebUtils.getContextPath((HttpServletRequest) request);
        if (contextPath.contains(CENTRAL_PATH)) {
            // Only the presence of this entry matters to the realm. It is put before the
            // superclass decides whether this is a login attempt, so it is in place for the login
            // that follows on this thread.
            ThreadContext.put("CENTRAL_AUTH", Boolean.TRUE);
        }
        return super.isLoginAttempt(request, response);
    }

    @Override
    protected String getPathWithinApplication(ServletRequest request) {
        // Path matching uses the full request URI, context path included, instead of the path
        // relative to the application.
        return WebUtils.getRequestUri(WebUtils.toHttp(request));
    }

    public void setAgentDataSource(DataSource agentDataSource) {
        this.agentDataSource = agentDataSource;
    }

    public void setCentralDataSource(DataSource centralDataSource) {
        this.centralDataSource = centralDataSource;
    }

}
