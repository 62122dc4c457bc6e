/*
 * Declares a cookie utility whose behaviour comes entirely from BaseCookieUtil.
 */
package com.raltarel.qp.calendar.util;

public class CustomerDbCookieUtil extends BaseCookieUtil {

}
