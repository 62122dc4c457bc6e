/*
 * Detects a session timeout by checking whether a response body contains a login form.
 */
package com.raltarel.qp.common.client.validation;

public class ServletResponseUtil {

    /**
     * Returns true only when both the username text input and the password input appear, and
     * results must be non-null because contains is called on it directly.
     */
    public static boolean isSessionTimeout(String results) {
        return results.contains("input type=\"text\" name=\"username\"") 
        		&& results.contains("input type=\"password\" name=\"password\"");
    }
}
