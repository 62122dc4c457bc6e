/*
 * Keeps one SSO cookie shared by every client in the JVM. setCookie pulls the SSOcookie value out
 * of a response's Set-Cookie headers and stores it, and getSSOCookie hands it to the next request.
 * Both are synchronized on the class, and a response without the cookie leaves the stored one in
 * place.
 */
package com.raltarel.qp.notification.client.connectors.rest;

import com.raltarel.qp.notification.integration.sms.util.P;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base routines to be used by all other clients regarding Orchestra SSO cookie handling.
 * 
 */
public abstract class BaseClient {

  static final String SSO_COOKIE = "SSOcookie";

  /**
   * Read once when the class loads; subclasses send it as the referer header.
   */
  static String orchestraUrl = P.getP("ORCHESTRA_API_URL");
  static final String REFERER_HEADER = "referer";

    protected static final String USER_AGENT = "User-Agent";
    protected static final String USER_AGENT_MOZILLA = "Mozilla/5.0";
    static String SSO_COOKIE_KEY = "SSOcookie";
    static String SET_COOKIE_HEADER_KEY = "Set-Cookie";
    private static final Logger log = LoggerFactory.getLogger(BaseClient.class);
    static NewCookie ssoCookie = null;

    synchronized static void setCookie(ClientResponse response) {
        String cookieValue = readSSOCookie(response.getHeaders());
        if (cookieValue != null && !cookieValue.isEmpty()) {
            // Only name and value are kept; Path, expiry and other attributes from the header are
            // dropped.
            ssoCookie = new NewCookie(SSO_COOKIE_KEY, cookieValue);
        }
    }

    synchronized static Cookie getSSOCookie() {
        return ssoCookie;
    }

    static String readSSOCookie(MultivaluedMap<String, String> headers) {
        if (headers.containsKey(SET_COOKIE_HEADER_KEY)) {
            List<String> values = headers.get(SET_COOKIE_HEADER_KEY);
            if (values != null) {
                for (String value : values) {
                    // The first Set-Cookie value starting with SSOcookie wins, and any later ones
                    // are ignored.
                    if (value.startsWith(SSO_COOKIE_KEY)) {
                        return parseCookieString(value);
                    }
                }
            }
        } else {
            log.debug("Response headers from Orchestra contained no 'Set-Cookie' header, cannot store SSOcookie");
        }

        return null;
    }

    static String parseCookieString(String value){
        // a cookie without attributes has no ';' after its value
        int end = value.indexOf(";");
        if (end < 0) {
            end = value.length();
        }
        // For example, 'SSOcookie=abc; Path=/' has '=' at 9 and ';' at 13, giving substring(10,
        // 13) = 'abc'; without ';' the value runs to the end.
        return value.substring(value.indexOf("=")+1,end);
    }
}
