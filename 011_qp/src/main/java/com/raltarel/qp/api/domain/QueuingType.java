/*
 * Lists the two queuing modes a service group can use: LINEAR or VIRTUAL.
 */
package com.raltarel.qp.api.domain;

public enum QueuingType { LINEAR, VIRTUAL };
