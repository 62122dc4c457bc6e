package com.raltarel.qp.core.aaa.util;

/**
 * The UTF-8 conversion under the name that the central beans and this package's SecurityUtil use;
 * com.raltarel.qp.core.util.SecurityUtil names it in com.raltarel.qp.common.utf8.
 */
public class UTF8Util extends com.raltarel.qp.common.utf8.UTF8Util {
}
