/*
 * Adds no members; it is a non-abstract class name for BaseCookieUtil's static per-user SSOcookie
 * storage.
 */
package com.raltarel.qp.calendar.util;

public class CookieUtil extends BaseCookieUtil {
}
