package com.raltarel.qp.core.aaa.shiro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web session manager that, on session expiry, asks the local server via REST to expire the session of the user on its unit.
 */
public class QPLocalWebSessionManager extends DefaultWebSessionManager {
  /**
   * Logger
   */
  private static final Logger log = LoggerFactory.getLogger(QPLocalWebSessionManager.class);

  public static final String SESSION_PRM_UID = "uid";

  /**
   * Returned when the user can not be identified.
   */
  public static final String ANONYMOUS_USER = "anonymous";

  /**
   * This method provides the possibility to clean up any remaining expiry dependencies.
   */
  @Override
  protected void onExpiration(Session session, ExpiredSessionException expiredSessionException, SessionKey sessionKey) {
    String userName = getUserName(session);
    Long unitId = getUnitId(session);
    if (log.isDebugEnabled()) {
      log.debug("Expiring session for user [{}] on unit [{}]", userName, unitId);
    }

    // Unregister the login for the qms internal object
    if (userName != null && unitId != null && unitId > 10000000000l) {
      try {
        String expireSessionUri = getExpireSessionURI(userName, unitId);
        log.info("Closing session for user [{}] on host {}", userName, session.getHost());
        invokeRESTfulWebService("PUT", expireSessionUri, null);
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug("Failed to expire session for userName: " + userName + ", unitId: " + unitId);
        }
      }
    }
    super.onExpiration(session, expiredSessionException, sessionKey);
  }

  /**
   * The stored session for the key, read without validating it, so an expired or stopped session
   * is returned as it is.
   */
  public Session getSessionWithoutValidation(SessionKey sessionKey) throws UnknownSessionException {
    return retrieveSession(sessionKey);
  }

  /**
   * Invokes non-secure RESTful Web Service using the given HTTP method and reads the result.
   * 
   * @param requestMethod
   *          {@code GET, PUT} etc.
   * @param uri
   *          the full URI to the resource receiving the request
   * @param content
   *          optional content to be sent in the request, (in the PUT op for instance) or {@code null} for no extra information to go
   *          in the request body
   * @return The first line of the response content.
   * @throws IOException
   *           in case any error occurs.
   */
  private String invokeRESTfulWebService(String requestMethod, String uri, String content) throws IOException {
    String buffer = null;

    // Create connection
    URL u = new URL(uri);
    HttpURLConnection uc = (HttpURLConnection) u.openConnection();

    // Set properties and defaults
    uc.setRequestProperty("Content-Type", "text/plain");
    uc.setRequestProperty("Accept", "text/plain");
    uc.setRequestMethod(requestMethod);

    // Write out the post data if present
    uc.setDoOutput(true);
    if (null != content) {
      OutputStreamWriter out = new OutputStreamWriter(uc.getOutputStream());
      out.write(content);
      out.close();
    }

    // Receive and parse the response
    uc.connect();
    int status = uc.getResponseCode();

    // Any status other than 200 or 204 is only logged. For statuses of 400 and above,
    // getInputStream then throws an IOException, which onExpiration catches.
    if (HttpURLConnection.HTTP_OK != status && HttpURLConnection.HTTP_NO_CONTENT != status) {
      String[] messageArgs = { u.toString(), uc.getHeaderField("ERROR_CODE"), uc.getHeaderField("ERROR_MESSAGE") };
      log.error("Could not invoke call to [{}]. Received {} : {}", messageArgs);
    }

    InputStream in = uc.getInputStream();
    // The reader uses the platform default charset, and only the first line of the response is
    // returned.
    BufferedReader d = new BufferedReader(new InputStreamReader(in));

    // Read the response
    buffer = d.readLine();

    return buffer;
  }

  /**
   * Construct an URI to the REST resource for expiring the session of the given user on the given unit
   * 
   * @param unitId
   * @param userName
   * @return URI to the REST resource
   */
  private String getExpireSessionURI(String userName, Long unitId) throws UnsupportedEncodingException {

    String serverPort = System.getProperty("agent.http.port");
    if (Integer.getInteger("aaa.session-expire.http.port") != null) {
      serverPort = Integer.getInteger("aaa.session-expire.http.port").toString();
    }
    StringBuilder sb = new StringBuilder("http://127.0.0.1:").append(serverPort).append("/rest/admin/expireSession")
        .append("?userName=").append(URLEncoder.encode(userName, "UTF-8"))
        .append("&unitId=").append(unitId);
    return sb.toString();
  }

  /**
   * Helper method
   */
  public static final Long getUnitId(Session session) {
    // 0 is returned when the session is null or "uid" holds anything other than a Long, such as an
    // Integer.
    Long unitId = 0L;
    if (session != null) {
      Object sessionUnitId = session.getAttribute(SESSION_PRM_UID);
      if (sessionUnitId != null && sessionUnitId instanceof Long) {
        unitId = (Long) sessionUnitId;
      }
    }
    return unitId;
  }

  /*
   * Helper methods
   */
  private static final Subject getSubject(Session session) {
    org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();
    // This builds a subject bound to the expiring session so its principal can be read. It needs
    // the SecurityUtils security manager; if building throws, getUserName(Session) falls back to
    // "anonymous".
    return new Subject.Builder(securityManager).session(session).buildSubject();
  }

  private static final String getUserName(Subject subject) {
    Object principal = subject.getPrincipal();

    if (principal instanceof PrincipalCollection) {
      return ((PrincipalCollection) principal).oneByType(String.class);
    } else if (principal instanceof String) {
      return (String) principal;
    } else {
      // Any other principal, including null, maps to the non-null "anonymous", so onExpiration's
      // null check passes for it.
      return ANONYMOUS_USER;
    }
  }

  private static final String getUserName(Session session) {
    if (session != null) {
      try {
        return getUserName(getSubject(session));
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug("Could not get subject from Session : {}", e.getMessage());
        }
        return ANONYMOUS_USER;
      }
    } else {
      return ANONYMOUS_USER;
    }
  }
}
