/*
 * Holds the name of the standard Accept-Language request header as a constant.
 */
package com.raltarel.qp.core.aaa.shiro.preauth;

public class PreAuthHeaderDefinitions {

  public static final String LANGUAGE_REQUEST_HEADER = "accept-language";
}
