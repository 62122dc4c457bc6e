/*
 * Declares an interface that has no methods of its own.
 */
package com.raltarel.qp.jiql.core.cfm;

public interface CallingRuleManager {

}
