/*
 * Logs a user in from a username carried in an HTTP request header, where the names of all headers
 * read are looked up as central system parameters. When Shiro denies access, executeLogin reads
 * the username header and, if it is present, builds a PreAuthAuthenticationToken. It then stores
 * groups parsed from two more headers in the session, stops that session while keeping its
 * attributes, logs the subject in, and copies the attributes into the new session. Success sets
 * further session attributes and sends an audit event. Failure audits the attempt and falls back
 * to Shiro's default handling. Non-HTTP requests and requests without the header pass through
 * unchanged.
 */
package com.raltarel.qp.core.aaa.shiro.preauth;

import com.raltarel.qp.core.aaa.CentralSystemParamUtil;
import com.raltarel.qp.core.aaa.audit.AAAAuditEventSender;
import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.shiro.QPSessionFilterUtil;
import com.raltarel.qp.core.aaa.shiro.QPShiroUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Filter extends AuthenticatingFilter {

  protected static final String DUMMY_PASSWORD = "dummy";
  private static final Logger log = LoggerFactory.getLogger(Filter.class);

  /**
   * Reads a central system parameter. The default constructor wires it to CentralSystemParamUtil,
   * and the package-private constructor accepts any replacement.
   */
  interface ParameterRetriever {

    String getParameterValue(DataSource dataSource, String parameterId);
  }

  /**
   * Supplies the subject for a request. The default implementation delegates to the filter's
   * inherited getSubject.
   */
  interface SubjectInspector {

    Subject getSubject(ServletRequest request, ServletResponse servletResponse);
  }

  private static class DefaultSubjectInspector implements SubjectInspector {

    private Filter filter;

    public DefaultSubjectInspector(Filter filter) {
      this.filter = filter;
    }

    @Override
    public Subject getSubject(ServletRequest request, ServletResponse response) {
      return filter.getSubject(request, response);
    }
  }

  private final SubjectInspector subjectInspector;

  private final ParameterRetriever parameterRetriever;

  /**
   * Null until setAgentDataSource is called after construction. It is used by the audit sender and
   * by the session attribute setup on login success.
   */
  private DataSource agentDataSource;
  private final DataSource centralDataSource;

  private final AAAAuditEventSender auditEventSender;

  /**
   * Lazily filled by isEnabled on its first call and never reread afterwards.
   */
  private Boolean enabled;

  /**
   * The audit sender is an anonymous subclass that reads agentDataSource from this filter each
   * time it needs it. A data source set later through setAgentDataSource is therefore still seen.
   */
  public Filter() throws Exception {
    subjectInspector = new DefaultSubjectInspector(this);
    auditEventSender = new AAAAuditEventSender() {
      @Override
      protected DataSource getAgentDatasource() {
        return Filter.this.agentDataSource;
      }
    };
    centralDataSource = QPShiroUtil.getCentralDataSource();
    parameterRetriever = new ParameterRetriever() {
      @Override
      public String getParameterValue(DataSource centralDataSource, String parameterId) {
        return CentralSystemParamUtil.getParameterValue(centralDataSource, parameterId);
      }
    };
  }

  Filter(SubjectInspector subjectInspector, ParameterRetriever parameterRetriever,
      AAAAuditEventSender auditEventSender, DataSource centralDataSource) throws Exception {
    this.subjectInspector = subjectInspector;
    this.parameterRetriever = parameterRetriever;
    this.auditEventSender = auditEventSender;
    this.centralDataSource = centralDataSource;
  }

  /**
   * The principal is recorded on the audit sender before anything else, so the final audit call
   * refers to this token. The result of Shiro's default handling is what is returned, after the
   * session attributes are set and the login is audited.
   */
  @Override
  protected boolean onLoginSuccess(AuthenticationToken token, Subject subject,
      ServletRequest request, ServletResponse response) throws Exception {
    auditEventSender.setPrincipal(token);
    boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request,
        response);
    QPSessionFilterUtil.setSessionAttributes(subject, (HttpServletRequest) request, agentDataSource,
        centralDataSource);
    auditEventSender.auditFormLogin();
    return continueWebContainerFilterChain;
  }

  /**
   * Every denied request tries a header login. When no username header is present, executeLogin
   * returns true and the chain continues without authentication.
   */
  @Override
  protected boolean onAccessDenied(ServletRequest request, ServletResponse response)
      throws Exception {

    return executeLogin(request, response);
  }

  public void setAgentDataSource(DataSource agentDataSource) {
    this.agentDataSource = agentDataSource;
  }

  /**
   * The full request URI, including the context path, is used instead of Shiro's context-relative
   * path. Configured paths are therefore matched against the whole URI.
   */
  @Override
  protected String getPathWithinApplication(ServletRequest request) {
    return WebUtils.getRequestUri(WebUtils.toHttp(request));
  }

  /**
   * The redirect carries no query parameters and is not context-relative, so the login URL is used
   * exactly as configured.
   */
  @Override
  protected void redirectToLogin(ServletRequest request, ServletResponse response)
      throws IOException {
    String loginUrl = getLoginUrl();
    WebUtils.issueRedirect(request, response, loginUrl, null, false);
  }

  /**
   * Audit errors are only logged, so Shiro's failure handling still runs and decides the return
   * value.
   */
  @Override
  protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException exception,
      ServletRequest request, ServletResponse response) {
    auditEventSender.setPrincipal(token);
    try {
      auditEventSender.auditFailedFormLogin(exception);
    } catch (Exception e) {
      log.error("Failed to audit failed basic login attempt for {}", auditEventSender.getPrincipal());
    }
    return super.onLoginFailure(token, exception, request, response);
  }

  @Override
  protected boolean executeLogin(ServletRequest request, ServletResponse response)
      throws Exception {
    if (request instanceof HttpServletRequest) {
      HttpServletRequest httpServletRequest = (HttpServletRequest) request;
      String user = getHeader(httpServletRequest, "aaa.preauth.header.username");
      if (isUserHeaderSet(user)) {
        // AuthenticatingFilter derives rememberMe and host from the request and passes them to the
        // four-argument createToken below. The null password is ignored there.
        AuthenticationToken token = createToken(user, null, request, response);
        assertThatTokenIsNotNull(token);
        try {
          Subject subject = subjectInspector.getSubject(request, response);

          // Groups must be written before the old session is copied and stopped, so that they are
          // carried into the session created by the login.
          addGroupToSessionAttributes(subject, httpServletRequest);
          LinkedHashMap<Object, Object> attributes
              = logoutPreviousSessionAndRetainSessionAttributes(subject);

          subject.login(token);

          // Runs after login, so subject.getSession() here yields the session in use after login
          // rather than the stopped one.
          reAddAttributesToNewSession(subject, attributes);
          return onLoginSuccess(token, subject, request, response);

        } catch (AuthenticationException e) {
          log.debug("Authentication failure in preAuth filter: ", e);
          return onLoginFailure(token, e, request, response);
        }
      }
    }
    // Reached for non-HTTP requests and for requests whose username header is absent.
    return true;
  }

  /**
   * The password is dropped, so the token carries only the username, host and remember-me flag.
   */
  @Override
  protected AuthenticationToken createToken(String username, String password,
      boolean rememberMe, String host) {
    return new PreAuthAuthenticationToken(host, rememberMe, username);
  }

  private String getHeader(HttpServletRequest httpServletRequest, String headerParameterName) {
    String headerName = getHeaderName(headerParameterName);
    String headerValue = httpServletRequest.getHeader(headerName);
    log.debug("Header {} has value {}", headerName, headerValue);
    return headerValue;
  }

  private String getHeaderName(String parameterId) {
    log.debug("Reading parameter: {}", parameterId);
    return parameterRetriever.getParameterValue(centralDataSource, parameterId);
  }

  /**
   * Group headers come first, then branch headers, in one insertion-ordered set. An absent header
   * contributes nothing.
   */
  private void addGroupToSessionAttributes(Subject subject, HttpServletRequest httpServletRequest) {
    String groupsHeaderValue = getHeader(httpServletRequest, "aaa.preauth.header.group_mapping_ids");
    String officeIds = getHeader(httpServletRequest, "aaa.preauth.header.branch_mapping_ids");
    HashSet<LdapGroup> groups = new LinkedHashSet<>();
    groups.addAll(parseGroupValues(groupsHeaderValue));
    groups.addAll(parseGroupValues(officeIds));
    subject.getSession().setAttribute(PreAuthSessionAttributes.GROUPS, groups);
  }

  // Returns the text after the first double quote, up to the next one, if the value is quoted
  private String removeEscapeCharacters(String escapedValue) {
    // For example, "admins" in quotes splits into an empty string and admins, giving admins, while
    // a"b"c gives b. A value with no quote splits into a single element and is returned unchanged.
    String[] parsedValued = escapedValue.split("\"");
    if (parsedValued.length > 1) {
      return parsedValued[1];
    } else {
      return escapedValue;
    }
  }

  private HashSet<LdapGroup> parseGroupValues(String groups) {
    HashSet<LdapGroup> groupsSet = new LinkedHashSet<>();

    if (groups != null) {
      // For example, a value of "g1", g2 with g1 quoted splits into two entries. After trimming
      // and unquoting these become g1 and g2.
      for (String group : groups.split(",")) {
        LdapGroup authorizationGroup = new LdapGroup();
        String unescapedGroupName = removeEscapeCharacters(group.trim());
        authorizationGroup.setName(unescapedGroupName);
        groupsSet.add(authorizationGroup);
      }
    }

    return groupsSet;
  }

  private boolean isUserHeaderSet(String user) {
    return user != null;
  }

  /**
   * Never used for header logins, because executeLogin builds its token from the header value
   * instead.
   */
  @Override
  protected AuthenticationToken createToken(ServletRequest request, ServletResponse response)
      throws Exception {
    return null;
  }

  private void assertThatTokenIsNotNull(AuthenticationToken token) {
    if (token == null) {
      String msg = "createToken method implementation returned null. A valid non-null "
          + "AuthenticationToken "
          + "must be created in order to execute a login attempt.";
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Returns an empty map when the subject has no session. Called from executeLogin, a session
   * always exists by this point, because storing the groups created one. getSession(false) is used
   * so that no session is created here.
   */
  private LinkedHashMap<Object, Object> logoutPreviousSessionAndRetainSessionAttributes(
      Subject subject) {
    LinkedHashMap<Object, Object> attributes = new LinkedHashMap<>();
    Session session = subject.getSession(false);
    if (session != null) {
      attributes = copyAttributesFromSession(session);
      // The marker is set before stop, so it is present on the session while it is being stopped.
      session.setAttribute("QPSessionIsBeingReplacedAtLogin", Boolean.TRUE);
      session.stop();
    }
    return attributes;
  }

  /**
   * Only non-null values are copied.
   */
  private LinkedHashMap<Object, Object> copyAttributesFromSession(Session session) {
    LinkedHashMap<Object, Object> attributes = new LinkedHashMap<>();
    Collection<Object> keys = session.getAttributeKeys();
    for (Object key : keys) {
      Object value = session.getAttribute(key);
      if (value != null) {
        attributes.put(key, value);
      }
    }
    return attributes;
  }

  private void reAddAttributesToNewSession(Subject subject,
      LinkedHashMap<Object, Object> attributes) {
    Session session = subject.getSession();
    for (Object key : attributes.keySet()) {
      session.setAttribute(key, attributes.get(key));
    }
  }

  /**
   * parseBoolean yields false for a missing parameter or any value other than "true", ignoring
   * case.
   */
  public boolean isEnabled() {
    if (enabled == null) {
      enabled = Boolean
          .parseBoolean(CentralSystemParamUtil.getParameterValue(centralDataSource, "aaa.preauth.enabled"));
      log.debug("Pre Auth Filter is enabled: {}", enabled);
    }
    return enabled;
  }
}
