package com.raltarel.qp.calendar.util;

import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSOcookie storage utility.
 */
public abstract class BaseCookieUtil {
    private static final Logger log = LoggerFactory.getLogger(BaseCookieUtil.class);
    /**
     * Static map shared by every subclass: one cookie per username, kept for the lifetime of the
     * class.
     */
    protected static HashMap<String, Cookie> map = new HashMap<String, Cookie>();

    /**
     * Saves SSOcookie from given headers under given user.
     * Previous SSOcookie of user is overwritten.
     * @param username key to use in map as key value for SSOcookie
     * @param headers MultivaluedMap response headers
     */
    public static void storeCookie(String username, MultivaluedMap<String, String> headers) {
        // When no SSOcookie is found, a cookie with a null value is stored and overwrites the
        // user's previous one.
        map.put(username, new Cookie("SSOcookie", readSSOCookie(headers)));
    }

    /**
     * Returns a Cookie for given user
     * @param username
     * @return Cookie for given username, or null if haven't any stored.
     */
    public static Cookie getCookie(String username) {
        return map.get(username);
    }

    /**
     * Returns the value of the first Set-Cookie entry that starts with "SSOcookie", or null when
     * there is none.
     */
    static String readSSOCookie(MultivaluedMap<String, String> headers) {
        if (headers.containsKey("Set-Cookie")) {
            List<String> values = headers.get("Set-Cookie");
            if (values != null) {
                for (String value : values) {
                    if (value.startsWith("SSOcookie")) {
                        return parseCookieString(value);
                    }
                }
            }
        } else {
            log.error("Response headers from Orchestra contained no 'Set-Cookie' header, cannot store SSOcookie. Please check your calendar user and/or Orchestra shiro settings.");
        }
        return null;
    }

    /**
     * Returns the text between the first '=' and the first ';'. Example: "SSOcookie=abc; Path=/"
     * gives "abc". Expects a ';' after the value.
     */
    static String parseCookieString(String value) {
        return value.substring(value.indexOf("=") + 1, value.indexOf(";"));
    }
}
